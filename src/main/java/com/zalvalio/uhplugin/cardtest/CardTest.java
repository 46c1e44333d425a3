/*
 * Connects a uni-app page to an NFC and USB card reader. Each @UniJSMethod entry point calls a
 * private helper and sends that helper's string result back through UniJSCallback as a small JSON
 * object. The USB path keeps one CytaNoDriver and one device handle in fields, so initUsb (or
 * readdata, which calls it itself) must succeed before readcard, readM1, writeM1 or writecard can
 * do more than return an error string. The first card call then opens the handle, and later calls
 * reuse it. The NFC path is driven by the driver's card-found callback, which runs testTwoIdCard
 * with dispatch settings that initNfc stored in EditText holders. Progress messages go to AddLog,
 * whose body is empty, so only the returned strings reach the page.
 */
package com.zalvalio.uhplugin.cardtest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.view.ActionMode;

import cc.cytano.CtidInfoParam;
import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoAppConfig;
import cc.cytano.CytaNoDriver;
import cc.cytano.CytaNoParam;
import cc.cytano.CytaNoSinopecCardParam;
import cc.cytano.CytaNoSocialSecurityCardParam;
import cc.cytano.SamvErrorInfoParam;
import cc.cytano.TwoIdInfoParam;
import cc.cytano.devicedriver.INfcCallBack;
import cc.cytano.devicedriver.IUsbCallBack;
import cc.cytano.devicedriver.TcpIpDriver;
import cc.cytano.devicedriver.UsbDriver;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Registered as a uni-app module. The AppCompatCallback methods near the end are empty or return
 * null, and the IUsbCallBack methods pass USB events on to AddLog and showCommandIndex.
 */
public class CardTest extends UniModule implements AppCompatCallback, IUsbCallBack {
    String TAG = "TestModule";
    /**
     * Background loop that polls the USB reader by calling testItem() about once per second until
     * cancel() is called. The string that testItem returns is discarded, so the loop has effect
     * only through the driver and the fields testItem updates, such as m_nDeviceHandleUsb.
     */
    public class CardOperateThread extends Thread{
        /**
         * Written by cancel() on the caller's thread and read by run() on this thread. Because it
         * is volatile, the new value is visible to the loop, which ends at its next check.
         */
        volatile boolean m_bStop = false;

        /**
         * Interrupting first wakes a thread blocked in Thread.sleep; run() catches the resulting
         * InterruptedException. The flag set afterwards is what actually ends the loop at its next
         * check.
         */
        public void cancel() {
            interrupt();

            if(m_bShowOkLog)
            {
                AddLog("cancel thread");
            }
            m_bStop = true;
        }

        /**
         * Each pass calls testItem() and then sleeps 1000 ms, so a card left on the reader is read
         * about once a second. m_bShowOkLog decides whether the enter and exit messages are
         * logged.
         */
        public void run() {
            if(m_bShowOkLog)
            {
                AddLog("enter thread");
            }
            while (!m_bStop)
            {
                testItem();

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    // An interrupt from cancel() lands here. The exception is only printed, and
                    // whether the loop ends depends on m_bStop when the while condition is checked
                    // again.
                    e.printStackTrace();
                }
            }

