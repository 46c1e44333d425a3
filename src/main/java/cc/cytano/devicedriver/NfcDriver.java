/*
 * Reads contactless cards through the Android NFC adapter and relays length-prefixed APDU commands
 * to them. initDevice must run first. It stores the Activity and INfcCallBack, looks up the
 * adapter, and builds the pending intent, filters and tech lists that connectDevice later passes
 * to foreground dispatch before turning on reader mode. The adapter then calls onTagDiscovered,
 * which connects an NfcB card, sends two fixed frames and hands the card to onFindCard.
 * callBackExtendIdDeviceProcessInterface takes such a card as objUser for each command.
 * m_nCommandIndex is shared: it is zeroed for each new tag and by resetApduIndex, and raised
 * before each APDU.
 */
package cc.cytano.devicedriver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: NfcDriver</p>
 * <p>Description: NFC为华大前缀的专用驱动</p>
 */
public class NfcDriver extends CytaNoDriver implements NfcAdapter.ReaderCallback, ILotusCallBack {
    private NfcAdapter m_NfcAdapter;
    private PendingIntent m_PendingIntent;
    private IntentFilter[] m_Filters;
    private String[][] m_TechLists;
    private int m_nSystemVersion = -1;
    private Activity m_Activity = null;
    private INfcCallBack m_NfcCallBack = null;
    private int m_nCommandIndex = 0;

    public NfcDriver(){
        // Parsed once so that enableReaderMode can skip reader mode on releases below KITKAT.
        m_nSystemVersion = Integer.parseInt(Build.VERSION.SDK);
        // Stores this object, through its ILotusCallBack methods, in the inherited m_lotusCallBack
        // field.
        m_lotusCallBack = this;
    }

    /**
     * After a reset, the next APDU is reported to onApduIndex as 1.
     */
    public void resetApduIndex(){
        m_nCommandIndex = 0;
    }

    /**
     * Does nothing until initDevice has found an adapter, and it relies on the pending intent,
     * filters and tech lists that initDevice built.
     */
    public void connectDevice(Activity objContext) {
        if (m_NfcAdapter != null) {
            m_NfcAdapter.enableForegroundDispatch(objContext,m_PendingIntent,m_Filters,m_TechLists);
            enableReaderMode(objContext);
        }
    }
    /**
     * The other transport methods are inert here: the list getters return null and the non-NFC
     * initDevice overloads return false.
     */
    public void disconnectDevice(Activity objContext, boolean bBluedeviceDisable){}
    public List<UsbDeviceStruct> getUsbDeviceList() {return null;}
    public ArrayList<CharSequence> getSerialPortDeviceList(){return null;}
    public boolean initDevice(Object objContext, int nDeviceIndex, IUsbCallBack callBackInterface){return false;}
    public boolean initDevice(Object objContext, IBleCallBack callBackInterface){return false;}
    public boolean initDevice(Object objContext, IRs232CallBack callBackInterface){return false;}
    public boolean initDevice(Object objContext, ITcpIpCallBack callBackInterface){return false;}
    public void freeActivity() {}
    public boolean unInitDevice(Object objContext) { return false;}

