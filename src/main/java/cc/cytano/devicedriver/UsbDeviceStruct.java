/*
 * Groups a USB device with its input and output endpoints and a connection, all as public fields.
 */
package cc.cytano.devicedriver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class UsbDeviceStruct {
    public UsbDevice objDevice;
    public UsbEndpoint objInEndpoint;
    public UsbEndpoint objOutEndpoint;
    public UsbDeviceConnection objConnection;
}
