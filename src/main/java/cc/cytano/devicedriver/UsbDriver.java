/*
 * Provides a USB bulk-transfer link for the driver base class, moving data in 64-byte packets to
 * and from one device with a fixed vendor and product ID. initDevice picks the matching device,
 * stores it as entry 0 of m_lstUsbDevice and opens it. callBackReadWriteProcessInterface later
 * moves each packet through that entry's connection and endpoints, reopening the device when its
 * connection is null. A broadcast receiver tracks attach and detach events for the same IDs, and
 * unInitDevice or disconnectDevice close the connections. initDevice must run first, because every
 * transfer returns false while the list is null or empty.
 */
package cc.cytano.devicedriver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself as the data-transfer callback in the constructor, so the base class reaches the
 * USB device through callBackReadWriteProcessInterface.
 */
public class UsbDriver extends CytaNoDriver implements ILotusCallBack {

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private final int m_nVID = 0x051A;  //LOTUS Vendor ID :1306
    private final int m_nPID = 0x511B;   //LOTUS Product ID : 20763
    private int m_nUsbDeviceIndex;
    private IUsbCallBack m_UsbCallBack;
    private Activity m_Activity;
    private USBReceiver m_UsbReceiver;
    private String m_strDeviceNode;
    private int m_nCommandIndex = 0;
    /**
     * Holds a length byte that a write found outside 1..64, so that later writes can mask their
     * last data byte with it; each read sets it back to 0.
     */
    private byte m_bytDataLength = 0;
    /**
     * Created by initDevice and set to null by unInitDevice; transfers only ever use entry 0.
     */
    List<UsbDeviceStruct> m_lstUsbDevice = null;

    public UsbDriver() {
        m_UsbCallBack = null;
        m_Activity = null;
        m_lstUsbDevice = null;
        m_nUsbDeviceIndex = 0;
        m_lotusCallBack = this; //set the callback function for data transfer.
    }