    /**
     * objContext must be an Activity or the cast throws. A missing or disabled adapter only shows
     * a toast and setup still continues. The method returns false on every path.
     */
    public boolean initDevice(Object objContext, INfcCallBack callBackInterface) {
        m_Activity = (Activity) objContext;
        m_NfcCallBack = callBackInterface;
        requestPhoneInfo(m_Activity);
        //nfc初始
        try {
            m_NfcAdapter = NfcAdapter.getDefaultAdapter(m_Activity);
            if(m_NfcAdapter == null){
                Toast.makeText(m_Activity,"Not Found NfcAdapter!",Toast.LENGTH_SHORT).show();
            } else if (!m_NfcAdapter.isEnabled()){
                Toast.makeText(m_Activity,"Please Enabled NfcAdapter",Toast.LENGTH_SHORT).show();
            }
        } catch (NullPointerException ex){
            Toast.makeText(m_Activity,ex.toString(),Toast.LENGTH_SHORT).show();
        }
        //直接能捕获到指定的TAG，并且已经获取到权限状态,进行接收TAG处理，不需要进行提示框
        m_PendingIntent = PendingIntent.getActivity(m_Activity,0,new Intent(m_Activity,objContext.getClass() ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_MUTABLE);
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        tech.addCategory("*/*");
        m_Filters = new IntentFilter[]{tech,};
        // Each inner array is one alternative, so a tag matches if it offers any one of these four
        // technologies.
        m_TechLists = new String[][]{new String[]{MifareClassic.class.getName()},new String[]{NfcB.class.getName()},new String[]{IsoDep.class.getName()},new String[]{NfcA.class.getName()}};

        return false;
    }

    /**
     * Only tags exposing NfcB go further, since NfcB.get returns null otherwise. A failed connect
     * is only printed. onFindCard fires whenever the card ends up connected, even if a transceive
     * below threw, and it passes empty name and address strings.
     */
    public void onTagDiscovered(Tag tag) {
        byte[] byCardSN = new byte[3];
        byCardSN[0] = 0x05;
        byCardSN[1] = 0x00;
        byCardSN[2] = 0x00;
        byte[] enterCard = new byte[9];
        enterCard[0] = 0x1d;
        enterCard[1] = 0x00;
        enterCard[2] = 0x00;
        enterCard[3] = 0x00;
        enterCard[4] = 0x00;
        enterCard[5] = 0x00;
        enterCard[6] = 0x08;
        enterCard[7] = 0x01;
        enterCard[8] = 0x08;
        NfcB objCard = NfcB.get(tag);
        // Each new tag restarts APDU numbering.
        m_nCommandIndex = 0;
        if (objCard != null) {
            try {
                objCard.connect();
                if(objCard.isConnected()) {
                    AddLog("connect");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (objCard.isConnected()) {
                try {
                    // The replies to both fixed frames are logged by length only.
                    byte[] recvData = objCard.transceive(byCardSN);
                    AddLog("length" + recvData.length);
                    recvData = objCard.transceive(enterCard);
                    AddLog("length" + recvData.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (m_NfcCallBack != null) {
                    m_NfcCallBack.onFindCard(objCard, "", "");
                }
            }
        }
    }

    /**
     * Polls NFC-A and NFC-B, skips the NDEF check, and sends discovered tags to onTagDiscovered.
     */
    private void enableReaderMode(Activity activity) {
        if (m_nSystemVersion < Build.VERSION_CODES.KITKAT) {
            return;
        }
        /**
         * 5000ms报到一次
         */
        Bundle options = new Bundle();
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5000);
        if (m_NfcAdapter != null) {
            m_NfcAdapter.enableReaderMode(activity, this,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
        }
    }

    /**
     * arrCardCommand is an in/out buffer. Byte 0 holds the command length and the command follows
     * it. On success it is overwritten with the response length and the response. For example, [3,
     * A, B, C, ...] sends the three bytes A B C. Byte 0 is read as a signed byte, so only lengths
     * 0 to 127 are usable. Returns false when objUser is null, the reply is rejected or transceive
     * throws.
     */
    public boolean callBackExtendIdDeviceProcessInterface(Object objUser, byte[] arrCardCommand){
        NfcB objCard = (NfcB)objUser;
        int nCommandLength;
        boolean bReturn = false;
        AddLog("NFC Driver callBackExtendIdDeviceProcessInterface");
        if (objCard == null) return false;
        nCommandLength = arrCardCommand[0];
        byte[] arrCommand = new byte[nCommandLength];
        //去掉第一个长度直接为Apdu指令
        System.arraycopy(arrCardCommand,1,arrCommand,0,arrCardCommand[0]);
        // The pre-increment means the first command after a reset is reported as 1; nCommandLength
        // is reused to carry this index.
        nCommandLength = ++m_nCommandIndex;
        if (m_NfcCallBack != null) {
            m_NfcCallBack.onApduIndex(nCommandLength);
        }
        try {
            byte[] recvData = objCard.transceive(arrCommand);
            // A reply that CytaNoDriver.isZero accepts is rejected before any length handling.
            if(CytaNoDriver.isZero(recvData)){
                AddLog("读取卡片数据全部为0");
                return false;
            }
            int nRecvLength;
            // A reply longer than two bytes that ends in 90 00 00 loses its last byte. For
            // example, the 5-byte reply D1 D2 90 00 00 gives nRecvLength 4 and keeps D1 D2 90 00.
            if (recvData.length > 2){
                if ((byte) 0x90 == recvData[recvData.length-3] && recvData[recvData.length-2] == 0 && recvData[recvData.length-1] == 0){
                    nRecvLength = recvData.length - 1;
                }else{
                    nRecvLength = recvData.length;
                }
            }else{
                nRecvLength = recvData.length;
            }
            // The length must fit the signed prefix byte and the room after it, so a 64-byte
            // buffer takes at most 63 reply bytes. On rejection the buffer still holds the
            // original command.
            if (nRecvLength > Byte.MAX_VALUE || nRecvLength > arrCardCommand.length - 1){
                AddLog("length" + recvData.length);
                return false;
            }
            bReturn = true;
            // Bytes past the new length keep their old contents.
            arrCardCommand[0] = (byte) nRecvLength;
            System.arraycopy(recvData,0,arrCardCommand,1,nRecvLength);
        } catch (IOException e) {
            bReturn = false;
            e.printStackTrace();
            AddLog(e.getMessage());
        }
        return bReturn;
    }

    /**
     * Handle-based read/write does nothing here and returns false.
     */
    public boolean callBackReadWriteProcessInterface(long lDeviceHandle, boolean bReadCard, byte[] arrCommand){
        return false;
    }
}
