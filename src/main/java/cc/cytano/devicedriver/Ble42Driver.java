/*
 * Drives a BLE card reader behind the inherited driver interface. connectDevice checks the adapter
 * and location permission, then starts an LE scan. The first device with the expected name that
 * the listener accepts is connected through a Handler message. The GATT callback then requests a
 * larger MTU, discovers services, finds characteristic 0000ffe1 and enables its notifications.
 * Writes gather 64-byte chunks into a command that a thread splits into MTU-sized no-response
 * writes, and reads poll for notifications that onCharacteristicChanged joins; the GATT callback
 * thread and the caller share these through volatile flags and arrays. initDevice must run first,
 * since it sets the context, manager and adapter that scanning and connecting use.
 */
package cc.cytano.devicedriver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;
import cc.cytano.lotuscarddriver.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Ble42Driver extends CytaNoDriver implements ILotusCallBack
{
    private static final String LOG_TAG = "LOTUS_CARD_DRIVER";
    /**
     * Message codes for m_Handler; the first two reach empty branches, the last two connect and
     * enable notifications.
     */
    private static final int MSG_ADD_LOG = 1;
    private static final int MSG_CONNECTION_STATE_UPDATE = 2;
    private static final int MSG_BLE_CONNECT = 3;
    private static final int MSG_BLE_ENABLE_NOTIFY = 4;


    /**
     * The one characteristic the reader is both written through and notifies on.
     */
    private static final UUID TEST_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, whose value switches
     * notifications on the reader.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * MTU asked for on API 21 and later, right after connecting.
     */
    private static int MTU_SIZE_EXPECT = 300;

    /**
     * Bytes per write. It starts at 20, the payload of the default 23-byte ATT MTU, and
     * onMtuChanged replaces it. It is static, so all instances share it, and the send thread reads
     * it.
     */
    private static int MTU_PAYLOAD_SIZE_LIMIT = 20;

    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;


    private enum GattConnectState
    {
        STATE_INITIAL,

        STATE_DISCONNECTED,
        STATE_CONNECTING,

        STATE_CONNECTED,
        STATE_CHARACTERISTIC_CONNECTED,
        STATE_CHARACTERISTIC_NOT_FOUND
    }

    /**
     * Set by onCharacteristicChanged once a notification is stored, and cleared by a finished read
     * or when a new command goes out. While it is true, further notifications are appended to
     * m_arrBluedata instead of replacing it. It is static, so all instances share it.
     */
    private static volatile boolean m_bHaveBlueData = false;

    /**
     * Raised on each read or write request and reported through onBleCommandIndex; resetApduIndex
     * sets it back to zero.
     */
    private int m_nCommandIndex = 0;
    private BluetoothAdapter m_BluetoothAdapter;
    private BluetoothManager m_BluetoothManager;
    private BluetoothGatt m_BluetoothGatt = null;
    private GattConnectState m_ConnectionState;

    private BluetoothDevice m_Device;
    /**
     * Set by disconnectDevice; when true, the disconnected callback also turns the adapter off.
     */
    private boolean m_bBluedeviceDisable = false;

    /**
     * The 0000ffe1 characteristic found during discovery. It is null before discovery and after
     * disconnectReader, and read/write requests fail while it is null.
     */
    private BluetoothGattCharacteristic m_TestCharacter;

    private int MAX_LOG_BUFFER = 2000;

    private Context m_Context = null;
    /**
     * True from the first connected event until the disconnected one. While it is false,
     * read/write requests fail and sendData stops retrying.
     */
    private boolean m_isConnectDevice = false;

    /**
     * Reply bytes gathered from notifications, replaced on the GATT callback thread and polled by
     * the read loop.
     */
    private volatile byte[] m_arrBluedata = null;

    /**
     * Handshake with onCharacteristicWrite: sendData clears the first before each write and spins
     * until the callback sets it, and the second holds whether that write failed.
     */
    private volatile boolean isWriteCharacteristicOk = true;
    private volatile boolean writeCharacteristicError = false;

    /**
     * Thread writing the last complete command; the next command joins it first, so writes of two
     * commands never interleave.
     */
    private ThreadUnpackSend mUnpackThread;
    /**
     * Write assembly state: bytes of the current command buffered so far, then its full length
     * from its first byte. The buffer holds 256 bytes because a length byte of 0xFF gives the
     * largest command, 256 bytes.
     */
    private int m_nSendDataIndex = 0;
    private int m_nSendDataLength = 0;
    private byte[] m_arrSendData = new byte[256];
    private boolean isUnpackSending = false;

    IBleCallBack m_bleCallBack = null;
    private int m_nScanCount = 0;

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the driver, which must have one. The scan and GATT callbacks post here instead of connecting
     * or writing descriptors inside the callback.
     */
    final Handler m_Handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (msg.what == MSG_ADD_LOG)
            {
            }
            else if (msg.what == MSG_CONNECTION_STATE_UPDATE)
            {
            }
            else if (msg.what == MSG_BLE_CONNECT)
            {
                AddLog("ConnectDevice");
                connectBleDevice(m_Device);
            }
            else if(msg.what == MSG_BLE_ENABLE_NOTIFY)
            {
                // disconnectReader can clear the characteristic before this message is handled,
                // hence the check.
                if (m_TestCharacter != null)
                {
                    enableNotification(m_BluetoothGatt, m_TestCharacter, true);
                    AddLog("enableNotification");
                }
            }

        }
    };

    public Ble42Driver()
    {
        super();
        // The base class holds this instance as its ILotusCallBack through this inherited field.
        m_lotusCallBack = this;
    }

    @Override
    public boolean initDevice(Object objContext, IBleCallBack bleCallBack)
    {
        // The object must be a Context, or this cast throws ClassCastException.
        Context context = (Context) objContext;
        requestPhoneInfo(context);

        m_bleCallBack = bleCallBack;

        m_Context = context;

        // The manager is used later by connectBleDevice and disconnectReader, and the adapter for
        // scanning and turning Bluetooth off.
        m_BluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        m_BluetoothAdapter = m_BluetoothManager.getAdapter();

        // A missing adapter only shows a message that the device lacks Bluetooth. The method goes
        // on and returns false only when the BLE feature check fails.
        if (null == m_BluetoothAdapter)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("设备不支持蓝牙");

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        if (false == EnsureBleExist(context))
        {
            return false;
        }

        AddLog("initDevice ok");

        return true;
    }

    @Override
    public void connectDevice(Activity objContext)
    {
        // Uses the default adapter, not the one from initDevice. enable() only starts switching
        // the adapter on and returns at once, so the second check can still find it off. The call
        // then does nothing and must be repeated once the adapter is on.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter.isEnabled() == false)
        {
            bluetoothAdapter.enable();
        }

        if (bluetoothAdapter.isEnabled() == false)
        {
            return;
        }

        // A granted permission leads straight to the GPS check and the scan. A missing one is
        // requested instead, and this call then starts no scan.
        String[] permissions =
        {
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        List<String> mPermissionList = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++)
        {
            String permission = permissions[i];

            int ret = ContextCompat.checkSelfPermission(objContext, permission);
            if (PackageManager.PERMISSION_GRANTED == ret)
            {
                onPermissionGranted(permission, objContext);
            }
            else
            {
                mPermissionList.add(permission);
            }
        }

        if (!mPermissionList.isEmpty())
        {
            String[] strArray = mPermissionList.toArray(new String[mPermissionList.size()]);
            // The answer is delivered to the activity under REQUEST_CODE_PERMISSION_LOCATION;
            // nothing here waits for it.
            ActivityCompat.requestPermissions(objContext,
                    strArray,
                    REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    @Override
    public void disconnectDevice(Activity objContext, boolean disableBlutooth)
    {
        // Stored before disconnecting so the disconnected callback can read it and turn the
        // adapter off.
        m_bBluedeviceDisable = disableBlutooth;
        disconnectReader();
    }

    @Override
    public boolean unInitDevice(Object context)
    {
        return false;
    }

    @Override
    public void freeActivity()
    {

    }

    @Override
    public boolean callBackReadWriteProcessInterface(long nDeviceHandle, boolean bRead, byte[] arrBuffer)
    {
        // Zero-filled default: with no usable packet, its first byte 0 gives a count of 1, which
        // never equals the 0 length, so the loop only times out.
        byte[] dataBuffer = new byte[1024];


        // No characteristic or no connection fails at once, before the command index moves.
        if (null == m_TestCharacter)
        {
            return false;
        }

        if (!m_isConnectDevice)
        {
            return false;
        }

        // Counted on every call, read or write, including each 64-byte write chunk of one command.
        m_nCommandIndex += 1;
        if (null != m_bleCallBack)
            m_bleCallBack.onBleCommandIndex(m_nCommandIndex);

        if (true == bRead)
        {
            int nWaitCount = 0;
            int nReceiveTotalLength = 0;
            // A read discards any half-gathered write command.
            m_nSendDataIndex = 0;
            m_nSendDataLength = 0;

            // wait up to about 400 ms for the first notification
            while (false == m_bHaveBlueData)
            {
                // nWaitCount is not reset after this loop, so the 1000-step limit below covers
                // both waits together.
                nWaitCount += 1;
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                if (nWaitCount > 400) return false;
            }

            // the first byte of a packet holds its length minus one
            while (true)
            {
                // Re-read on every pass, because onCharacteristicChanged replaces the array with a
                // longer joined copy when another piece arrives.
                byte[] recvData = m_arrBluedata;
                int nRecvLength = 0;

                if (null != recvData && recvData.length > 0)
                {
                    // The byte is signed, so one is added and then masked: 0x1F gives 32, while
                    // 0xFF gives (-1+1)&0xff = 0, which counts as no data.
                    nRecvLength = (recvData[0]  + 1 )& 0xff;
                }

                if (nRecvLength > 0)
                {
                    // Trace with 20-byte writes: first byte 0x1F needs 32 bytes, so a lone 20-byte
                    // notification keeps waiting and the joined 40-byte array completes the read.
                    nReceiveTotalLength = nRecvLength;

                    if (0 == recvData[0])
                    {
                        if (nReceiveTotalLength > recvData.length)
                        {
                            return false;
                        }
                        System.arraycopy(recvData,1,recvData, 0,nReceiveTotalLength-1);
                        nReceiveTotalLength -= 1;
                    }
                    dataBuffer = recvData;
                }

                // The read is complete once the pieces gathered hold the first byte plus one
                // bytes. Until then each pass waits for the next notification.
                if (dataBuffer.length >= nReceiveTotalLength && nReceiveTotalLength == (int)((dataBuffer[0]+1 )&0xff))
                {
                    // The reply goes behind one header byte, so arrBuffer needs room for the count
                    // plus one. The flag is cleared on both exits so the next notification starts
                    // a new reply rather than being appended.
                    if (nReceiveTotalLength > dataBuffer.length ||
                            nReceiveTotalLength + 1 > arrBuffer.length)
                    {
                        m_bHaveBlueData = false;
                        return false;
                    }
                    m_bHaveBlueData = false;
                    System.arraycopy(dataBuffer, 0, arrBuffer, 1, nReceiveTotalLength);
                    // Header for the caller: counts up to 64 report 64, larger ones report the
                    // count plus one. A 32-byte reply gives 64, a 100-byte reply gives 101.
                    if (nReceiveTotalLength > 64)
                    {
                        arrBuffer[0] = (byte)(nReceiveTotalLength + 1);
                    }
                    else
                    {
                        arrBuffer[0] = 64;
                    }
                    return true;
                }

                nWaitCount += 1;
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // Roughly one second of 1 ms sleeps across both waits; any sleep overrun stretches
                // it.
                if (nWaitCount > 1000) return false;
            }

        }
        else
        {
            int nPacketLength = 0;

            // collect 64-byte chunks until the whole command is buffered
            if (0 == m_nSendDataIndex)
            {
                // The command's own first byte holds its length minus one and is kept in the
                // buffer; up to 64 bytes of this chunk are taken. Example: first byte 0x77 means
                // 120 bytes, 64 now and 56 on the next call.
                m_nSendDataLength = (arrBuffer[0] & 0xff) + 1;
                nPacketLength = m_nSendDataLength - m_nSendDataIndex;
                if (nPacketLength > 64)
                {
                    nPacketLength = 64;
                }
                System.arraycopy(arrBuffer, 0, m_arrSendData, 0, nPacketLength);
                m_nSendDataIndex += nPacketLength;
            }
            else
            {
                // Later chunks begin with one header byte that is skipped, leaving at most 63
                // payload bytes each.
                int nLeftByte = m_nSendDataLength - m_nSendDataIndex;
                if (nLeftByte > 63)
                {
                    nLeftByte = 63;
                }
                System.arraycopy(arrBuffer, 1, m_arrSendData, m_nSendDataIndex, nLeftByte);
                m_nSendDataIndex += nLeftByte;
            }

            if (m_nSendDataLength == m_nSendDataIndex &&
                    m_nSendDataLength > 0)
            {
                // Exact-length copy, so the thread keeps its own data while m_arrSendData is
                // reused for the next command.
                byte[] arrSendTemp = new byte[m_nSendDataLength];

                System.arraycopy(m_arrSendData, 0, arrSendTemp, 0, m_nSendDataLength);
                // The previous command's send thread finishes its writes before this one starts.
                if (null != mUnpackThread)
                {
                    try
                    {
                        mUnpackThread.join();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Cleared before the command goes out, so a leftover notification is neither
                // joined to nor taken for the reply.
                m_bHaveBlueData = false;

                mUnpackThread = new ThreadUnpackSend(arrSendTemp);
                mUnpackThread.start();

                // Reset so the next call starts a new command.
                m_nSendDataIndex = 0;
                m_nSendDataLength = 0;
            }
            // True for every chunk, even when the command is only buffered; write failures are
            // retried inside the send thread and never reach the caller.
            return true;
        }
    }

    @Override
    public boolean callBackExtendIdDeviceProcessInterface(Object receivedObject, byte[] arrBuffer)
    {
        return false;
    }

    private void connectReader(View view)
    {
        AddLog("扫描读卡器");
        m_nScanCount = 0;
        // Ends a scan still running with this callback before a new one starts.
        m_BluetoothAdapter.stopLeScan(m_LeScanCallback);
        boolean bStart = m_BluetoothAdapter.startLeScan(m_LeScanCallback);
        if (!bStart)
        {
            AddLog("启动扫描失败");
        }
        else
        {
            AddLog("启动扫描成功");
        }
    }

    private void onPermissionGranted(String permission, Activity objContext)
    {
        // Requires an AppCompatActivity; any other activity throws ClassCastException here.
        final AppCompatActivity appActivty = (AppCompatActivity) objContext;
        switch (permission)
        {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // From API 23, GPS being off shows a dialog instead of scanning. Its settings
                // button opens the location settings under REQUEST_CODE_OPEN_GPS, and neither
                // button starts the scan. Otherwise the scan starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen(objContext))
                {
                    new AlertDialog.Builder(objContext)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    })
                            .setPositiveButton(R.string.setting,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            appActivty.startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                }
                else
                {
                    connectReader(null);
                }
                break;
        }
    }

    private boolean checkGPSIsOpen(Activity objContext)
    {
        LocationManager locationManager = (LocationManager)
                objContext.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as GPS off.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean EnsureBleExist(Context context)
    {
        // No BLE feature shows a toast and fails initDevice.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(context, "本机不支持BLE", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private BluetoothAdapter.LeScanCallback m_LeScanCallback =
            new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,byte[] scanRecord)
                {
                    // Unnamed devices are skipped; only the expected reader name goes on, and
                    // onCheckBleDevice can still reject it.
                    String name = device.getName();
                    if(name == null)
                    {
                        return;
                    }

                    if(name.equals("LotusSmart Reader"))
                    {
                        if(m_bleCallBack != null)
                        {
                            if(!m_bleCallBack.onCheckBleDevice(device))
                            {
                                return;
                            }
                        }

                        AddLog(device.getName() + "," + device.getAddress() + ",RSSI:" + String.valueOf(rssi));

                        // Only the first accepted device is taken while m_Device is null. Later
                        // results, which can still arrive after the stop, are ignored until a
                        // disconnect clears m_Device.
                        if(m_Device == null)
                        {
                            m_nScanCount += 1;

                            m_BluetoothAdapter.stopLeScan(m_LeScanCallback);
                            m_Device = device;

                            if(m_bleCallBack != null)
                            {
                                m_bleCallBack.onFindBleDevice(device);
                            }

                            // The connect is posted to m_Handler rather than made inside the scan
                            // callback.
                            sendConnectMsg();
                        }
                    }
                }
            };


    private void sendConnectMsg()
    {
        Message msg = new Message();
        msg.what = MSG_BLE_CONNECT;
        m_Handler.sendMessage(msg);
    }

    private boolean connectBleDevice(BluetoothDevice device)
    {
        if (device == null)
        {
            AddLog("ConnectDevice Param is null");
            return false;
        }

        // An existing GATT link to the stored device counts as success without reconnecting.
        if ((m_Device != null) &&
                (BluetoothProfile.STATE_CONNECTED == m_BluetoothManager.getConnectionState(m_Device,
                        BluetoothProfile.GATT)))
        {
            return true;
        }

        // From API 23 the LE transport is forced. Both calls connect directly, without
        // autoConnect, and the outcome arrives in m_GattCallback, so true only means the attempt
        // started.
        if (Build.VERSION.SDK_INT >= 23)
            m_BluetoothGatt = device.connectGatt(m_Context,
                    false,
                    m_GattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        else
            m_BluetoothGatt = device.connectGatt(m_Context,
                    false,
                    m_GattCallback);

        return true;
    }

    private final BluetoothGattCallback m_GattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            AddLog("onConnectionStateChange  old status is " + status + " the new staus is " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                AddLog("STATE_CONNECTED");
                // The listener hears of the connection only on the first connected event, while
                // m_isConnectDevice is still false.
                if (false == m_isConnectDevice)
                {
                    if(m_bleCallBack != null)
                    {
                        m_bleCallBack.onConnectedBleDevice(m_Device);
                    }
                }

                AddLog("SetConnectionState");
                setConnectionState(GattConnectState.STATE_CONNECTED);
                AddLog("读卡器连接成功");

                // Before API 21 discovery starts at once. From 21 the MTU request comes first and
                // onMtuChanged starts discovery, so the write size is settled before the
                // characteristic is used.
                if (Build.VERSION.SDK_INT < 21)
                {
                    AddLog("Attempting to start service discovery:");
                    m_BluetoothGatt.discoverServices();
                }
                else
                {
                    AddLog("ttempting to request mtu size, expect mtu size is:");
                    m_BluetoothGatt.requestMtu(MTU_SIZE_EXPECT);
                }

                // Set last. Requests still fail until discovery sets m_TestCharacter.
                m_isConnectDevice = true;
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {

                setConnectionState(GattConnectState.STATE_DISCONNECTED);
                if(m_BluetoothGatt != null)
                {
                    // Closing releases the GATT client here; disconnectReader leaves this to the
                    // callback when the link was up.
                    m_BluetoothGatt.close();
                    m_isConnectDevice = false;

                    if(true == m_bBluedeviceDisable)
                    {
                        m_BluetoothAdapter.disable();
                    }
                }

                // m_Device is cleared so that a later scan result connects again.
                if(m_bleCallBack != null)
                {
                    // The listener gets the device before it is cleared.
                    m_bleCallBack.onDisconnetcedBleDevice(m_Device);
                }
                m_Device = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            AddLog("onServicesDiscovered the new staus is " + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Every characteristic with the test UUID in any service is taken. With several
                // matches the last one stays, and one enable message is posted per match.
                for (BluetoothGattService gattService : gatt.getServices())
                {
                    for (BluetoothGattCharacteristic characteristic
                            : gattService.getCharacteristics())
                    {
                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors())
                        {
                        }
                        if (characteristic.getUuid().equals(TEST_CHARACTERISTIC_UUID))
                        {
                            m_TestCharacter = characteristic;
                            sendEnableNotifyMsg();
                        }
                    }
                }

                if (GattConnectState.STATE_CHARACTERISTIC_CONNECTED == m_ConnectionState)
                {

                }
                else
                {
                    setConnectionState(GattConnectState.STATE_CHARACTERISTIC_NOT_FOUND);
                }
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if (TEST_CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
            {
                // A reply longer than one notification comes in pieces: until a read takes it,
                // each piece is joined to the ones before. The array is stored before the flag is
                // set, so the read loop finds data once it sees the flag.
                byte[] arrPiece = characteristic.getValue();
                byte[] arrJoined = arrPiece;
                if (m_bHaveBlueData && null != m_arrBluedata)
                {
                    arrJoined = Arrays.copyOf(m_arrBluedata, m_arrBluedata.length + arrPiece.length);
                    System.arraycopy(arrPiece, 0, arrJoined, m_arrBluedata.length, arrPiece.length);
                }
                m_arrBluedata = arrJoined;

                // The listener gets only the new piece, not the joined data.
                if(null != m_bleCallBack)
                    m_bleCallBack.onDataArrived(arrPiece);

                m_bHaveBlueData = true;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (TEST_CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
            {
                // The status is stored before isWriteCharacteristicOk is set, so sendData already
                // sees this write's result when it leaves its wait.
                if (BluetoothGatt.GATT_SUCCESS == status)
                {
                    writeCharacteristicError = false;
                }
                else
                {
                    writeCharacteristicError = true;
                }

                isWriteCharacteristicOk = true;
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
        {
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            super.onMtuChanged(gatt, mtu, status);

            if(m_bleCallBack != null)
            {
                m_bleCallBack.onSetMtuSuccess(m_Device, mtu);
            }

            // ATT header takes 3 bytes of each packet
            MTU_PAYLOAD_SIZE_LIMIT = mtu - 3;
            // Example: an agreed MTU of 300 gives 297-byte writes, so a 256-byte command goes in
            // one write; a peer that keeps 23 gives 20.
            AddLog("MtuChanged:" + mtu);

            // On API 21 and later, discovery starts only here, after the MTU exchange.
            m_BluetoothGatt.discoverServices();
        }
    };


    // splits a command into MTU-sized pieces and writes them one by one
    public class ThreadUnpackSend extends Thread
    {
        byte[] sendData;

        ThreadUnpackSend(byte[] sendData1)
        {
            sendData = sendData1;
        }

        @Override
        public void run()
        {
            isUnpackSending = true;
            if (null == m_TestCharacter)
            {
                return;
            }

            byte[] temData;


            // Example with 20-byte pieces: a 45-byte command goes out as 20, 20 and 5 bytes from
            // offsets 0, 20 and 40. The limit is read again on each pass.
            int nSendDataLength = sendData.length;

            int nOffset = 0;

            do
            {
                if (nSendDataLength <= MTU_PAYLOAD_SIZE_LIMIT)
                {
                    temData = new byte[nSendDataLength];
                    System.arraycopy(sendData, nOffset * MTU_PAYLOAD_SIZE_LIMIT, temData, 0, nSendDataLength);

                    nSendDataLength -= nSendDataLength;
                }
                else
                {
                    temData = new byte[MTU_PAYLOAD_SIZE_LIMIT];
                    System.arraycopy(sendData, nOffset * MTU_PAYLOAD_SIZE_LIMIT, temData, 0, MTU_PAYLOAD_SIZE_LIMIT);
                    nSendDataLength -= MTU_PAYLOAD_SIZE_LIMIT;
                }

                // Blocks until this piece is written or the link drops, so pieces go out in order.
                sendData(temData);

                nOffset++;
            }
            while (0 != nSendDataLength);


            isUnpackSending = false;
        }
    }

    // writes one packet, retrying until the write callback reports success
    private void sendData(byte[] realData)
    {
        // Set true first so the loop runs at least once. The same piece is then rewritten for as
        // long as the callback reports a failure.
        writeCharacteristicError = true;
        while (true == writeCharacteristicError)
        {
            // A lost connection ends the retries, and the piece is dropped without notice.
            if (false == m_isConnectDevice)
            {
                return;
            }

            long nowTime = System.currentTimeMillis();

            isWriteCharacteristicOk = false;
            m_TestCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            m_TestCharacter.setValue(realData);

            m_BluetoothGatt.writeCharacteristic(m_TestCharacter);


            // after 10 seconds without a callback the adapter is turned off
            while ((!isWriteCharacteristicOk) && (true == m_isConnectDevice))
            {
                // Busy wait with no sleep. Whole seconds are compared: 10999 ms gives 10, so the
                // adapter is turned off from 11000 ms on. The wait itself ends only when the
                // callback arrives or m_isConnectDevice turns false.
                if (((System.currentTimeMillis() - nowTime) / 1000) > 10)
                {
                    if (true == m_BluetoothAdapter.isEnabled())
                    {
                        m_BluetoothAdapter.disable();
                    }
                }
            }
        }
    }

    @Override
    public List<UsbDeviceStruct> getUsbDeviceList()
    {
        return null;
    }

    @Override
    public ArrayList<CharSequence> getSerialPortDeviceList()
    {
        return null;
    }



    private void setConnectionState(GattConnectState connectState)
    {
        // Discards the given state; m_ConnectionState does not change here.
        return;
    }


    private void enableNotification(final BluetoothGatt gatt,
                                    BluetoothGattCharacteristic characteristic, boolean enable)
    {
        // Notifications are switched locally first, then on the reader by writing the descriptor's
        // value.
        gatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor clientConfig = characteristic
                .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        // Success is reported once the descriptor write is accepted for sending. onDescriptorWrite
        // is empty, so the reader's own answer is not checked.
        if(gatt.writeDescriptor(clientConfig))
        {
            if(m_bleCallBack != null)
            {
                if(true == enable)
                {
                    m_bleCallBack.onEnableNotifySuccess(m_Device);
                }
                else
                {
                    m_bleCallBack.onDisableNotifySuccess(m_Device);
                }
            }
        }
    }

    private void sendEnableNotifyMsg()
    {
        Message msg = new Message();
        msg.what = MSG_BLE_ENABLE_NOTIFY;
        m_Handler.sendMessage(msg);
    }

    private void disconnectReader()
    {
        // Without a stored device nothing is disconnected, but the characteristic is still cleared
        // below.
        if(m_Device != null)
        {
            if(BluetoothProfile.STATE_CONNECTED == m_BluetoothManager.getConnectionState(m_Device,
                    BluetoothProfile.GATT))
            {
                if(m_BluetoothGatt != null)
                {
                    if(m_TestCharacter != null)
                    {
                        // Notifications are turned off before the link drops.
                        enableNotification(m_BluetoothGatt, m_TestCharacter, false);
                    }
                    // Closing is left to onConnectionStateChange, which runs on the disconnected
                    // event.
                    m_BluetoothGatt.disconnect();

                    try
                    {
                        // Waits half a second before clearing the service cache, blocking the
                        // calling thread.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    refreshDeviceCache(m_BluetoothGatt);
                }
            }
            // A connection still being set up is cancelled and its GATT client closed.
            else if(m_BluetoothGatt != null)
            {
                m_BluetoothGatt.disconnect();
                m_BluetoothGatt.close();
            }

            // Cleared here too, so the scan callback can accept a device again.
            m_Device = null;
        }

        // With no characteristic, read/write requests return false at once.
        m_TestCharacter = null;
    }


    // calls the hidden BluetoothGatt.refresh() to clear the cached services
    private synchronized void refreshDeviceCache(BluetoothGatt gatt)
    {
        try
        {
            // A missing refresh method or a failed call lands in the catch and is only logged; the
            // boolean result is logged too and not returned.
            Method localMethod = BluetoothGatt.class.getMethod("refresh");
            if (localMethod != null && gatt != null)
            {
                Log.d(LOG_TAG, "refreshDeviceCache, is success:  " + ((Boolean) localMethod.invoke(gatt)).booleanValue());
            }
        }
        catch (Exception localException)
        {
            Log.d(LOG_TAG, "exception occur while refreshing device: " + localException.getMessage());
            localException.printStackTrace();
        }
    }

    @Override
    public boolean initDevice(Object context, int nDeviceIndex, IUsbCallBack UsbCallBack)
    {
        // USB, serial, NFC and TCP/IP setup are not handled by this driver; each of these
        // overloads returns false.
        return false;
    }

    @Override
    public void resetApduIndex()
    {
        // Restarts the numbering reported through onBleCommandIndex.
        m_nCommandIndex = 0;
    }

    @Override
    public boolean initDevice(Object objcontext, IRs232CallBack rs232CallBack)
    {
        return false;
    }

    @Override
    public boolean initDevice(Object objcontext, INfcCallBack nfcCallBack)
    {
        return false;
    }

    @Override
    public boolean initDevice(Object context, ITcpIpCallBack tcpipCallBack)
    {
        return false;
    }

}
