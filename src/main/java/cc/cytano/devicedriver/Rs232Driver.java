/*
 * Serial-port variant of CytaNoDriver whose only working method lists device paths from
 * LotusSerialPortFinder. The other transport methods return false or null or do nothing, and
 * resetApduIndex just zeroes a private counter.
 */
package cc.cytano.devicedriver;

import android.app.Activity;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;

import java.util.ArrayList;
import java.util.List;

import lotus_android_serialport_api.LotusSerialPortFinder;

/**
 * <p>Title: Rs232Driver</p>
 * <p>Description: 串口设备收发数据</p>
 */
public class Rs232Driver extends CytaNoDriver implements ILotusCallBack {
    private int m_nCommandIndex = 0;

    /**
     * @return 串口名称列表，未找到时为null
     * @Description: 获取扫描设备串口设备信息列表.
     */
    @Override //获取所有串口路径列表
    public ArrayList<CharSequence> getSerialPortDeviceList(){
        // The list is created on the first path, so a null or empty result from the finder yields
        // null rather than an empty list. Two paths give a two-element list in the finder's order.
        String[] all_devices = new LotusSerialPortFinder().getAllDevicesPath();
        ArrayList<CharSequence> devices = null;
        if (all_devices != null) {
            for (String string : all_devices) {
                if(devices == null) {
                    devices = new ArrayList<CharSequence>();
                }
                devices.add(string);
            }
        }
        return devices;
    }

    /**
     * Handle-based read/write is inert here and returns false.
     */
    public boolean callBackReadWriteProcessInterface(long nDeviceHandle, boolean bRead, byte[] arrBuffer) {
        return false;
    }
    /**
     * Zeroes the command counter.
     */
    public void resetApduIndex(){
        m_nCommandIndex = 0;
    }
    /**
     * The remaining members are stubs: the initDevice overloads, unInitDevice and the card
     * callback return false, and getUsbDeviceList returns null.
     */
    public boolean initDevice(Object objContext, int nDeviceIndex, IUsbCallBack callBackInterface){ return false;}
    public List<UsbDeviceStruct> getUsbDeviceList() {return null;}
    public void disconnectDevice(Activity objCont, boolean bBluedeviceDisable){}
    public void connectDevice(Activity context){}
    public boolean initDevice(Object objContext, IRs232CallBack callBackInterface){ return false;}
    public void freeActivity() {}
    public boolean unInitDevice(Object objContext) { return false;}
    public boolean initDevice(Object objContext, IBleCallBack callBackInterface){ return false;}
    public boolean initDevice(Object objContext, INfcCallBack callBackInterface){ return false;}
    public boolean initDevice(Object objContext, ITcpIpCallBack callBackInterface){ return false;}
    public boolean callBackExtendIdDeviceProcessInterface(Object objUser, byte[] arrCardCommand){ return false; }
}