            if(m_bShowOkLog)
            {
                AddLog("exit thread");
            }
        }
    }

    /**
     * Created in the constructor with the no-argument Handler constructor, so it delivers messages
     * on the looper of the thread that builds this module. showBleCommandIndex posts to it.
     */
    final Handler m_Handler;

    private static final int MSG_ADD_LOG = 1;
    private static final int MSG_CONNECTION_STATE_UPDATE = 2;
    private static final int MSG_BLE_CONNECT = 3;
    private static final int MSG_BLE_ENABLE_NOTIFY = 4;
    private static final int MSG_BLE_COMMAND_INDEX = 5;
    /**
     * Request tag passed with the location permissions and compared again in
     * onRequestPermissionsResult to pick out this module's request among others.
     */
    public static int REQUEST_CODE = 1000;
    TextView mMessageView;


    /**
     * Both location permissions are requested in one call. This array's order is the order in
     * which their results arrive in onRequestPermissionsResult.
     */
    private static String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Runs on the UI thread because the permission request goes through an Activity. The context
     * is cast to Activity, so a context of another type throws ClassCastException. A null context
     * skips the request quietly.
     */
    @UniJSMethod(uiThread = true)
    public void requestPermissions() {
        if (this.mUniSDKInstance.getContext() != null) {
            Activity activity = (Activity) this.mUniSDKInstance.getContext();
            activity.requestPermissions(permissions, REQUEST_CODE);
        }
    }

    /**
     * Only results tagged with REQUEST_CODE are looked at. Every result, matching or not, is then
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // permissions and grantResults are read at the same index, which relies on the
            // platform delivering both arrays with equal length.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                Manifest.permission.ACCESS_FINE_LOCATION.equals(permission);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Page entry point that stores the dispatch settings and creates the NFC driver if there is
     * none yet. It answers with code 1, the sum of the "a" and "b" options as result, and
     * initNfc's status text as msg.
     */
    @UniJSMethod
    public void initNfc(JSONObject options, UniJSCallback callback) {
        // Replaces the log buffer and discards earlier text. The Handler and ClearLog read
        // m_sbLog, so it has to exist before they run.
        m_sbLog = new StringBuilder(MAX_LOG_BUFFER);
        // The page passes the dispatch settings that testTwoIdCard reads from these controls.
        Context context = this.mUniSDKInstance.getContext();
        m_edtDispatchUrl = new EditText(context);
        m_edtDispatchUrl.setText(options.getString("dispatchUrl"));
        m_edtAccount = new EditText(context);
        // fastjson's getIntValue gives 0 for a missing key, so this field always holds an integer
        // string such as "0". Integer.valueOf in testTwoIdCard can therefore parse it.
        m_edtAccount.setText(String.valueOf(options.getIntValue("account")));
        m_edtPassword = new EditText(context);
        m_edtPassword.setText(options.getString("password"));
        m_chkLocalSamv = new CheckBox(context);
        m_chkLocalSamv.setChecked(options.getBooleanValue("localSamv"));
        // Runs after the settings are stored, because the card-found callback registered during
        // setup reads these EditTexts.
        String msg=initNfc();
        int a = options.getIntValue("a");
        int b = options.getIntValue("b");

        // Code 1 is sent whether or not setup worked, and msg carries initNfc's "not null" or
        // "null". The double-brace JSONObject is an anonymous subclass that fills itself in its
        // instance initializer.
        callback.invoke(new JSONObject() {
            {
                put("code", 1);
                put("result", a + b);
                put("msg", msg);
            }
        });
    }

    /**
     * Page entry point for USB setup. It resets the log buffer and answers with code 2, initUsb's
     * "success" or "fail" as msg, and the same a+b sum as result.
     */
    @UniJSMethod
    public void initUsb(JSONObject options, UniJSCallback callback) {
        m_sbLog = new StringBuilder(MAX_LOG_BUFFER);
        String msg=initUsb();
        int a = options.getIntValue("a");
        int b = options.getIntValue("b");

        callback.invoke(new JSONObject() {
            {
                put("code", 2);
                put("result", a + b);
                put("msg", msg);
            }
        });
    }

    /**
     * Reports, as text prefixed with "msg:", the NFC flag left by the last initDevice call. It
     * makes no driver call and shares code 3 with getUsbFlag.
     */
    @UniJSMethod
    public void getNfcFlag(JSONObject options, UniJSCallback callback) {
        String msg=getNfcFlag();
        int a = options.getIntValue("a");
        int b = options.getIntValue("b");

        callback.invoke(new JSONObject() {
            {
                put("code", 3);
                put("result", a + b);
                put("msg", "msg:" + msg);
            }
        });
    }

    /**
     * Same as getNfcFlag but for the USB flag. Because both answer with code 3, a page can tell
     * them apart only by the msg text.
     */
    @UniJSMethod
    public void getUsbFlag(JSONObject options, UniJSCallback callback) {
        String msg=getUsbFlag();
        int a = options.getIntValue("a");
        int b = options.getIntValue("b");

        callback.invoke(new JSONObject() {
            {
                put("code", 3);
                put("result", a + b);
                put("msg", "msg:" + msg);
            }
        });
    }

    /**
     * Reads the card number through testItem() and sends it with a "NO:" prefix under code 4.
     * Error texts such as "m_CytaNoDriverUsb is null" come back the same way, also prefixed.
     */
    @UniJSMethod
    public void readcard(JSONObject options, UniJSCallback callback) {
        String msg= testItem();
        int a = options.getIntValue("a");
        int b = options.getIntValue("b");

        callback.invoke(new JSONObject() {
            {
                put("code", 4);
                put("result", a + b);
                put("msg", "NO:" + msg);
            }
        });
    }
    /**
     * Sets up USB itself and then reads block data through readData. The page gets code "success"
     * with 16 hex digits, or code "fail" with a message.
     */
    @UniJSMethod
    public void readdata(JSONObject options, UniJSCallback callback) {
        String ret = initUsb();
        // initUsb returns "fail" when initDevice fails. The page is then told to check the device,
        // and no card is accessed.
        if(ret.equals("fail")){
            callback.invoke(new JSONObject() {
                {
                    put("code", "fail");
                    put("result", "请检查设备是否正常");
                }
            });
        }else {
            String data= readData();
            // A good read is exactly 16 characters, because readM1Data renders bytes 8 to 15 as
            // two hex digits each (8 × 2 = 16). None of readData's or readM1Data's error strings
            // has that length, so the length alone separates success from failure.
            if(data.length() == 16){
                callback.invoke(new JSONObject() {
                    {
                        put("code", "success");
                        put("result", data);
                    }
                });
            }else {
                callback.invoke(new JSONObject() {
                    {
                        put("code", "fail");
                        put("result", data);
                    }
                });
            }
        }
    }

    /**
     * Runs writeItem, which reads the card number and halts the card, and sends the outcome with a
     * "msg:" prefix under code 4, the same code readcard uses.
     */
    @UniJSMethod
    public void writecard(JSONObject options, UniJSCallback callback) {
        String msg=writeItem();
        int a = options.getIntValue("a");
        int b = options.getIntValue("b");

        callback.invoke(new JSONObject() {
            {
                put("code", 4);
                put("result", a + b);

                put("msg","msg:" + msg);
            }
        });
    }



    /**
     * Turns m_CytaNoDriverUsbFlag into a fixed status sentence. The flag is false until initUsb's
     * initDevice succeeds, and it is set false again when a later attempt fails.
     */
    private String getUsbFlag(){//获取USB初始化状态
        String str_res="";
        if(m_CytaNoDriverUsbFlag==false){
            str_res="初始化USB设备失败";
        }else {
            str_res="初始化USB设备成功";
        }
        return str_res;
    }
    /**
     * Same as getUsbFlag for NFC. A failed NFC init keeps its driver, and initNfc skips setup
     * while the driver exists, so after a failure this flag stays false for the life of the
     * module.
     */
    private String getNfcFlag(){//获取NFC初始化状态
        String str_res="";
        if(m_CytaNoDriverNfcFlag==false) {
            str_res="初始化NFC设备失败";
        }else {
            str_res="初始化NFC设备成功";
        }
        return str_res;
    }
    /**
     * One slot per reader interface, where null means that interface is not set up. Of these, only
     * the USB and NFC drivers are created by the page entry points.
     */
    private CytaNoDriver m_CytaNoDriverUsb = null;
    /**
     * Holds the result of the last UsbDriver.initDevice call; getUsbFlag is the only reader.
     */
    private Boolean m_CytaNoDriverUsbFlag=false;
    private CytaNoDriver m_CytaNoDriverBle = null;
    private CytaNoDriver m_CytaNoDriverRs232 = null;
    private CytaNoDriver m_CytaNoDriverTcpIp = null;
    private CytaNoDriver m_CytaNoDriverNfc = null;
    private Boolean m_CytaNoDriverNfcFlag=false;

    /**
     * Counters incremented once per ID-card read attempt in testTwoIdCard, split by outcome.
     * Nothing in this class resets them.
     */
    private int m_nTwoIdErrorCount =0;
    private int m_nTwoIdOkCount = 0;
    private int m_nCommandIndex = 0;
    private Boolean m_bThreadRunning = false;
    /**
     * Decides whether success-only log lines are written. It starts false and no code in this
     * class changes it, so only failure lines are passed to AddLog.
     */
    private Boolean m_bShowOkLog = false;

    private CardOperateThread m_CardOperateThread = null;

    /**
     * The Handler is built here so that it is bound to the constructing thread's looper before any
     * driver callback can post to it.
     */
    public CardTest() {
        super();

        m_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Log refresh: an empty buffer returns early. Otherwise the text is copied, the
                // buffer is emptied and refilled with the same text (leaving its content as it
                // was), and the text is shown in m_edtLog.
                if(MSG_ADD_LOG==msg.what){//添加日志
                    if(m_sbLog.length()==0)
                    {
                        return;
                    }
                    String str = m_sbLog.toString();
                    m_sbLog.delete(0, m_sbLog.length());
                    m_sbLog.append(str);
                    m_edtLog.setText(str);
                }
                // Command-index messages come from showBleCommandIndex, and arg1 carries the index
                // to store.
                if(MSG_BLE_COMMAND_INDEX==msg.what)//显示命令索引号
                {
                    showCommandIndex(msg.arg1);
                }
            }
        };
    }

    /**
     * Cached device handles, where -1 means not yet opened. The USB handle is set by the first
     * card call that opens the device, and the NFC handle by the first card found. A failed open
     * leaves -1, so the next call tries again.
     */
    private long m_nDeviceHandleUsb = -1;
    private long m_nDeviceHandleNfc = -1;


    /**
     * Stores the latest command index reported by a driver. testTwoIdCard passes m_nCommandIndex
     * back in after a server read, which leaves the value unchanged.
     */
    public void showCommandIndex(int nCommandIndex)
    {
        m_nCommandIndex = nCommandIndex;
    }

    /**
     * USB callbacks from UsbDriver, registered when initUsb passes this module to initDevice. They
     * only log or store the command index.
     */
    @Override
    public void onUsbAttached(UsbDevice device) {
        AddLog(device.getDeviceName() + "插入");
    }

    @Override
    public void onUsbDetached(UsbDevice device) {
        AddLog(device.getDeviceName() + "拔出");
    }

    @Override
    public void onUsbCommandIndex(int nCommandIndex) {
        showCommandIndex(nCommandIndex);
    }

    /**
     * Driver error text goes to the log only. It does not change the init flag or the cached
     * handle.
     */
    @Override
    public void onUsbError(String errString) {
        AddLog(errString);
    }

    private String initUsb(){//初始化usb设置参数
        // Once initDevice succeeds, later calls skip it and return "success". A driver whose
        // initDevice fails is released, so the next call tries again with a new one.
        if(m_CytaNoDriverUsb == null) {
            m_CytaNoDriverUsb = new UsbDriver();
            if(m_CytaNoDriverUsb==null){
                return "fail";
            }
            m_CytaNoDriverUsb.setLogOutput(true);
            // Passes this module as the IUsbCallBack, so attach, detach, index and error events
            // arrive in the methods above. The 0 is handed to the driver as given.
            m_CytaNoDriverUsbFlag=m_CytaNoDriverUsb.initDevice(this.mUniSDKInstance.getContext(), 0, this);
            if(m_CytaNoDriverUsbFlag==false){
                // A failed init is undone and the slot is cleared, so the next initUsb call builds
                // a new UsbDriver instead of skipping setup.
                m_CytaNoDriverUsb.unInitDevice(this.mUniSDKInstance.getContext());
                m_CytaNoDriverUsb = null;
                return "fail";
            }
        }
        return "success";
    }
    /**
     * Creates the NFC driver once, registers the card callbacks and connects the driver to the
     * current Activity. It returns "not null" whenever a driver exists afterwards; the result of
     * initDevice reaches the page only through getNfcFlag.
     */
    private String initNfc(){//初始化nfc设置参数
        if(m_CytaNoDriverNfc == null) {
            m_CytaNoDriverNfc = new NfcDriverEx();
            if(m_CytaNoDriverNfc==null){
                return "null";
            }
            m_CytaNoDriverNfc.setLogOutput(false);
            // This anonymous INfcCallBack is how cards reach the module: the driver calls
            // onFindCard when a card is presented and onApduIndex while commands run.
            m_CytaNoDriverNfcFlag=m_CytaNoDriverNfc.initDevice(this.mUniSDKInstance.getContext(), new INfcCallBack() {
                @Override
                public void onApduIndex(int nCommandIndex) {
                    showCommandIndex(nCommandIndex);
                }

                @Override
                public void onFindCard(NfcB nfcB, String strUid, String strAtr) {
                    AddLog("发现卡片");
                    if(m_CytaNoDriverNfc==null)
                    {
                        return;
                    }
                    if(-1 == m_nDeviceHandleNfc)
                    {
                        m_nDeviceHandleNfc = m_CytaNoDriverNfc.OpenDevice("", 0, 0, 0, 0 ,true);
                    }
                    if(-1 ==m_nDeviceHandleNfc)
                    {
                        return;
                    }
                    // m_lotusCallBack is a static field of CytaNoDriver, shared by every driver
                    // instance. It is pointed at the NFC driver before each read, and the USB
                    // preambles point it at the USB driver, so whichever path ran last owns it.
                    // The cast throws ClassCastException if the driver does not implement
                    // ILotusCallBack.
                    CytaNoDriver.m_lotusCallBack = (ILotusCallBack)m_CytaNoDriverNfc;
                    testTwoIdCard(m_CytaNoDriverNfc, m_nDeviceHandleNfc, nfcB, false);
                }
            });
            // connectDevice takes an Activity, so this cast assumes the uni-app context is one, as
            // requestPermissions also does.
            m_CytaNoDriverNfc.connectDevice((Activity) this.mUniSDKInstance.getContext());
        }
        return "not null";
    }
    /**
     * Creates and configures a TCP/IP driver once. It opens no handle, and no entry point in this
     * class calls it.
     */
    private void initTcpIp(){
        if(m_CytaNoDriverTcpIp == null) {
            m_CytaNoDriverTcpIp = new TcpIpDriver();
            if(m_CytaNoDriverTcpIp==null)
            {
                return;
            }
            m_CytaNoDriverTcpIp.setLogOutput(true);
        }
    }

    /**
     * Posts the index through m_Handler so that showCommandIndex runs on the handler's thread. A
     * new Message is built for each call, with the index in arg1.
     */
    private void showBleCommandIndex(int nCommandIndex)
    {
        Message msg = new Message();
        msg.what = MSG_BLE_COMMAND_INDEX;
        msg.arg1 = nCommandIndex;
        m_Handler.sendMessage(msg);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // 日志
    private static final int MAX_LOG_BUFFER = 2000;
    /**
     * Empties the log buffer and the log view. The View parameter matches a click-listener
     * signature and is not read.
     */
    private void ClearLog(View v)
    {
        if(m_sbLog.length() > 0)
        {
            m_sbLog.delete(0, m_sbLog.length());
        }
        m_edtLog.setText("");
    }

    /**
     * Reads block data with the six 0xFF key bytes through testItem(TEST_ITEM_M1, ""). It answers
     * with code 5 and, as msg, either the hex text or an error string.
     */
    @UniJSMethod
    public void readM1(JSONObject options, UniJSCallback callback) {
        // The empty key is ignored on the read path; only the write path looks at its key
        // argument.
        String msg= testItem(TEST_ITEM_M1, "");
        int a = options.getIntValue("a");
        int b = options.getIntValue("b");

        callback.invoke(new JSONObject() {
            {
                put("code", 5);
                put("result", a + b);

                put("msg", ""+msg);
            }
        });
    }

    /**
     * Writes the fixed 16-byte pattern to the card using the caller's key and answers with code 6.
     * msg is "writeM1:" followed by "Call Halt Ok" on success, or by the name of the step that
     * failed.
     */
    @UniJSMethod
    public void writeM1(JSONObject options, UniJSCallback callback) {

        String key = options.getString("key");
        // The key from options (key A of sector 4, 12 hex digits) is passed through to
        // writeM1Card_1 unchanged. A missing "key" gives null, and the default key is used.
        String msg= testItem(TEST_ITEM_M1_W, key);
        int a = options.getIntValue("a");
        int b = options.getIntValue("b");

        callback.invoke(new JSONObject() {
            {
                put("code", 6);
                put("result", a + b);
                put("msg", "writeM1:" + msg);
            }
        });
    }

    /**
     * These item names are the values testItem(String, String) compares with equals, so callers
     * must pass these constants. Any other text yields "do nothing".
     */
    private static final String INTERFACE_TYPE_USB = "USB";
    private static final String TEST_ITEM_M1 = "读取M1";
    private static final String TEST_ITEM_M1_W = "写入M1";



    /**
     * Shared USB preamble for the M1 items: check the driver, require at least one USB device,
     * open or reuse the handle, set the static callback, then run the chosen routine.
     */
    private String testItem(String testItem, String key){//读取卡片
        if(m_CytaNoDriverUsb == null)
        {
            return "null";
        }
        // The device list is fetched on every call, so a reader unplugged after init makes this
        // return the not-found text before the cached handle is used.
        int nListSize = m_CytaNoDriverUsb.getUsbDeviceList().size();
        if(nListSize==0)
        {
            return "没有找到USB读卡器";//没有找到USB读写卡器
        }

        CytaNoDriver pCytaNoDriverLocal=null;
        long nDeviceHandleLocal = -1;
        pCytaNoDriverLocal = m_CytaNoDriverUsb;
        nDeviceHandleLocal = m_nDeviceHandleUsb;

        // The handle is opened on first use and stored in m_nDeviceHandleUsb at once, so readcard,
        // readdata, writecard and both M1 items all share one open device.
        if(-1 == nDeviceHandleLocal)
        {
            nDeviceHandleLocal = pCytaNoDriverLocal.OpenDevice("", 0, 0, 0, 0 ,true);
            m_nDeviceHandleUsb = nDeviceHandleLocal;
        }
        if(-1 ==nDeviceHandleLocal)
        {
            return "-1";
        }
        CytaNoDriver.m_lotusCallBack = (ILotusCallBack)m_CytaNoDriverUsb;
        // An item matching neither constant falls through to "do nothing".
        if(testItem.equals(TEST_ITEM_M1))
        {
            return testM1Card_1(pCytaNoDriverLocal, nDeviceHandleLocal);
        }
        else if(testItem.equals(TEST_ITEM_M1_W))
        {
            return writeM1Card_1(pCytaNoDriverLocal, nDeviceHandleLocal, key);
        }
        return "do nothing";
    }

    /**
     * Same preamble as the item version, but it always runs testM1Card_OK, which returns the card
     * number as decimal text. CardOperateThread also calls this method.
     */
    private String testItem() {//读取卡片
        if(m_CytaNoDriverUsb == null)
        {

            return "m_CytaNoDriverUsb is null";
        }
        int nListSize = m_CytaNoDriverUsb.getUsbDeviceList().size();
        if(nListSize==0)
        {

            return "没有找到USB读卡器";//没有找到USB读写卡器
        }

        CytaNoDriver pCytaNoDriverLocal=null;
        long nDeviceHandleLocal = -1;
        pCytaNoDriverLocal = m_CytaNoDriverUsb;
        nDeviceHandleLocal = m_nDeviceHandleUsb;

        if(-1 == nDeviceHandleLocal)
        {
            nDeviceHandleLocal = pCytaNoDriverLocal.OpenDevice("", 0, 0, 0, 0 ,true);
            m_nDeviceHandleUsb = nDeviceHandleLocal;
        }
        if(-1 ==nDeviceHandleLocal)
        {

            return "m_nDeviceHandleUsb=-1";
        }
        CytaNoDriver.m_lotusCallBack = (ILotusCallBack)m_CytaNoDriverUsb;

        return testM1Card_OK(pCytaNoDriverLocal, nDeviceHandleLocal);

    }
    /**
     * Preamble for readdata. Its error strings are not 16 characters long, which readdata relies
     * on to tell them apart from data.
     */
    private String readData() {//读取卡片
        if(m_CytaNoDriverUsb == null)
        {
            return "设备尚未初始化";
        }
        int nListSize = m_CytaNoDriverUsb.getUsbDeviceList().size();
        if(nListSize==0)
        {
            return "没有找到USB读卡器";//没有找到USB读写卡器
        }

        CytaNoDriver pCytaNoDriverLocal=null;
        long nDeviceHandleLocal = -1;
        pCytaNoDriverLocal = m_CytaNoDriverUsb;
        nDeviceHandleLocal = m_nDeviceHandleUsb;

        if(-1 == nDeviceHandleLocal)
        {
            nDeviceHandleLocal = pCytaNoDriverLocal.OpenDevice("", 0, 0, 0, 0 ,true);
            m_nDeviceHandleUsb = nDeviceHandleLocal;
        }
        if(-1 ==nDeviceHandleLocal)
        {
            return "m_nDeviceHandleUsb=-1";
        }
        CytaNoDriver.m_lotusCallBack = (ILotusCallBack)m_CytaNoDriverUsb;

        return readM1Data(pCytaNoDriverLocal, nDeviceHandleLocal);

    }

    /**
     * Preamble for writecard. Unlike the other preambles, it also logs the not-found case before
     * returning it.
     */
    private String writeItem(){
        if(m_CytaNoDriverUsb == null)
        {
            return "m_CytaNoDriverUsb is null";
        }
        int nListSize = m_CytaNoDriverUsb.getUsbDeviceList().size();
        if(nListSize==0)
        {
            AddLog("没有找到USB读卡器");//没有找到USB读写卡器
            return "没有找到USB读卡器";//没有找到USB读写卡器
        }

        CytaNoDriver pCytaNoDriverLocal=null;
        long nDeviceHandleLocal = -1;
            pCytaNoDriverLocal = m_CytaNoDriverUsb;
            nDeviceHandleLocal = m_nDeviceHandleUsb;

        if(-1 == nDeviceHandleLocal)
        {
            nDeviceHandleLocal = pCytaNoDriverLocal.OpenDevice("", 0, 0, 0, 0 ,true);
            m_nDeviceHandleUsb = nDeviceHandleLocal;
        }
        if(-1 ==nDeviceHandleLocal)
        {
            return "m_nDeviceHandleUsb=-1";
        }
        CytaNoDriver.m_lotusCallBack = (ILotusCallBack)m_CytaNoDriverUsb;
        return writeM1Card(pCytaNoDriverLocal, nDeviceHandleLocal);

    }

    /**
     * Logs the library build time, or a failure line when the driver returns blank text. It
     * returns nothing, so its result shows only through AddLog.
     */
    private void testGetLibBuildTime(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandle) {

        if(pCytaNoDriverLocal == null)
        {
            return;
        }
        if(-1 == nDeviceHandle)
        {
            return;
        }
        // 获取库编译时间
        String sMessage = pCytaNoDriverLocal.GetLibBuildTime(nDeviceHandle);
        // A blank string after trim is the failure signal. A null return would throw
        // NullPointerException at trim().
        if (sMessage.trim().equals("")) {
            AddLog("库编译时间获取失败");
        } else {
            if(m_bShowOkLog)
            {
                AddLog("库编译时间:" + sMessage);
            }
        }
    }

    /**
     * Runs a fixed sequence of device queries: charge voltage, beep, MCU serial, device number,
     * then firmware and library build times. Only a failed beep stops the sequence; the other
     * queries log a failure on a blank result and carry on.
     */
    private void testApi(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandle)
    {
        CytaNoSocialSecurityCardParam param1 = new CytaNoSocialSecurityCardParam();
        CytaNoAppConfig param2 = new CytaNoAppConfig();
        TwoIdInfoParam param3 = new TwoIdInfoParam();
        CytaNoParam param4 = new CytaNoParam();
        if(pCytaNoDriverLocal == null)
        {
            return;
        }
        if(-1 == nDeviceHandle)
        {
            return;
        }
        int nTemp = 0;


        // 获得充电电压
        AddLog("获取充电电压开始");
        // The voltage is logged as the raw int returned by the driver, with no unit conversion.
        nTemp = pCytaNoDriverLocal.GetChargeVoltage(nDeviceHandle);
        AddLog("充电电压" + nTemp);


        AddLog("蜂鸣开始");
        // 蜂鸣器设置
        if (pCytaNoDriverLocal.Beep(nDeviceHandle, 10) == false) {
            AddLog("蜂鸣失败");
            return;
        }
        if(m_bShowOkLog)
        {
            AddLog("蜂鸣成功");
        }

        String strNumber = pCytaNoDriverLocal.GetMcuSerailNo(nDeviceHandle);
        if (strNumber.trim().equals("")) {
            AddLog("MCU序列号获取失败");
        } else {
            if(m_bShowOkLog){
                AddLog("MCU 序列号:" + strNumber);
            }
        }

        // 获取设备编号
        strNumber = "";
        strNumber = pCytaNoDriverLocal.GetDeviceNo(nDeviceHandle);
        if (strNumber.trim().equals("")) {
            AddLog("设备号获取失败");
        } else {
            if(m_bShowOkLog){
                AddLog("设备号:" + strNumber);
            }
        }



        // 获取固件编译时间
        String sMessage = "";
        sMessage = pCytaNoDriverLocal.GetFirewareBuildTime(nDeviceHandle);
        if (sMessage.trim().equals("")) {
            AddLog("固件编译时间获取失败");
        } else {
            if(m_bShowOkLog){
                AddLog("固件编译时间:" + sMessage);
            }
        }

        // 获取库编译时间
        sMessage = "";
        sMessage = pCytaNoDriverLocal.GetLibBuildTime(nDeviceHandle);
        if (sMessage.trim().equals("")) {
            AddLog("库编译时间获取失败");
        } else {
            if(m_bShowOkLog){
                AddLog("库编译时间:" + sMessage);
            }
        }
    }
    /**
     * Reads b[0..3] as an unsigned little-endian 32-bit value and ignores any bytes after index 3.
     * Example: {0x01, 0x02, 0x03, 0x04} gives 0x04030201 = 67305985. An array shorter than four
     * bytes throws ArrayIndexOutOfBoundsException.
     */
    public long bytes2long(byte[] b) {//把byte型数组转换成long型。
        long temp = 0;
        long res = 0;


        // Going from b[3] down to b[0] and shifting left each time puts b[3] in the top byte and
        // b[0] in the bottom byte.
        for (int i = 3; i >= 0; i--) {//如果byte型数组的大小变化，这里的数值也需要做修改。
            res <<= 8;
            // Masking with 0xff stops sign extension: byte -1 becomes 255, not -1. The result
            // therefore stays between 0 and 4294967295.
            temp = b[i] & 0xff;
            res |= temp;
        }
        return res;
    }
    /**
     * Turns Integer.toHexString of a byte into two hex digits. A negative byte such as (byte)0xA0
     * gives "ffffffa0", which is cut to its last two characters, "a0". A small byte such as 5
     * gives "5", which is padded to "05".
     */
    public String leftString(String string,int len){//单字符前补0，返回字符串右边起指定个数的子串。
        // Only a one-character string is padded, so with len 2 every toHexString result for a byte
        // ends up two characters long. An empty string is returned as is.
        if(1==string.length()){
            string="0"+string;
        }
        // Keeps the rightmost len characters. A string of len characters or fewer is returned
        // whole.
        if(string.length() > len)
            return string.substring(string.length()-len,string.length());
        else
            return string;
    }
    /*
    测试M1卡
    返回CardNo
     */
    private String testM1Card_OK(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {

        // Reads only the card serial: sets card type 'A', reads the number, halts the card, and
        // returns the first four serial bytes as an unsigned little-endian decimal string. Any
        // failure returns an error string instead.
        CytaNoParam param1 = new CytaNoParam();

        if(pCytaNoDriverLocal == null)
        {
            return "null";
        }
        if(-1 == nDeviceHandleLocal)
        {
            return "-1";
        }

        // The card type has to be set before GetCardNo is called. 'A' and 0x26 are passed to the
        // driver as given.
        if (!pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'A')) {
            return "Call SetCardType Error";
        }

        if (pCytaNoDriverLocal.GetCardNo(nDeviceHandleLocal, 0x26, param1) == false) {
            return "卡号获取失败";
        } else {
            // With serial bytes 01 02 03 04, the page receives "67305985".
            long lCardNoLittle = bytes2long(param1.arrCardNo);

            // testM1Card's closing message says the card has to be taken away and put back before
            // it can be run again. Here a failed halt returns an error string even though the
            // number was already read.
            if (pCytaNoDriverLocal.Halt(nDeviceHandleLocal) == false) {
                return "Call Halt Error";
            }

            return String.valueOf(lCardNoLittle);
        }

    }

    /**
     * Same steps and return strings as testM1Card_OK, except that each failure is also passed to
     * AddLog.
     */
    private String testM1Card_OK2(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {

        CytaNoParam param1 = new CytaNoParam();

        if(pCytaNoDriverLocal == null)
        {
            return "null";
        }
        if(-1 == nDeviceHandleLocal)
        {
            return "-1";
        }

        if (pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'A') == false) {
            AddLog("Call SetCardType Error");
            return "Call SetCardType Error";
        }

        if (pCytaNoDriverLocal.GetCardNo(nDeviceHandleLocal, 0x26, param1) == false) {
            AddLog("卡号获取失败");
            return "卡号获取失败";
        } else {
            long lCardNoLittle = bytes2long(param1.arrCardNo);

            if (pCytaNoDriverLocal.Halt(nDeviceHandleLocal) == false) {
                AddLog("Call Halt Error");
                return "Call Halt Error";
            }

            return String.valueOf(lCardNoLittle);
        }

    }
    /*
    测试M1卡
     */
    private String testM1Card(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        // Full sector test that returns a step code: "1" no driver, "2" no handle, "3" card type,
        // "4" card number, "5" key load, "6" authentication, "7" read, "8" write, "9" halt, and
        // "10" when every step succeeded.
        CytaNoParam param1 = new CytaNoParam();

        if(pCytaNoDriverLocal == null)
        {
            return "1";
        }
        if(-1 == nDeviceHandleLocal)
        {
            return "2";
        }

        if (pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'A') == false) {
            AddLog("Call SetCardType Error");
            return "3";
        }


        if (pCytaNoDriverLocal.GetCardNo(nDeviceHandleLocal, 0x26, param1) == false) {
            AddLog("卡号获取失败");
            return "4";
        } else {
            long lCardNoLittle = bytes2long(param1.arrCardNo);

            AddLog("Call GetCardNo Ok");
            AddLog("CardNo Little(DEC):" + lCardNoLittle);
            // Prints the serial bytes from index 3 down to 0 in hex, matching the little-endian
            // decimal value above. leftString keeps each byte to exactly two digits.
            AddLog("CardNo Little(HEX):" + leftString(Integer.toHexString(param1.arrCardNo[3]),2).toUpperCase()
                    + leftString(Integer.toHexString(param1.arrCardNo[2]),2).toUpperCase()
                    + leftString(Integer.toHexString(param1.arrCardNo[1]),2).toUpperCase()
                    + leftString(Integer.toHexString(param1.arrCardNo[0]),2).toUpperCase());

            // Reversing the four serial bytes gives the other byte order. Only the first four of
            // the eight slots are filled, and bytes2long reads only those. For serial 01 02 03 04
            // this gives 0x01020304 = 16909060.
            byte arrBigEndian[] = new byte[8];
            arrBigEndian[0] = param1.arrCardNo[3];
            arrBigEndian[1] = param1.arrCardNo[2];
            arrBigEndian[2] = param1.arrCardNo[1];
            arrBigEndian[3] = param1.arrCardNo[0];

            lCardNoLittle = bytes2long(arrBigEndian);
            AddLog("CardNo Big(DEC):" + lCardNoLittle);
            AddLog("CardNo Big(HEX):" + leftString(Integer.toHexString(arrBigEndian[3]),2).toUpperCase()
                    + leftString(Integer.toHexString(arrBigEndian[2]),2).toUpperCase()
                    + leftString(Integer.toHexString(arrBigEndian[1]),2).toUpperCase()
                    + leftString(Integer.toHexString(arrBigEndian[0]),2).toUpperCase());

            //密码
            param1.arrKeys[0] = (byte)0xff;
            param1.arrKeys[1] = (byte)0xff;
            param1.arrKeys[2] = (byte)0xff;
            param1.arrKeys[3] = (byte)0xff;
            param1.arrKeys[4] = (byte)0xff;
            param1.arrKeys[5] = (byte)0xff;
            // LoadKey and Authentication both get 0x60 and 0x4, and Read and Write then use block
            // argument 0x10. LoadKey must succeed before Authentication, and both must succeed
            // before any Read or Write.
            param1.nKeysSize = 6;

            //加载密钥
            if (pCytaNoDriverLocal.LoadKey(nDeviceHandleLocal, 0x60, 0x4, param1) == false) {

                AddLog("Call LoadKey Error");
                return "5";
            } else {
                AddLog("Call LoadKey Ok");
                //验证密钥A
                if (pCytaNoDriverLocal.Authentication(nDeviceHandleLocal, 0x60, 0x4, param1) == false) {

                    AddLog("Call Authentication(A) Error");
                    return "6";
                } else {
                    AddLog("Call Authentication(A) Ok");
                    //读取数据
                    if (pCytaNoDriverLocal.Read(nDeviceHandleLocal, 0x10, param1) == false) {

                        AddLog("Call Read Error");
                        return "7";
                    }
                    AddLog("Call Read Ok");
                    AddLog("Buffer(HEX):" + leftString(Integer.toHexString(param1.arrBuffer[0]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[1]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[2]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[3]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[4]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[5]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[6]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[7]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[8]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[9]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[10]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[11]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[12]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[13]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[14]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[15]),2).toUpperCase());


                    //写数据
                    param1.arrBuffer[ 0] = (byte) 0x10;
                    param1.arrBuffer[ 1] = (byte) 0x01;
                    param1.arrBuffer[ 2] = (byte) 0x02;
                    param1.arrBuffer[ 3] = (byte) 0x03;
                    param1.arrBuffer[ 4] = (byte) 0x04;
                    param1.arrBuffer[ 5] = (byte) 0x05;
                    param1.arrBuffer[ 6] = (byte) 0x06;
                    param1.arrBuffer[ 7] = (byte) 0x07;
                    param1.arrBuffer[ 8] = (byte) 0x08;
                    param1.arrBuffer[ 9] = (byte) 0x09;
                    param1.arrBuffer[10] = (byte) 0x0a;
                    param1.arrBuffer[11] = (byte) 0x0b;
                    param1.arrBuffer[12] = (byte) 0x0c;
                    param1.arrBuffer[13] = (byte) 0x0d;
                    param1.arrBuffer[14] = (byte) 0x0e;
                    param1.arrBuffer[15] = (byte) 0x0f;
                    // Sixteen bytes are written: 0x10, then 0x01 through 0x0f. A later read of
                    // bytes 8 to 15 of this block therefore returns 08090A0B0C0D0E0F.
                    param1.nBufferSize = 16;

                    // Write uses the same block argument, 0x10, as the Read above, so the block
                    // just read is replaced. A failure here returns code "8".
                    if (pCytaNoDriverLocal.Write(nDeviceHandleLocal, 0x10, param1) == false) {

                        AddLog("Call Write Error");
                        return "8";
                    }
                    AddLog("Call Write Ok");


                    if (pCytaNoDriverLocal.Halt(nDeviceHandleLocal) == false) {

                        AddLog("Call Halt Error");
                        return "9";
                    }
                    AddLog("Call Halt Ok");
                }
            }
        }
        // Reached only after the halt succeeds. The message tells the user to lift the card and
        // put it back before the next run.
        AddLog("中止了，再次执行需要把卡片拿开再放");
        return "10";
    }

    /*
    读取M1卡
     */
    private String readM1Data(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        // Reads bytes 8 to 15 of the block selected by 0x01, after authenticating with the 0x00
        // arguments, and returns them as 16 upper-case hex digits. Each failure returns a short
        // Chinese message instead.
        CytaNoParam param1 = new CytaNoParam();

        if(pCytaNoDriverLocal == null)
        {
            return "驱动尚未初始化";
        }
        if(-1 == nDeviceHandleLocal)
        {
            return "驱动尚未初始化";
        }

        // A failed card-type call is reported to the page as a request to move the card.
        if (pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'A') == false) {
            AddLog("Call SetCardType Error2");
            return "请移动一下卡片";
        }


        if (pCytaNoDriverLocal.GetCardNo(nDeviceHandleLocal, 0x26, param1) == false) {
            AddLog("Call GetCardNo Error5");
            return "卡号获取失败";
        } else {
            long lCardNoLittle = bytes2long(param1.arrCardNo);

            byte arrBigEndian[] = new byte[8];
            arrBigEndian[0] = param1.arrCardNo[3];
            arrBigEndian[1] = param1.arrCardNo[2];
            arrBigEndian[2] = param1.arrCardNo[1];
            arrBigEndian[3] = param1.arrCardNo[0];

            lCardNoLittle = bytes2long(arrBigEndian);

            //密码（占位值，需替换为实际扇区密钥）
            param1.arrKeys[0] = (byte)0x00;
            param1.arrKeys[1] = (byte)0x00;
            param1.arrKeys[2] = (byte)0x00;
            param1.arrKeys[3] = (byte)0x00;
            param1.arrKeys[4] = (byte)0x00;
            param1.arrKeys[5] = (byte)0x00;
            param1.nKeysSize = 6;
            //加载密钥
            if (pCytaNoDriverLocal.LoadKey(nDeviceHandleLocal, 0x60, 0x00, param1) == false) {

                AddLog("Call LoadKey Error");
                return "读卡失败";
            } else {
                //验证密钥A
                if (pCytaNoDriverLocal.Authentication(nDeviceHandleLocal, 0x60, 0x0, param1) == false) {

                    AddLog("Call Authentication(A) Error");
                    return "卡校验失败";
                } else {
                    //读取数据
                    if (pCytaNoDriverLocal.Read(nDeviceHandleLocal, 0x01, param1) == false) {

                        AddLog("Call Read Error");
                        return "读卡失败";
                    }
                    // Example: if bytes 8 to 15 are 12 34 56 78 9A BC DE F0, the result is
                    // "123456789ABCDEF0". A negative byte such as 0x9A comes out of toHexString as
                    // "ffffff9a", which leftString trims to "9a" before toUpperCase.
                    return leftString(Integer.toHexString(param1.arrBuffer[8]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[9]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[10]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[11]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[12]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[13]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[14]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[15]),2).toUpperCase();

                }
            }
        }
    }

    /**
     * Same result as testM1Card_OK, but it also logs failures and a successful halt, and its
     * GetCardNo failure text ends in "W".
     */
    private String writeM1Card(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {

        CytaNoParam param1 = new CytaNoParam();

        if(pCytaNoDriverLocal == null)
        {
            return "null";
        }
        if(-1 == nDeviceHandleLocal)
        {
            return "-1";
        }

        if (pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'A') == false) {
            AddLog("Call SetCardType Error");
            return "Call SetCardType Error";
        }

        if (pCytaNoDriverLocal.GetCardNo(nDeviceHandleLocal, 0x26, param1) == false) {
            AddLog("卡号获取失败");
            return "Call GetCardNo Error W";
        } else {
            long lCardNoLittle = bytes2long(param1.arrCardNo);
            if (pCytaNoDriverLocal.Halt(nDeviceHandleLocal) == false) {
                AddLog("Call Halt Error");
                return "Call Halt Error";
            }
            AddLog("Call Halt Ok");
            return String.valueOf(lCardNoLittle);
        }
    }

    /**
     * Reads ID card data through either GetTwoIdInfo or GetTwoIdInfoByMcuServerEx and logs the
     * decoded fields. With bEvenNumberForegroundM7 true, it first selects the card itself. With
     * the local SAMV box unchecked, the read goes through the dispatch server. On failure it logs
     * the error code and, depending on that code, extra server or SAMV details.
     */
    public void testTwoIdCard(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal, NfcB nfcB, boolean bEvenNumberForegroundM7)
    {
        int nTemp = 0;

        // The settings are read before the null and -1 checks, so initNfc must already have
        // created these EditTexts. The account text comes from String.valueOf of an int, so
        // Integer.valueOf can parse it; for example, "12345" becomes 12345.
        String strDispatchUrl = m_edtDispatchUrl.getText().toString();
        int nAccount = Integer.valueOf(m_edtAccount.getText().toString());
        String strPassword = m_edtPassword.getText().toString();
        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {

            return;
        }


        TwoIdInfoParam param1 = new TwoIdInfoParam();
        SamvErrorInfoParam param1_s = new SamvErrorInfoParam();
        CytaNoParam param2 = new CytaNoParam();
        Boolean bRet = false;

        // This method sets card type 'B' and runs RequestB and SelectB itself only when the flag
        // is true. The onFindCard path passes false and skips this block.
        if(bEvenNumberForegroundM7)
        {
            //设置卡类型
            bRet = pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'B');
            if (bRet == false) {
                AddLog("Call SetCardType Error");
                return;
            }
            if(m_bShowOkLog)
            {
                AddLog("Call SetCardType Ok");
            }

            //二代证芯片设备上电复位
            nTemp = pCytaNoDriverLocal.RequestB(nDeviceHandleLocal, 0, param2);
            // RequestB and SelectB report failure as 0, unlike the boolean calls around them.
            if (nTemp == 0) {
                AddLog("Call RequestB Error");
                return;
            }

            //二代证选卡
            nTemp = pCytaNoDriverLocal.SelectB(nDeviceHandleLocal, param2);
            if (nTemp == 0) {
                AddLog("Call SelectB Error");
                return;
            }
            if(m_bShowOkLog)
            {
                AddLog("二代证UID：" + pCytaNoDriverLocal.GetTwoGenerationIDCardNo(nDeviceHandleLocal));
            }
        }
        // 获取二代证信息
        boolean bGetTwoIdInfoResult = false;
        // With the local SAMV box checked, the card is read only when the flag is true. With the
        // flag false, neither branch reads, bGetTwoIdInfoResult stays false, and the error path
        // below runs.
        if(m_chkLocalSamv.isChecked())
        {
            if(bEvenNumberForegroundM7) {
                bGetTwoIdInfoResult = pCytaNoDriverLocal.GetTwoIdInfo(nDeviceHandleLocal, param1);
                if (bGetTwoIdInfoResult == false) {
                    m_nTwoIdErrorCount++;
                }else
                {
                    m_nTwoIdOkCount++;
                }
                // The local path resets the stored command index to 0 after each attempt.
                showCommandIndex(0);
            }
        }else
        {
            //获取用户卡id(通过调度服务器)
            bGetTwoIdInfoResult = pCytaNoDriverLocal.GetTwoIdInfoByMcuServerEx(this, nfcB, nDeviceHandleLocal, strDispatchUrl, nAccount, strPassword, param1, 400000, 0, 1,bEvenNumberForegroundM7);
            // The server read gets the page's dispatch URL, account and password, the NfcB tag and
            // this module; 400000, 0 and 1 are passed as given. Each attempt increments exactly
            // one of the two counters.
            if (bGetTwoIdInfoResult == false) {
                m_nTwoIdErrorCount++;
            }else
            {
                m_nTwoIdOkCount++;
            }
            showCommandIndex(m_nCommandIndex);

        }
        // On failure, the driver's error code and its text are logged, and the method returns
        // before any field of param1 is decoded.
        if (bGetTwoIdInfoResult == false) {

            int nErrorCode = pCytaNoDriverLocal.GetTwoIdErrorCode(nDeviceHandleLocal);

            AddLog("Call GetTwoIdInfoByMcuServer Error! ErrorCode:" + nErrorCode);
            AddLog("ErrorInfo:" + pCytaNoDriverLocal.GetIdErrorInfo(nErrorCode));
            // Error code 31 additionally fetches the dispatch server's error text. The code is
            // compared as given.
            if(31 == nErrorCode)
            {
                String strDispatchServerErrorInfo = pCytaNoDriverLocal.GetTwoIdDispatchServerErrorInfo(nDeviceHandleLocal);
                AddLog("DispatchServerErrorInfo:" + strDispatchServerErrorInfo);
            }

            // On the server path, any error code other than 24 also fetches the last SAMV error
            // record into param1_s and logs its buffers as hex.
            if(!bEvenNumberForegroundM7 && 24 != nErrorCode)
            {//获取远程samv错误信息
                boolean bResult = pCytaNoDriverLocal.GetSamvLastErrorInfo(nDeviceHandleLocal, "", 0, param1_s);
                if (true == bResult)
                {
                    AddLog("调用GetSamvLastErrorInfo成功");
                    AddLog("UART返回值:" + CytaNoDriver.toHexString(param1_s.arrSamvUartResult, 0, param1_s.arrSamvUartResult.length));
                    AddLog("指令:" + CytaNoDriver.toHexString(param1_s.arrCommandBuffer, 0, param1_s.arrCommandBuffer.length));
                    AddLog("SAM数据类型:" + param1_s.sdtLastOperate);
                    AddLog("执行结果:" + param1_s.bExecCommandResult);
                    AddLog("最后接收到的数据包索引:" + param1_s.unLastTcpDataIndex);
                    AddLog("最后发送给SAMV数据:" + CytaNoDriver.toHexString(param1_s.arrCardResultBuffer, 0, param1_s.arrCardResultBuffer.length));
                }
                else
                {
                    AddLog("调用GetSamvLastErrorInfo失败!"
                            + "错误编码：" + pCytaNoDriverLocal.GetTwoIdErrorCode(nDeviceHandleLocal)
                            + "错误描述" + pCytaNoDriverLocal.GetTwoIdErrorInfo(nDeviceHandleLocal, pCytaNoDriverLocal.GetTwoIdErrorCode(nDeviceHandleLocal)));
                }
            }

            return;
        }

        if(m_bShowOkLog)
        {
            AddLog("Call GetTwoIdInfoByMcuServer Ok");
        }

        // If a successful read has a zero photo length, a second request, WlDecodeByServer, goes
        // to the fixed host. A failure there is only logged, and the text fields are still
        // decoded.
        if(param1.unTwoIdPhotoJpegLength==0)
        {
            if(!pCytaNoDriverLocal.WlDecodeByServer(nDeviceHandleLocal,"wl1.highwillow.cn", param1))
            {
                AddLog("Call WlDecodeByServer Error! ");
            }else if(m_bShowOkLog) {
                AddLog("Call WlDecodeByServer Ok");
            }
        }

        if (true == bGetTwoIdInfoResult) {
            try {
                // Text fields are fixed-size UTF-16LE byte arrays with two bytes per character, so
                // 30 bytes give a 15-character name. trim removes padding spaces and NUL
                // characters. An empty name is treated as no data and ends the method.
                String strTemp = new String(param1.arrTwoIdName, 0, 30, "UTF-16LE").trim();
                if(strTemp.equals("")) {
                    AddLog("数据为空");
                    return;
                }
                if(m_bShowOkLog)
                {
                    AddLog("姓名:" + strTemp );
                }


                // The sex field is one character. "1" maps to 男, and anything else, including a
                // blank, maps to 女.
                strTemp = new String(param1.arrTwoIdSex, 0, 2, "UTF-16LE").trim();
                strTemp = strTemp.equals("1")? "男":"女";
                if(m_bShowOkLog)
                {
                    AddLog("性别:" + strTemp );
                }

                // The nation code is two characters parsed as a number; for example, "01" becomes
                // 1 for decodeNation. A non-numeric or blank code leaves the nation empty instead
                // of throwing.
                strTemp = new String(param1.arrTwoIdNation, 0, 4, "UTF-16LE").trim();
                String strNation = "";
                try {
                    strNation = CytaNoDriver.decodeNation(Integer.parseInt(strTemp));
                } catch (Exception ex1) {
                    strNation = "";
                }
                if(m_bShowOkLog)
                {
                    AddLog("民族:" + strNation );
                }

                if(m_bShowOkLog)
                {
                    // The byte counts fix the field lengths: 16 bytes give 8-character dates, 70
                    // bytes a 35-character address, and 36 bytes an 18-character number.
                    AddLog("出生日期:" + new String(param1.arrTwoIdBirthday, 0, 16, "UTF-16LE").trim());
                    AddLog("住址:" + new String(param1.arrTwoIdAddress, 0, 70, "UTF-16LE").trim());
                    AddLog("身份证号码:" + new String(param1.arrTwoIdNo, 0, 36, "UTF-16LE").trim());
                    AddLog("签发机关:" + new String(param1.arrTwoIdSignedDepartment, 0, 30, "UTF-16LE").trim());
                    AddLog("有效期起始日期:" + new String(param1.arrTwoIdValidityPeriodBegin, 0, 16, "UTF-16LE").trim());
                    AddLog("有效期截止日期:" + new String(param1.arrTwoIdValidityPeriodEnd, 0, 16, "UTF-16LE").trim());
                }

            } catch (UnsupportedEncodingException e) {
                // UTF-16LE is a charset that every Java platform must support, so this catch
                // exists only to satisfy the checked exception.
                e.printStackTrace();
            }

        } else {
            AddLog("GetTwoIdInfoByMcuServer执行失败");
        }
    }

    /**
     * Reads a contact social security card through the 7816 slot: checks that a card is inserted,
     * cycles SAM power, resets and logs the reset bytes, then fetches and logs the card fields.
     */
    private void testSocialSecurityCard(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        int nTemp = 0;
        String strTemp="";

        Boolean bResult = false;

        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {

            return;
        }
        CytaNoSocialSecurityCardParam param1 = new CytaNoSocialSecurityCardParam();
        CytaNoAppConfig param2 = new CytaNoAppConfig();
        TwoIdInfoParam param3 = new TwoIdInfoParam();
        CytaNoParam param4 = new CytaNoParam();

        // Only the low byte of the status is compared. 1 means a card is present; any other value
        // logs that no card is inserted.
        nTemp = (int) pCytaNoDriverLocal.Get7816CardInsertStatus(nDeviceHandleLocal) & 0xFF;

        if (1 == nTemp) {
// 有卡

            AddLog("card insert ");

            // SetSamVSel0, SetSamVSel1 and the off-then-on power cycle run in this order before
            // ResetSam. Their arguments are passed as given, and any false return stops the
            // routine.
            bResult = pCytaNoDriverLocal.SetSamVSel0(nDeviceHandleLocal, (byte) 0, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamVSel0 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamVSel1(nDeviceHandleLocal, (byte) 0, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamVSel1 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }
            AddLog("设置5V");

            if (pCytaNoDriverLocal.ResetSam(nDeviceHandleLocal, param4) == false) {
                AddLog("Call ResetSam Error");
                return;
            }

            // A reset that returns true but leaves an empty result buffer is still treated as a
            // failure.
            if (param4.unCosReultBufferLength == 0) {
                AddLog("unCosReultBufferLength Error");
                return;
            }

            AddLog("Call ResetSam Ok");
            AddLog("Reset result：" + CytaNoDriver.toHexString(param4.arrCosResultBuffer, 0, param4.unCosReultBufferLength));

            bResult = pCytaNoDriverLocal.GetSocialSecurityInfoBy7816(nDeviceHandleLocal, param1);
            if (bResult == false) {
                AddLog("Call GetSocialSecurityInfoBy7816 Error");
                return;
            }
            AddLog("卡号:" + param1.strCardNo);

            // Name and nation arrive as GBK bytes and are decoded with that charset; the other
            // fields already come as strings.
            strTemp = new String(param1.arrName, Charset.forName("gbk"));
            AddLog("姓名:" + strTemp);

            AddLog("身份证号:" + param1.strSSCNo);

            // "1" logs male and anything else logs female. A null strSex would throw
            // NullPointerException here.
            if (param1.strSex.equals("1"))
                AddLog("性别:男");
            else
                AddLog("性别：女");


            strTemp = new String(param1.arrNation, Charset.forName("gbk"));
            AddLog("民族:" + strTemp);

            AddLog("银行卡号:" + param1.strBankNo);
            AddLog("签发日期:" + param1.strSignedDate);
            AddLog("到期日期:" + param1.strValidityEndDate);
        } else {
// 无卡
            AddLog("card not insert ");
            return;
        }
    }

    /**
     * Contactless CPU card check: sets card type 'A', resets the card and logs its reset bytes,
     * then sends one five-byte command and logs the reply. A failed reset or command returns
     * without logging.
     */
    private void testCpuCard(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {

            return;
        }

        CytaNoParam param1 = new CytaNoParam();
        Boolean bResult = false;

        //设置卡类型
        bResult = pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'A');
        if (bResult == false) {
            AddLog("Call SetCardType Error");
            return;
        }

        //复位卡片
        if (pCytaNoDriverLocal.ResetCpuCard(nDeviceHandleLocal, param1) == false) {

            return;
        }

        AddLog("Reset Result:" + CytaNoDriver.toHexString(param1.arrBuffer, 0, param1.nBufferSize));

        //取随机数
        param1.arrCosSendBuffer[0] = (byte) 0x00;
        param1.arrCosSendBuffer[1] = (byte) 0x84;
        param1.arrCosSendBuffer[2] = (byte) 0x00;
        param1.arrCosSendBuffer[3] = (byte) 0x00;
        param1.arrCosSendBuffer[4] = (byte) 0x08;
        // The length must match the five bytes filled above. The reply is logged from
        // arrCosResultBuffer up to unCosReultBufferLength.
        param1.unCosSendBufferLength = 5;
        bResult = pCytaNoDriverLocal.SendCOSCommand(nDeviceHandleLocal, param1);
        if (bResult == false) {
            return;
        }
        AddLog("APDU Result:" + CytaNoDriver.toHexString(param1.arrCosResultBuffer, 0, param1.unCosReultBufferLength));
    }

    /**
     * Memory card routine over the contact slot with card type 1: power up, dump main memory,
     * verify the password, read the password back, write 32 bytes, read them back, and power off.
     * It has no null or -1 guard, so callers must pass an open handle.
     */
    private void test4442(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal){
        byte[] pbtBlockData = new byte[256];
        byte[] pbtBlockWriteData = new byte[32];
        // 256 - 32 - 4 = 220 bytes, and the later dump prints exactly that many.
        byte[] pbtBlockReadData = new byte[256-32-4];
        byte[] pbtPassword = new byte[4];
        Boolean bResult = false;

        CytaNoParam param3 = new CytaNoParam();
        CytaNoSinopecCardParam param7 = new CytaNoSinopecCardParam();

        bResult = pCytaNoDriverLocal.Beep(nDeviceHandleLocal, 10);
        if (bResult == false) {
            AddLog("Call Beep Error");
            return;
        }

        //samv槽号设置
        bResult = pCytaNoDriverLocal.SetSamSlotIndex(nDeviceHandleLocal, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamSlotIndex Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamVSel0(nDeviceHandleLocal, (byte)0, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamVSel0 Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamVSel1(nDeviceHandleLocal, (byte) 0, (byte) 1);
        if (bResult == false) {
            AddLog("Call SetSamVSel1 Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamPowerOnOff Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 1);
        if (bResult == false) {
            AddLog("Call SetSamPowerOnOff Error");
            return;
        }

        bResult = pCytaNoDriverLocal.Set7816CardType(nDeviceHandleLocal, (byte) 0, 1);
        if (bResult == false) {
            AddLog("Call Set7816CardType Error");
            return;
        }

        // Reads with offset argument 0 into the 256-byte buffer and logs all 256 bytes.
        bResult = pCytaNoDriverLocal.Sle4442ReadMainMem(nDeviceHandleLocal, pbtBlockData, 0);
        if (bResult == false) {
            AddLog("Call Sle4442ReadMainMem Error");
            return;
        }
        AddLog("Result:" + CytaNoDriver.toHexString(pbtBlockData, 0, 256));

        // 校验密码
        pbtPassword[0] = (byte)0xFF;
        pbtPassword[1] = (byte)0xFF;
        pbtPassword[2] = (byte)0xFF;
        // Only the first three password bytes are set to 0xFF; the fourth stays 0 from allocation.
        bResult = pCytaNoDriverLocal.Sle4442VerifyPassword(nDeviceHandleLocal, pbtPassword);
        if (bResult == false) {
            AddLog("Call Sle4442VerifyPassword Error");
            return;
        }
        AddLog("Call Sle4442VerifyPassword OK");

        // 读取密码
        pbtPassword[0] = 0;
        pbtPassword[1] = 0;
        pbtPassword[2] = 0;
        pbtPassword[3] = 0;
        // The password buffer is zeroed first, so the four logged bytes show only what the read
        // returned.
        bResult = pCytaNoDriverLocal.Sle4442ReadPassword(nDeviceHandleLocal, pbtPassword);
        if(bResult == false)
        {
            AddLog("Call Sle4442ReadPassword Error");
            return;
        }
        AddLog("ReadPassword Result:" + CytaNoDriver.toHexString(pbtPassword, 0, 4));

        // Write pattern 0x00 to 0x1F, one byte per index, so the read-back shows which bytes were
        // stored.
        for (int nIndex = 0; nIndex < 32; nIndex++) {
            pbtBlockWriteData[nIndex] = (byte) nIndex;
        }

        // 写一段值
        bResult = pCytaNoDriverLocal.Sle4442WriteMainMem(nDeviceHandleLocal, pbtBlockWriteData, 32);
        if(bResult == false)
        {
            AddLog("Call Sle4442WriteMainMem Error");
            return;
        }
        AddLog("Call Sle4442WriteMainMem OK");

        for (int nIndex = 0; nIndex < pbtBlockReadData.length; nIndex++) {
            pbtBlockReadData[nIndex] = (byte) 0;
        }
        // 读取一段值
        bResult = pCytaNoDriverLocal.Sle4442ReadMainMem(nDeviceHandleLocal, pbtBlockReadData, 32);
        if (bResult == false) {
            AddLog("Call Sle4442ReadMainMem Error");
            return;
        }
        AddLog("Call Sle4442ReadMainMem OK");
        AddLog("Sle4442ReadMainMem Result:" + CytaNoDriver.toHexString(pbtBlockReadData, 0, 256 - 32 - 4));

        // This power-off runs only when every step above succeeded; earlier returns skip it.
        bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamPowerOnOff Error");
            return;
        }
    }

    /**
     * Same shape as test4442 but with card type 3: reset and log four bytes, dump 128 bytes,
     * verify, read the password bytes, write 64 bytes and read them back. Sle4428ReadData reports
     * failure as 0.
     */
    private void test4428(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal){
        byte[] pbtBlockData = new byte[128];
        byte[] pbtBlockWriteData = new byte[64];
        byte[] pbtBlockReadData = new byte[64];
        byte[] pbtPassword = new byte[3];
        Boolean bResult = false;

        CytaNoParam param3 = new CytaNoParam();
        CytaNoSinopecCardParam param7 = new CytaNoSinopecCardParam();

        bResult = pCytaNoDriverLocal.Beep(nDeviceHandleLocal, 10);
        if (bResult == false) {
            AddLog("Call Beep Error");
            return;
        }

        //samv槽号设置
        bResult = pCytaNoDriverLocal.SetSamSlotIndex(nDeviceHandleLocal, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamSlotIndex Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamVSel0(nDeviceHandleLocal, (byte)0, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamVSel0 Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamVSel1(nDeviceHandleLocal, (byte) 0, (byte) 1);
        if (bResult == false) {
            AddLog("Call SetSamVSel1 Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamPowerOnOff Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 1);
        if (bResult == false) {
            AddLog("Call SetSamPowerOnOff Error");
            return;
        }

        bResult = pCytaNoDriverLocal.Set7816CardType(nDeviceHandleLocal, (byte) 0, 3);
        if (bResult == false) {
            AddLog("Call Set7816CardType Error");
            return;
        }

        bResult = pCytaNoDriverLocal.Sle4428ResetCard(nDeviceHandleLocal, pbtBlockData);
        if(bResult==false){
            AddLog("Call Sle4428ResetCard Error");
            return;
        }
        AddLog("Reset Result:" + CytaNoDriver.toHexString(pbtBlockData, 0, 4));

        long nTemp = pCytaNoDriverLocal.Sle4428ReadData(nDeviceHandleLocal, pbtBlockData, 0);
        if (nTemp == 0) {
            AddLog("Call Sle4428ReadData Error");
            return;
        }
        AddLog("Result:" + CytaNoDriver.toHexString(pbtBlockData, 0, 128));

        // 校验密码
        pbtPassword[0] = (byte)0xFF;
        pbtPassword[1] = (byte)0xFF;
        // Two 0xFF bytes are set, and the third stays 0 from allocation.
        bResult = pCytaNoDriverLocal.Sle4428VerifyPassword(nDeviceHandleLocal, pbtPassword);
        if (bResult == false) {
            AddLog("Call Sle4428VerifyPassword Error");
            return;
        }
        AddLog("Call Sle4428VerifyPassword OK");

        // 读取密码
        pbtPassword[0] = 0x00;
        pbtPassword[1] = 0x00;
        pbtPassword[2] = 0x00;
        // Offset 1021 is passed as given. The three bytes read into pbtPassword are logged.
        nTemp = pCytaNoDriverLocal.Sle4428ReadData(nDeviceHandleLocal, pbtPassword, 1021);
        if(nTemp == 0)
        {
            AddLog("Call Sle4428ReadData Error");
            return;
        }
        AddLog("ReadPassword Result:" + CytaNoDriver.toHexString(pbtPassword, 0, 3));

        for (int nIndex = 0; nIndex < 64; nIndex++) {
            pbtBlockWriteData[nIndex] = (byte) nIndex;
        }

        // 写一段值
        bResult = pCytaNoDriverLocal.Sle4428WriteData(nDeviceHandleLocal, pbtBlockWriteData, 64);
        if(bResult == false)
        {
            AddLog("Call Sle4428WriteData Error");
            return;
        }
        AddLog("Call Sle4428WriteData OK");

        for (int nIndex = 0; nIndex < pbtBlockReadData.length; nIndex++) {
            pbtBlockReadData[nIndex] = (byte) 0;
        }
        // 读取一段值
        nTemp = pCytaNoDriverLocal.Sle4428ReadData(nDeviceHandleLocal, pbtBlockReadData, 64);
        if (nTemp == 0) {
            AddLog("Call Sle4428ReadData Error");
            return;
        }
        AddLog("Call Sle4428ReadData OK");
        AddLog("Sle4428ReadData Result:" + CytaNoDriver.toHexString(pbtBlockReadData, 0, 64));

        bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamPowerOnOff Error");
            return;
        }
    }

    /**
     * Memory card routine with card type 2: read 32 bytes, write the pattern 0 to 31, zero the
     * buffer, then read again so the log shows both reads. 128 and 0 are passed to every read and
     * write as given.
     */
    private void test24Cxx(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal){
        byte[] pbtBlockWriteData = new byte[32];
        byte[] pbtBlockReadData = new byte[32];
        Boolean bResult = false;

        CytaNoParam param3 = new CytaNoParam();
        CytaNoSinopecCardParam param7 = new CytaNoSinopecCardParam();

        bResult = pCytaNoDriverLocal.Beep(nDeviceHandleLocal, 10);
        if (bResult == false) {
            AddLog("Call Beep Error");
            return;
        }

        //samv槽号设置
        bResult = pCytaNoDriverLocal.SetSamSlotIndex(nDeviceHandleLocal, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamSlotIndex Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamVSel0(nDeviceHandleLocal, (byte)0, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamVSel0 Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamVSel1(nDeviceHandleLocal, (byte) 0, (byte) 1);
        if (bResult == false) {
            AddLog("Call SetSamVSel1 Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamPowerOnOff Error");
            return;
        }

        bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 1);
        if (bResult == false) {
            AddLog("Call SetSamPowerOnOff Error");
            return;
        }

        bResult = pCytaNoDriverLocal.Set7816CardType(nDeviceHandleLocal, (byte) 0, 2);
        if (bResult == false) {
            AddLog("Call Set7816CardType Error");
            return;
        }

        // 读取值
        bResult = pCytaNoDriverLocal.AT24CxxReadData(nDeviceHandleLocal, 128, pbtBlockReadData, 0);
        if (bResult == false) {
            AddLog("Call AT24CxxReadData Error");
            return;
        }
        AddLog("AT24CxxReadData Result:" + CytaNoDriver.toHexString(pbtBlockReadData, 0, 32));

        for (int nIndex = 0; nIndex < 32; nIndex++) {
            pbtBlockWriteData[nIndex] = (byte) nIndex;
        }

        // 写一段值
        bResult = pCytaNoDriverLocal.AT24CxxWriteData(nDeviceHandleLocal, 128, pbtBlockWriteData, 0);
        if(bResult == false)
        {
            AddLog("Call AT24CxxWriteData Error");
            return;
        }
        AddLog("Call AT24CxxWriteData OK");

        for (int nIndex = 0; nIndex < 32; nIndex++) {
            pbtBlockReadData[nIndex] = (byte) 0;
        }
        // 读取一段值
        bResult = pCytaNoDriverLocal.AT24CxxReadData(nDeviceHandleLocal, 128, pbtBlockReadData, 0);
        if (bResult == false) {
            AddLog("Call AT24CxxReadData Error");
            return;
        }
        AddLog("Call AT24CxxReadData OK");
        AddLog("AT24CxxReadData Result:" + CytaNoDriver.toHexString(pbtBlockReadData, 0, 32));

        bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
        if (bResult == false) {
            AddLog("Call SetSamPowerOnOff Error");
            return;
        }
    }

    /**
     * Contact CPU card check: power-cycles the slot, resets and logs the answer, sends the
     * five-byte command below through SendSamAPDU, logs the reply, and powers off.
     */
    private void test7816CpuCard(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        int nTemp = 0;

        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {

            return;
        }

        CytaNoParam param1 = new CytaNoParam();
        CytaNoSinopecCardParam param2 = new CytaNoSinopecCardParam();
        Boolean bResult = false;

        // These five command bytes are copied into arrCosSendBuffer later. The two card-info
        // routines further down use the same bytes.
        byte[] pbtCommand = new byte[5];
        pbtCommand[0] = (byte)0x00;
        pbtCommand[1] = (byte)0x84;
        pbtCommand[2] = (byte)0x00;
        pbtCommand[3] = (byte)0x00;
        pbtCommand[4] = (byte)0x04;

        nTemp = (int) pCytaNoDriverLocal.Get7816CardInsertStatus(nDeviceHandleLocal) & 0xFF;

        if (1 == nTemp) {
// 有卡

            AddLog("card insert ");

            bResult = pCytaNoDriverLocal.SetSamVSel0(nDeviceHandleLocal, (byte) 0, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamVSel0 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamVSel1(nDeviceHandleLocal, (byte) 0, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamVSel1 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }

            if (pCytaNoDriverLocal.ResetSam(nDeviceHandleLocal, param1) == false) {
                AddLog("Call ResetSam Error");
                return;
            }

            if (param1.unCosReultBufferLength == 0) {
                AddLog("unCosReultBufferLength Error");
                return;
            }

            AddLog("Call ResetSam Ok");
            AddLog("Reset result：" + CytaNoDriver.toHexString(param1.arrCosResultBuffer, 0, param1.unCosReultBufferLength));

            // Copies exactly the five command bytes and sets the send length to match.
            System.arraycopy(pbtCommand, 0, param1.arrCosSendBuffer, 0, 5);
            param1.unCosSendBufferLength = 5;
            if (pCytaNoDriverLocal.SendSamAPDU(nDeviceHandleLocal, param1) == false) {
                AddLog("Call SendCOSCommand Error");
                return;
            }
            AddLog("Random result：" + CytaNoDriver.toHexString(param1.arrCosResultBuffer, 0, param1.unCosReultBufferLength));

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }
        } else {
// 无卡
            AddLog("card not insert ");
            return;
        }
    }

    /*
    测试银行卡卡号
     */
    private void testBankNoCard(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        // Reads the bank card number over the contactless interface: sets card type 'A', resets
        // the card and logs the reset bytes, then logs the result of GetBankCardNo.
        CytaNoParam param2 = new CytaNoParam();

        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {

            return;
        }

        if (pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'A') == false) {
            AddLog("Call SetCardType Error");
            return;
        }

        //复位卡片
        if (pCytaNoDriverLocal.ResetCpuCard(nDeviceHandleLocal, param2) == false) {

            return;
        }

        AddLog("Reset Result:" + CytaNoDriver.toHexString(param2.arrBuffer, 0, param2.nBufferSize));

        String strBankNo = "";
        strBankNo = pCytaNoDriverLocal.GetBankCardNo(nDeviceHandleLocal);
        AddLog("银行卡号:" + strBankNo);
    }

    /*
    测试银行卡卡号
     */
    private void test7816BankNoCard(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        // Contact-slot version of testBankNoCard: power-cycles the slot, resets the SAM, then logs
        // the result of GetBankCardNoBy7816.
        CytaNoParam param2 = new CytaNoParam();

        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {
            return;
        }

        int nTemp = (int) pCytaNoDriverLocal.Get7816CardInsertStatus(nDeviceHandleLocal) & 0xFF;

        if (1 == nTemp) {
// 有卡

            AddLog("card insert ");

            Boolean bResult = pCytaNoDriverLocal.SetSamVSel0(nDeviceHandleLocal, (byte) 0, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamVSel0 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamVSel1(nDeviceHandleLocal, (byte) 0, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamVSel1 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }

            if (pCytaNoDriverLocal.ResetSam(nDeviceHandleLocal, param2) == false) {
                AddLog("Call ResetSam Error");
                return;
            }

            if (param2.unCosReultBufferLength == 0) {
                AddLog("unCosReultBufferLength Error");
                return;
            }
            AddLog("Call ResetSam Ok");
            AddLog("Reset result：" + CytaNoDriver.toHexString(param2.arrCosResultBuffer, 0, param2.unCosReultBufferLength));

            String strBankNo = "";
            strBankNo = pCytaNoDriverLocal.GetBankCardNoBy7816(nDeviceHandleLocal);
            AddLog("银行卡号:" + strBankNo);
        } else {
// 无卡
            AddLog("card not insert ");
            return;
        }
    }

    /*
    测试中石化卡
     */
    private void testSinopecCard(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        // Contact card routine: power-cycles the slot, resets it, sends the five-byte command,
        // then fetches card info with the "CARDNO" selector. It logs the number, dates, balance
        // and up to 16 records before powering off.
        int nTemp = 0;

        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {

            return;
        }

        CytaNoParam param1 = new CytaNoParam();
        CytaNoSinopecCardParam param2 = new CytaNoSinopecCardParam();
        Boolean bResult = false;

        String strTemp="";
        byte[] pbtCommand = new byte[5];
        pbtCommand[0] = (byte)0x00;
        pbtCommand[1] = (byte)0x84;
        pbtCommand[2] = (byte)0x00;
        pbtCommand[3] = (byte)0x00;
        pbtCommand[4] = (byte)0x04;

        nTemp = (int) pCytaNoDriverLocal.Get7816CardInsertStatus(nDeviceHandleLocal) & 0xFF;

        if (1 == nTemp) {
// 有卡

            AddLog("card insert ");

            bResult = pCytaNoDriverLocal.SetSamVSel0(nDeviceHandleLocal, (byte) 0, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamVSel0 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamVSel1(nDeviceHandleLocal, (byte) 0, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamVSel1 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }

            if (pCytaNoDriverLocal.ResetSam(nDeviceHandleLocal, param1) == false) {
                AddLog("Call ResetSam Error");
                return;
            }

            if (param1.unCosReultBufferLength == 0) {
                AddLog("unCosReultBufferLength Error");
                return;
            }

            AddLog("Call ResetSam Ok");
            AddLog("Reset result：" + CytaNoDriver.toHexString(param1.arrCosResultBuffer, 0, param1.unCosReultBufferLength));

            System.arraycopy(pbtCommand, 0, param1.arrCosSendBuffer, 0, 5);
            param1.unCosSendBufferLength = 5;
            if (pCytaNoDriverLocal.SendSamAPDU(nDeviceHandleLocal, param1) == false) {
                AddLog("Call SendCOSCommand Error");
                return;
            }
            AddLog("Random result：" + CytaNoDriver.toHexString(param1.arrCosResultBuffer, 0, param1.unCosReultBufferLength));

            bResult = pCytaNoDriverLocal.GetSinopecCardInfo(nDeviceHandleLocal, param2, "CARDNO");
            if (bResult == false) {
                AddLog("Call GetSinopecCardInfo Error");
                return;
            }
            AddLog("Call GetSinopecCardInfo OK");

            // The 11 card-number bytes are rendered as hex, and the first three characters of that
            // text are dropped before logging.
            strTemp = CytaNoDriver.toHexString(param2.arrCardNo, 0, 11);
            AddLog("卡号" + strTemp.substring(3, strTemp.length()));
            strTemp = CytaNoDriver.toHexString(param2.arrSignedDate, 0, 4);
            AddLog("签发日期" + strTemp);
            strTemp = CytaNoDriver.toHexString(param2.arrValidityEndDate, 0, 4);
            AddLog("到期日期" + strTemp);
            nTemp = param2.nCardBalance;
            // The balance is in hundredths, so 12345 is logged as 123.45.
            AddLog("卡片余额" + (nTemp / 100.0));


            // At most 16 records are read, and the first record whose amount is 0 ends the list.
            for(int nIndex = 0; nIndex < 16; nIndex++)
            {
                // Builds an unsigned big-endian amount from four bytes; (x + 256) % 256 turns a
                // signed byte into 0..255. Example: for 00 00 01 F4, 0xF4 is -12 as a byte, which
                // becomes 244, and 1 × 256 + 244 = 500, logged as 5.0.
                nTemp = ((param2.arrSinopecRecord[nIndex].arrTradeAmount[0]+256)%256 << 24)
                        + ((param2.arrSinopecRecord[nIndex].arrTradeAmount[1]+256)%256 << 16)
                        + ((param2.arrSinopecRecord[nIndex].arrTradeAmount[2]+256)%256 << 8)
                        + ((param2.arrSinopecRecord[nIndex].arrTradeAmount[3]+256)%256);
                if (nTemp == 0) {
                    break;
                }
                double dAmount = nTemp / 100.0;
                strTemp = Integer.toHexString(param2.arrSinopecRecord[nIndex].ucTradeType);
                // A sign-extended type such as "ffffff9c" is cut to its last two characters, "9c";
                // shorter hex text is kept as is.
                if (strTemp.length() > 2) {
                    strTemp = strTemp.substring(strTemp.length() - 2);
                }
                strTemp = "类型" + strTemp;
                strTemp += "日期" + (CytaNoDriver.toHexString(param2.arrSinopecRecord[nIndex].arrTradeDate, 0, 4));
                strTemp += "时间" + (CytaNoDriver.toHexString(param2.arrSinopecRecord[nIndex].arrTradeTime, 0, 3));
                strTemp += "交易金额" + dAmount;
                strTemp += "终端号" + (CytaNoDriver.toHexString(param2.arrSinopecRecord[nIndex].arrTradeTerminalNo, 0, 6));

                AddLog("交易记录" + nIndex + strTemp);
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }
        } else {
// 无卡
            AddLog("card not insert ");
            return;
        }
    }

    /*
    测试中石油卡
     */
    private void testPetroChinaCard(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        // Same flow as testSinopecCard, but it calls GetPetroChinaCardInfo and logs all eight
        // card-number bytes without trimming. Records and balance are decoded the same way.
        int nTemp = 0;

        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {

            return;
        }

        CytaNoParam param1 = new CytaNoParam();
        CytaNoSinopecCardParam param2 = new CytaNoSinopecCardParam();
        Boolean bResult = false;

        String strTemp="";
        byte[] pbtCommand = new byte[5];
        pbtCommand[0] = (byte)0x00;
        pbtCommand[1] = (byte)0x84;
        pbtCommand[2] = (byte)0x00;
        pbtCommand[3] = (byte)0x00;
        pbtCommand[4] = (byte)0x04;

        nTemp = (int) pCytaNoDriverLocal.Get7816CardInsertStatus(nDeviceHandleLocal) & 0xFF;

        if (1 == nTemp) {
// 有卡

            AddLog("card insert ");

            bResult = pCytaNoDriverLocal.SetSamVSel0(nDeviceHandleLocal, (byte) 0, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamVSel0 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamVSel1(nDeviceHandleLocal, (byte) 0, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamVSel1 Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 1);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }

            if (pCytaNoDriverLocal.ResetSam(nDeviceHandleLocal, param1) == false) {
                AddLog("Call ResetSam Error");
                return;
            }

            if (param1.unCosReultBufferLength == 0) {
                AddLog("unCosReultBufferLength Error");
                return;
            }

            AddLog("Call ResetSam Ok");
            AddLog("Reset result：" + CytaNoDriver.toHexString(param1.arrCosResultBuffer, 0, param1.unCosReultBufferLength));

            System.arraycopy(pbtCommand, 0, param1.arrCosSendBuffer, 0, 5);
            param1.unCosSendBufferLength = 5;
            if (pCytaNoDriverLocal.SendSamAPDU(nDeviceHandleLocal, param1) == false) {
                AddLog("Call SendCOSCommand Error");
                return;
            }
            AddLog("Random result：" + CytaNoDriver.toHexString(param1.arrCosResultBuffer, 0, param1.unCosReultBufferLength));

            bResult = pCytaNoDriverLocal.GetPetroChinaCardInfo(nDeviceHandleLocal, param2, "CARDNO");
            if (bResult == false) {
                AddLog("Call GetSinopecCardInfo Error");
                return;
            }
            AddLog("Call GetSinopecCardInfo OK");

            strTemp = CytaNoDriver.toHexString(param2.arrCardNo, 0, 8);
            AddLog("卡号" + strTemp);
            strTemp = CytaNoDriver.toHexString(param2.arrSignedDate, 0, 4);
            AddLog("签发日期" + strTemp);
            strTemp = CytaNoDriver.toHexString(param2.arrValidityEndDate, 0, 4);
            AddLog("到期日期" + strTemp);
            nTemp = param2.nCardBalance;
            AddLog("卡片余额" + (nTemp / 100.0));

            for(int nIndex = 0; nIndex < 16; nIndex++)
            {
                nTemp = ((param2.arrSinopecRecord[nIndex].arrTradeAmount[0]+256)%256 << 24)
                        + ((param2.arrSinopecRecord[nIndex].arrTradeAmount[1]+256)%256 << 16)
                        + ((param2.arrSinopecRecord[nIndex].arrTradeAmount[2]+256)%256 << 8)
                        + ((param2.arrSinopecRecord[nIndex].arrTradeAmount[3]+256)%256);
                if (nTemp == 0) {
                    break;
                }
                double dAmount = nTemp / 100.0;
                strTemp = Integer.toHexString(param2.arrSinopecRecord[nIndex].ucTradeType);
                if (strTemp.length() > 2) {
                    strTemp = strTemp.substring(strTemp.length() - 2);
                }
                strTemp = "类型" + strTemp;
                strTemp += "日期" + (CytaNoDriver.toHexString(param2.arrSinopecRecord[nIndex].arrTradeDate, 0, 4));
                strTemp += "时间" + (CytaNoDriver.toHexString(param2.arrSinopecRecord[nIndex].arrTradeTime, 0, 3));
                strTemp += "交易金额" + dAmount;
                strTemp += "终端号" + (CytaNoDriver.toHexString(param2.arrSinopecRecord[nIndex].arrTradeTerminalNo, 0, 6));

                AddLog("交易记录" + nIndex + strTemp);
            }

            bResult = pCytaNoDriverLocal.SetSamPowerOnOff(nDeviceHandleLocal, (byte) 0);
            if (bResult == false) {
                AddLog("Call SetSamPowerOnOff Error");
                return;
            }
        } else {
// 无卡
            AddLog("card not insert ");
            return;
        }
    }

    /**
     * Exercises the driver's 3DES and MAC helpers on fixed hex strings. None of these calls takes
     * the handle, which is only checked at the top.
     */
    private void test3DesMac(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {

            return;
        }

        String strDataBlock = "01FF00FF0000000022222222222222222222222222222222";
        String strKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        String strResult = "";
        boolean bEncrypt = true;
        // The first call passes true; the second feeds that output back with false and the same
        // key, so both directions are logged.
        strResult = pCytaNoDriverLocal.Calc3Des(strDataBlock, strKey, bEncrypt);
        AddLog("3Des解密结果:" + strResult);

        bEncrypt = false;
        strResult = pCytaNoDriverLocal.Calc3Des(strResult, strKey, bEncrypt);
        AddLog("3Des加密结果:" + strResult);

        String strCardNo = "0B2868D400000000";
        String strCardAPDU = "00D401001CD09534E170707F5C94A33C50392D45E394A33C50392D45E3";

        // CalcMac takes the card-number string, the command hex and a 32-digit key, and its result
        // is only logged.
        strResult = pCytaNoDriverLocal.CalcMac(strCardNo, strCardAPDU, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        AddLog("MAC结果:" + strResult);
    }


    /**
     * Fetches CTID data and logs the CTID and SEID bytes in hex, each cut to the length the driver
     * reports.
     */
    private void testCtid(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal){
        CtidInfoParam param1 = new CtidInfoParam();

        if (pCytaNoDriverLocal == null) {

            return;
        }

        if (-1 == nDeviceHandleLocal) {

            return;
        }

        // 获取CTID
        if (pCytaNoDriverLocal.GetCtidInfo(nDeviceHandleLocal, param1) == false) {
            AddLog("获取CTID失败");
        } else {
            AddLog("CTID:" + CytaNoDriver.toHexString(param1.arrCtid, 0, param1.unCtidLength));
            AddLog("SEID:" + CytaNoDriver.toHexString(param1.arrSeid, 0, param1.unSeidLength));
        }
    }

    /**
     * Selects the first adapter item whose toString equals value. With no match the selection is
     * left unchanged, and a null value throws NullPointerException.
     */
    public static void setSpinnerItemSelectedByValue(Spinner spinner,String value){
        SpinnerAdapter apsAdapter= spinner.getAdapter(); //得到SpinnerAdapter对象
        int k= apsAdapter.getCount();
        for(int i=0;i<k;i++){
            if(value.equals(apsAdapter.getItem(i).toString())){
                // The second argument, true, asks Spinner to animate the change. break keeps the
                // first match when several items are equal.
                spinner.setSelection(i,true);// 默认选中项
                break;
            }
        }
    }

    /**
     * Read path for readM1: authenticates with six 0xFF key bytes and the 0x60 and 0x4 arguments,
     * reads block argument 0x10, and returns bytes 8 to 15 as 16 upper-case hex digits. The card
     * is not halted afterwards.
     */
    private String testM1Card_1(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal) {
        CytaNoParam param1 = new CytaNoParam();
        if(pCytaNoDriverLocal == null)
        {
            return "null";
        }
        if(-1 == nDeviceHandleLocal)
        {
            return "nHandle";
        }
        if (pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'A') == false) {
            AddLog("Call SetCardType Error2");
            return "Call SetCardType Error2";
        }

        if (pCytaNoDriverLocal.GetCardNo(nDeviceHandleLocal, 0x26, param1) == false) {
            AddLog("Call GetCardNo Error5");
            return "Call GetCardNo Error5";
        } else {
            long lCardNoLittle = bytes2long(param1.arrCardNo);

            byte arrBigEndian[] = new byte[8];
            arrBigEndian[0] = param1.arrCardNo[3];
            arrBigEndian[1] = param1.arrCardNo[2];
            arrBigEndian[2] = param1.arrCardNo[1];
            arrBigEndian[3] = param1.arrCardNo[0];

            lCardNoLittle = bytes2long(arrBigEndian);
            //密码
            param1.arrKeys[0] = (byte)0xff;
            param1.arrKeys[1] = (byte)0xff;
            param1.arrKeys[2] = (byte)0xff;
            param1.arrKeys[3] = (byte)0xff;
            param1.arrKeys[4] = (byte)0xff;
            param1.arrKeys[5] = (byte)0xff;
            param1.nKeysSize = 6;
            //加载密钥
            if (pCytaNoDriverLocal.LoadKey(nDeviceHandleLocal, 0x60, 0x4, param1) == false) {

                AddLog("Call LoadKey Error");
                return "Call LoadKey Error";
            } else {
                //验证密钥A
                if (pCytaNoDriverLocal.Authentication(nDeviceHandleLocal, 0x60, 0x4, param1) == false) {

                    AddLog("Call Authentication(A) Error");
                    return "Call Authentication(A) Error";
                } else {
                    //读取数据
                    if (pCytaNoDriverLocal.Read(nDeviceHandleLocal, 0x10, param1) == false) {

                        AddLog("Call Read Error");
                        return "Call Read Error";
                    }

                    // After writeM1Card_1 has written its pattern to this block, this returns
                    // "08090A0B0C0D0E0F".
                    return leftString(Integer.toHexString(param1.arrBuffer[8]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[9]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[10]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[11]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[12]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[13]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[14]),2).toUpperCase()
                            + leftString(Integer.toHexString(param1.arrBuffer[15]),2).toUpperCase();
                }
            }
        }
    }

    /**
     * Write path for writeM1: the same select and authentication as testM1Card_1, but with an
     * optional caller key. It reads the block, writes 0x20 followed by 0x01 to 0x0f into it, and
     * halts the card. It returns "Call Halt Ok" or the name of the failed step, and logs nothing.
     */
    private String writeM1Card_1(CytaNoDriver pCytaNoDriverLocal, long nDeviceHandleLocal, String Key) {
        CytaNoParam param1 = new CytaNoParam();
        if(pCytaNoDriverLocal == null)
        {
            return "null";
        }
        if(-1 == nDeviceHandleLocal)
        {
            return "nHandle";
        }
        if (pCytaNoDriverLocal.SetCardType(nDeviceHandleLocal, 'A') == false) {
            AddLog("Call SetCardType Error");
            return "Call SetCardType Error";
        }

        if (pCytaNoDriverLocal.GetCardNo(nDeviceHandleLocal, 0x26, param1) == false) {
              return "卡号获取失败";
        } else {
            long lCardNoLittle = bytes2long(param1.arrCardNo);

            byte arrBigEndian[] = new byte[8];
            arrBigEndian[0] = param1.arrCardNo[3];
            arrBigEndian[1] = param1.arrCardNo[2];
            arrBigEndian[2] = param1.arrCardNo[1];
            arrBigEndian[3] = param1.arrCardNo[0];

            lCardNoLittle = bytes2long(arrBigEndian);

            //密码
            param1.arrKeys[0] = (byte)0xff;
            param1.arrKeys[1] = (byte)0xff;
            param1.arrKeys[2] = (byte)0xff;
            param1.arrKeys[3] = (byte)0xff;
            param1.arrKeys[4] = (byte)0xff;
            param1.arrKeys[5] = (byte)0xff;
            param1.nKeysSize = 6;
            // A key from options, 12 hex digits, takes the place of the default.
            if (Key != null && !Key.isEmpty()) {
                // Each pair of characters is one key byte, so "112233445566" gives 0x11, 0x22, …,
                // 0x66, and characters after the twelfth are ignored. Fewer than 12 characters
                // throws StringIndexOutOfBoundsException, and a non-hex pair throws
                // NumberFormatException. Neither is caught here, so writeM1 gets an exception
                // instead of a string.
                for (int i = 0; i < 6; i++) {
                    param1.arrKeys[i] = (byte) Integer.parseInt(Key.substring(2 * i, 2 * i + 2), 16);
                }
            }
            //加载密钥
            if (pCytaNoDriverLocal.LoadKey(nDeviceHandleLocal, 0x60, 0x4, param1) == false) {

                return "Call LoadKey Error";
            } else {
                 //验证密钥A
                if (pCytaNoDriverLocal.Authentication(nDeviceHandleLocal, 0x60, 0x4, param1) == false) {

                    return "Call Authentication(A) Error";
                } else {
                    //读取数据
                    if (pCytaNoDriverLocal.Read(nDeviceHandleLocal, 0x10, param1) == false) {

                        return "Call Read Error";
                    }

                    //写数据
                    param1.arrBuffer[ 0] = (byte) 0x20;
                    param1.arrBuffer[ 1] = (byte) 0x01;
                    param1.arrBuffer[ 2] = (byte) 0x02;
                    param1.arrBuffer[ 3] = (byte) 0x03;
                    param1.arrBuffer[ 4] = (byte) 0x04;
                    param1.arrBuffer[ 5] = (byte) 0x05;
                    param1.arrBuffer[ 6] = (byte) 0x06;
                    param1.arrBuffer[ 7] = (byte) 0x07;
                    param1.arrBuffer[ 8] = (byte) 0x08;
                    param1.arrBuffer[ 9] = (byte) 0x09;
                    param1.arrBuffer[10] = (byte) 0x0a;
                    param1.arrBuffer[11] = (byte) 0x0b;
                    param1.arrBuffer[12] = (byte) 0x0c;
                    param1.arrBuffer[13] = (byte) 0x0d;
                    param1.arrBuffer[14] = (byte) 0x0e;
                    param1.arrBuffer[15] = (byte) 0x0f;
                    // This pattern differs from testM1Card's only in byte 0 (0x20 instead of
                    // 0x10).
                    param1.nBufferSize = 16;
                    if (pCytaNoDriverLocal.Write(nDeviceHandleLocal, 0x10, param1) == false) {

                        return "Call Write Error";
                    }


                    if (pCytaNoDriverLocal.Halt(nDeviceHandleLocal) == false) {

                        return "Call Halt Error";
                    }
                  // The page sees exactly this text on success; any other text names the step that
                  // failed.
                  return "Call Halt Ok";
                }
            }
        }
    }

    // 日志输出未启用
    private void AddLog(String s) {
    }

    //以下为了实现AppCompatCallback接口
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    /**
     * Empty AppCompatCallback method; no action mode is tracked.
     */
    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Returning null means this module supplies no action mode of its own.
        return null;
    }

    //定义控件
    private Spinner m_spnTestItem;
    private List<CharSequence> m_lstTestItem= null;
    private ArrayAdapter<CharSequence> m_aptTestItem = null;

    private Spinner m_spnInterfaceType;
    private List<CharSequence> m_lstInterfaceType= null;
    private ArrayAdapter<CharSequence> m_aptInterfaceType = null;

    private Spinner m_spnSerialPorts;
    private List<CharSequence> m_lstSerialPorts= null;
    private ArrayAdapter<CharSequence> m_aptSerialPorts = null;

    private CheckBox m_chkThread;
    /**
     * Created in initNfc from the "localSamv" option and read by testTwoIdCard to choose between
     * the local read and the server read.
     */
    private CheckBox m_chkLocalSamv;

    private Button m_btnTestItem;
    private Button    m_btnClearLog;         // 清除日志

    private RelativeLayout m_lytDispatch;
    private RelativeLayout m_lytLoginParam;
    private RelativeLayout m_lytTcpIpParam;
    private RelativeLayout m_lytRs232Param;

    private ImageView 		m_imgIdPhoto;
    private TextView        m_tvDispatchUrl;
    /**
     * Holders for the dispatch URL, account and password. They are created in initNfc and not
     * added to any layout here, and testTwoIdCard reads their text.
     */
    private EditText        m_edtDispatchUrl;
    private EditText        m_edtAccount;
    private EditText        m_edtPassword;
    private EditText        m_edtDeviceIp;
    private EditText        m_edtLog;                  // 日志

    private Button          m_btnConnectReader;
    private Button          m_btnDisconnectReader;

    /**
     * Created with capacity MAX_LOG_BUFFER by initNfc and initUsb. The capacity is only an initial
     * size and does not limit the length.
     */
    private StringBuilder m_sbLog;
}