    /**
     * Registered on the activity by registerUsbReceiver, and only reacts to devices whose vendor
     * and product IDs both match.
     */
    private class USBReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arriving before initDevice has stored a callback are ignored.
            if (m_UsbCallBack == null)
                return;
            UsbDevice sttUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if ( m_nVID != sttUsbDevice.getVendorId() || m_nPID != sttUsbDevice.getProductId())
            {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    m_UsbCallBack.onUsbAttached(sttUsbDevice);
                    // A newly attached device is opened and tracked only when nothing is tracked
                    // yet, so a second matching device is reported to the callback but not used.
                    if (m_lstUsbDevice.size() == 0){
                        UsbDeviceStruct sttUsbDeviceStruct = new UsbDeviceStruct();
                        sttUsbDeviceStruct.objDevice = sttUsbDevice;
                        openUsbDevice(m_Activity, sttUsbDeviceStruct);
                        m_lstUsbDevice.add(sttUsbDeviceStruct);
                    }
                    AddLog("ACTION_USB_DEVICE_ATTACHED" + sttUsbDevice.getDeviceName());

                }
                break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    m_UsbCallBack.onUsbDetached(sttUsbDevice);
                    AddLog("ACTION_USB_DEVICE_DETACHED" + sttUsbDevice.getDeviceName());
                    // Entries are matched by device node name; the break right after remove stops
                    // iteration over the list that was just changed.
                    for (UsbDeviceStruct sttUsbDeviceStruct : m_lstUsbDevice) {
                        if (sttUsbDeviceStruct.objDevice.getDeviceName().equals(sttUsbDevice.getDeviceName())) {
                            closeUsbDevice(m_Activity, sttUsbDeviceStruct);
                            m_lstUsbDevice.remove(sttUsbDeviceStruct);
                            break;
                        }
                    }
                }
                break;
                default:
            }
        }
    }

    public List<UsbDeviceStruct> getUsbDeviceList()
    {
        return m_lstUsbDevice;
    }

    public boolean callBackExtendIdDeviceProcessInterface(Object objUser, byte[] Apdu) {
        AddLog( "USB DRIVER callBackExtendIdDeviceProcessInterface");
        return false;
    }


    /**
     * For a read, a successful call leaves the packet length (64) in Buff[0] and the data in
     * Buff[1..64]; for a write, Buff[0] is a length byte and the first 64 bytes of Buff are sent.
     * Any failure is also reported through m_UsbCallBack.onUsbError unless a guard returns first.
     */
    public boolean callBackReadWriteProcessInterface(long hDevice, boolean bRead, byte[] Buff) {
        int nBuffLen = Buff.length;
        if (m_lstUsbDevice == null)
            return false;
        if (m_UsbCallBack == null)
            return false;
        if (m_lstUsbDevice.size() == 0)
            return false;
        UsbDeviceStruct sttUsbDeviceStruct = m_lstUsbDevice.get(0);
        if (sttUsbDeviceStruct == null)
            return false;
        // A connection cleared by closeUsbDevice, or never set because permission was still
        // pending, is opened again here on demand.
        if (sttUsbDeviceStruct.objConnection == null)
            openUsbDevice(m_Activity, sttUsbDeviceStruct);
        if (sttUsbDeviceStruct.objConnection == null)
            return false;
        if (sttUsbDeviceStruct.objOutEndpoint == null)
            return false;
        if (sttUsbDeviceStruct.objInEndpoint == null)
            return false;

        int nResult = 0, nSleep = 0;
        // The read shifts the packet one byte to the right, so a full 64-byte packet needs indices
        // 0..64, which is 65 bytes.
        if ( 65 > nBuffLen )
        {
            return false;
        }

        if (true == bRead)
        {
            m_bytDataLength = 0;
            Buff[0] = 0;
            // Packets whose first byte is 0 are discarded and the read is retried, at most 2000
            // times, then it fails. There is no delay between tries.
            while(true)
            {
                // Reads up to 64 bytes into Buff[0..63] and waits at most 2000 ms.
                nResult = sttUsbDeviceStruct.objConnection.bulkTransfer(sttUsbDeviceStruct.objInEndpoint, Buff, 64, 2000);
                if ( 0 >= nResult )
                {
                    AddLog("m_InEndpoint bulkTransfer FALSE! nResult:" + nResult);
                    m_UsbCallBack.onUsbError("m_InEndpoint bulkTransfer FALSE! nResult:" + nResult);
                    break;
                }
                if (Buff[0] != 0)
                {
                    // System.arraycopy handles overlapping ranges, so shifting in place is
                    // correct. Example: with nResult 64, the data ends up in Buff[1..64] and
                    // Buff[0] becomes 64.
                    System.arraycopy(Buff, 0, Buff, 1, nResult);
                    Buff[0] = (byte) nResult;
                    break;
                }
                nSleep++;
                if (nSleep > 2000)
                {
                    m_UsbCallBack.onUsbError("m_InEndpoint bulkTransfer Time Out!");
                    return false;
                }
            }
            if (nResult< 64)
            {
                AddLog("m_InEndpoint bulkTransfer Read:" + nResult);
            }
            // A short read was logged above but still fails here, so callers only ever see
            // complete 64-byte packets.
            if (64 != nResult)
            {
                return false;
            }
        }
        else
        {
            // a length byte outside 1..64 is remembered and replaced by 0xFF
            if ( Buff[0] > 64 && Buff[0] != -0x01)
            {
                m_bytDataLength = Buff[0];
                Buff[0] = -0x01;
            }
            // Buff[0] is a signed byte, so lengths 0x80..0xFE appear as negative values and are
            // caught here. Example: 200 (0xC8) reads as -56, is stored in m_bytDataLength, and
            // Buff[0] becomes 0xFF; 0xFF itself is left as it is.
            if ( Buff[0] < 0 && Buff[0] != -0x01)
            {
                m_bytDataLength = Buff[0];
                Buff[0] = -0x01;
            }
            // mask the last data byte with 0xFF and the remembered length
            if ( Buff[0] > 0 && Buff[0] < 64 && 0 != m_bytDataLength)
            {
                // The two XORs together equal one XOR with 0xFF ^ m_bytDataLength. Example: with
                // Buff[0] = 10 and a stored 0xC8, Buff[10] is XORed with 0x37. The stored length
                // stays in place, so every following write with a length of 1..63 is masked the
                // same way until a read clears it.
                Buff[Buff[0]] = (byte) (Buff[Buff[0]] ^ 0xFF);
                Buff[Buff[0]] = (byte) (Buff[Buff[0]] ^ m_bytDataLength);
            }

            // Only the first 64 bytes go out, with a 3000 ms timeout; anything other than a full
            // 64-byte write counts as failure.
            nResult = sttUsbDeviceStruct.objConnection.bulkTransfer(sttUsbDeviceStruct.objOutEndpoint,Buff, 64, 3000);
            if (64 != nResult)
            {
                AddLog("m_OutEndpoint bulkTransfer Write FALSE!" + nResult);
                m_UsbCallBack.onUsbError("m_OutEndpoint bulkTransfer Write FALSE!" + nResult);
                return false;
            }
        }
        return true;
    }


    public void freeActivity()
    {

    }

    public void connectDevice(Activity objContext)
    {

    }

    /**
     * Unregisters the receiver from the stored activity and closes each connection, but leaves the
     * entries in the list, so a later transfer reopens the device through openUsbDevice.
     */
    public void disconnectDevice(Activity objContext, boolean bBluedeviceDisable)
    {
        if (m_Activity != null)
            unregisterUsbReceiver(m_Activity);
        for (UsbDeviceStruct sttUsbDeviceStruct : m_lstUsbDevice) {
            if (sttUsbDeviceStruct.objDevice != null)
                closeUsbDevice(m_Activity, sttUsbDeviceStruct);
        }
    }

    public boolean initDevice(Object objContext, IBleCallBack objBleCallBack)
    {
        return false;
    }

    public boolean initDevice(Object objContext, INfcCallBack objNfcCallBack)
    {
        return false;
    }

    public boolean initDevice(Object objContext, IRs232CallBack objRs232CallBack)
    {
        return false;
    }

    public boolean initDevice(Object objContext, ITcpIpCallBack objTcpIpCallBack)
    {
        return false;
    }

    /**
     * The receiver is removed from the previous activity before m_Activity is replaced, so it is
     * unregistered from the context it was registered on. The list is replaced before the null
     * check, so after a failed call transfers see an empty list and return false.
     */
    public boolean initDevice(Object objContext, int nDeviceIndex, IUsbCallBack objUsbCallBack)
    {
        Activity context = (Activity) objContext;
        requestPhoneInfo(context);
        unregisterUsbReceiver(m_Activity);
        m_Activity = context;
        m_UsbCallBack = objUsbCallBack;
        m_nUsbDeviceIndex = nDeviceIndex;
        m_lstUsbDevice = new ArrayList<>();
        if (objContext == null)
        {
            AddLog( "Param objContext is null!");
            return false;
        }
        registerUsbReceiver(context);
        UsbManager sttUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (sttUsbManager == null)
        {
            AddLog( "m_UsbManager is null!");
            return false;
        }
        HashMap<String, UsbDevice> deviceList = sttUsbManager.getDeviceList();
        int nIndex = 0;
        if (!deviceList.isEmpty()) {
            // nDeviceIndex selects the n-th matching device in HashMap iteration order, which is
            // not guaranteed to be stable. Only that one device is added, as entry 0 of the list.
            for (UsbDevice sttUsbDevice : deviceList.values()) {
                // nIndex counts only devices with matching IDs, so nDeviceIndex 1 picks the second
                // matching device and skips other USB devices.
                if (m_nVID == sttUsbDevice.getVendorId() && m_nPID == sttUsbDevice.getProductId()) {
                    if (nIndex == nDeviceIndex) {
                        UsbDeviceStruct sttUsbDeviceStruct = new UsbDeviceStruct();
                        sttUsbDeviceStruct.objDevice = sttUsbDevice;
                        m_lstUsbDevice.add(sttUsbDeviceStruct);
                        AddLog( "find device " + sttUsbDevice.getDeviceName());
                        break;
                    }
                    nIndex++;
                }
            }
        }
        if (m_lstUsbDevice.size() == 0) {
            return false;
        }
        if (m_lstUsbDevice.size() > (nDeviceIndex + 1))
            return false;
        // The device may still lack permission here, which leaves its connection null, yet the
        // method returns true; the first transfer then tries to open it again.
        openUsbDevice(context, m_lstUsbDevice.get(0));
        return true;
    }

    public ArrayList<CharSequence> getSerialPortDeviceList()
    {
        return null;
    }

    /**
     * Closes and removes every entry that has a device, then sets the list to null, so transfers
     * fail until initDevice runs again. iterator.remove lets entries be dropped during the loop.
     */
    public boolean unInitDevice(Object objContext) {
        if (objContext == null)
            return false;
        Activity context = (Activity) objContext;
        unregisterUsbReceiver(context);
        Iterator<UsbDeviceStruct> iterator = m_lstUsbDevice.iterator();
        while (iterator.hasNext()) {
            UsbDeviceStruct sttUsbDeviceStruct = iterator.next();
            if (sttUsbDeviceStruct.objDevice != null) {
                closeUsbDevice(context,sttUsbDeviceStruct);
                iterator.remove();
            }
        }
        m_lstUsbDevice = null;
        return true;
    }

    public void resetApduIndex()
    {
        m_nCommandIndex = 0;
    }

    /**
     * Creates a new receiver on each call; initDevice unregisters any earlier one first, so only
     * one stays registered.
     */
    private void registerUsbReceiver(Activity context)
    {
        if (context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        m_UsbReceiver = new USBReceiver();
        context.registerReceiver(m_UsbReceiver, filter);
    }

    public void unregisterUsbReceiver(Activity context) {
        if (context == null) {
            return;
        }
        // The receiver reference is cleared after unregistering, so a second call does nothing.
        if(m_UsbReceiver != null)
        {
            context.unregisterReceiver(m_UsbReceiver);
            m_UsbReceiver = null;
        }
    }

    private void openUsbDevice(Activity context, UsbDeviceStruct sttUsbDeviceStruct) {
        if (sttUsbDeviceStruct == null) {
            return;
        }
        if (sttUsbDeviceStruct.objDevice == null) {
            return;
        }
        UsbManager sttUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if(sttUsbManager == null)
        {
            return;
        }
        // Only interface 0 of the device is used.
        UsbInterface sttUsbInterface=sttUsbDeviceStruct.objDevice.getInterface(0);
        if(sttUsbInterface == null)
        {
            return;
        }
        // requestPermission is asynchronous. The second hasPermission check below usually fails on
        // first use, which leaves objConnection null until a later open succeeds. The answer is a
        // broadcast that nothing needs to receive.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

        if(!sttUsbManager.hasPermission(sttUsbDeviceStruct.objDevice))
        {
            sttUsbManager.requestPermission(sttUsbDeviceStruct.objDevice,permissionIntent);
        }
        UsbDeviceConnection sttDeviceConnection = null;
        if(sttUsbManager.hasPermission(sttUsbDeviceStruct.objDevice))
        {
            sttDeviceConnection = sttUsbManager.openDevice(sttUsbDeviceStruct.objDevice);
        }
        if(sttDeviceConnection == null)
        {
            return;
        }
        // Passing true to claimInterface lets Android detach a kernel driver that holds the
        // interface.
        if(sttDeviceConnection.claimInterface(sttUsbInterface,true))
        {
            sttUsbDeviceStruct.objConnection = sttDeviceConnection;
            if(sttUsbDeviceStruct.objConnection == null)
            {
                return ;
            }

            // Endpoints are taken by position, index 1 for OUT and index 0 for IN, and their
            // direction is not checked.
            if (sttUsbInterface.getEndpoint(1) != null) {
                sttUsbDeviceStruct.objOutEndpoint = sttUsbInterface.getEndpoint(1);
            }
            if (sttUsbInterface.getEndpoint(0) != null) {
                sttUsbDeviceStruct.objInEndpoint = sttUsbInterface.getEndpoint(0);
            }
        }
        else
        {
            // When the claim fails the connection is closed and objConnection stays null, so the
            // next transfer tries to open the device again.
            sttDeviceConnection.close();
        }
    }

    /**
     * Clearing the endpoints together with the connection makes a later transfer go through
     * openUsbDevice instead of using stale endpoints.
     */
    private void closeUsbDevice(Activity context, UsbDeviceStruct sttUsbDeviceStruct)
    {
        if (sttUsbDeviceStruct.objConnection != null)
        {
            sttUsbDeviceStruct.objConnection.close();
            sttUsbDeviceStruct.objConnection = null;
            sttUsbDeviceStruct.objOutEndpoint = null;
            sttUsbDeviceStruct.objInEndpoint = null;
        }
    }
}
