/*
 * Callbacks for USB device attach and detach events, error message text, and a command index
 * counter.
 */
package cc.cytano.devicedriver;

import android.hardware.usb.UsbDevice;

/**
 * <p>Title: IUsbCallBack </p>
 */
public interface IUsbCallBack {
    public void onUsbAttached(UsbDevice objDevice);
    public void onUsbDetached(UsbDevice objDevice);
    public void onUsbError(String strMessage);
    public void onUsbCommandIndex(int nCommandIndex);
}
