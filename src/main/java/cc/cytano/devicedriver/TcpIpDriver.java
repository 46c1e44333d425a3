/*
 * TCP/IP variant of CytaNoDriver in which every member is a stub. The callbacks, every initDevice
 * overload and unInitDevice return false, and the device-list getters return null. connectDevice,
 * disconnectDevice and freeActivity do nothing, and resetApduIndex only zeroes a private counter.
 */
package cc.cytano.devicedriver;

import android.app.Activity;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: TcpIpDriver </p>
 */
public class TcpIpDriver  extends CytaNoDriver implements ILotusCallBack {
    private int m_nCommandIndex = 0;

    /**
     * No transfer takes place, so callers always get false.
     */
    public boolean callBackReadWriteProcessInterface(long nDeviceHandle, boolean bRead, byte[] arrBuffer) {
        return false;
    }
    public boolean callBackExtendIdDeviceProcessInterface(Object objCard, byte[] arrCardCommand){ return false; }
    public boolean initDevice(Object objContext, int nDeviceIndex, IUsbCallBack callBackInterface){ return false;}
    public boolean initDevice(Object objContext, IBleCallBack callBackInterface){ return false;}
    public boolean initDevice(Object objContext, IRs232CallBack callBackInterface){ return false;}
    public boolean initDevice(Object objContext, ITcpIpCallBack callBackInterface){ return false;}
    public boolean initDevice(Object objContext, INfcCallBack callBackInterface){ return false;}
    public boolean unInitDevice(Object objContext) {return false;}
    public void freeActivity() {}
    public void connectDevice(Activity context){}
    public void disconnectDevice(Activity objCont, boolean bBluedeviceDisable) {}
    /**
     * Only sets the command counter to 0.
     */
    public void resetApduIndex(){m_nCommandIndex = 0;}
    /**
     * Both list getters return null, not empty lists, so callers must check for null.
     */
    public List<UsbDeviceStruct> getUsbDeviceList() {return null;}
    public ArrayList<CharSequence> getSerialPortDeviceList(){return null;}

}
