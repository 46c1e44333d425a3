/*
 * Stand-in for the card reader maker's driver library (not the real library, which can't be had
 * here); a real app uses the maker's library instead. Drivers extend this class and point the
 * static m_lotusCallBack at the transport that reaches their reader.
 *
 * The M1 card commands make one exchange each through m_lotusCallBack:
 * - packet out (bRead false): byte 0 = how many bytes follow (at most 63), then the command byte
 *   and its arguments: 0x01 SetCardType(type), 0x02 GetCardNo(request mode), 0x03 LoadKey(key type,
 *   sector, 6 key bytes), 0x04 Authentication(key type, sector), 0x05 Read(block), 0x06 Write(block,
 *   16 bytes), 0x07 Halt;
 * - packet back (bRead true), left by the driver at buffer[1..64]: byte 0 = how many bytes follow,
 *   byte 1 = status (0 = done), then the data (GetCardNo: the 4 number bytes; Read: 16 bytes).
 * GetTwoIdInfoByMcuServerEx needs the maker's dispatch server and its SAM, which can't be had: it
 * fails with ERROR_DISPATCH_SERVER_UNREACHABLE. Every other command is one that no job of the
 * plug-in runs: it answers as a reader with no such card would (false, empty, 0).
 */
package cc.cytano;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import cc.cytano.devicedriver.IBleCallBack;
import cc.cytano.devicedriver.INfcCallBack;
import cc.cytano.devicedriver.IRs232CallBack;
import cc.cytano.devicedriver.ITcpIpCallBack;
import cc.cytano.devicedriver.IUsbCallBack;
import cc.cytano.devicedriver.UsbDeviceStruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class CytaNoDriver {
    /** The error code of an ID card read whose dispatch server cannot be reached. */
    public static final int ERROR_DISPATCH_SERVER_UNREACHABLE = 30;
    private static final byte CMD_SET_CARD_TYPE = 0x01;
    private static final byte CMD_GET_CARD_NO = 0x02;
    private static final byte CMD_LOAD_KEY = 0x03;
    private static final byte CMD_AUTHENTICATION = 0x04;
    private static final byte CMD_READ = 0x05;
    private static final byte CMD_WRITE = 0x06;
    private static final byte CMD_HALT = 0x07;
    private static final int BLOCK_SIZE = 16;

    public static ILotusCallBack m_lotusCallBack = null;
    private static long s_nLastDeviceHandle = 0;
    private boolean m_bLogOutput = false;
    private int m_nTwoIdErrorCode = 0;

    public abstract boolean initDevice(Object objContext, int nDeviceIndex, IUsbCallBack callBack);
    public abstract boolean initDevice(Object objContext, IBleCallBack callBack);
    public abstract boolean initDevice(Object objContext, IRs232CallBack callBack);
    public abstract boolean initDevice(Object objContext, ITcpIpCallBack callBack);
    public abstract boolean initDevice(Object objContext, INfcCallBack callBack);
    public abstract boolean unInitDevice(Object objContext);
    public abstract void freeActivity();
    public abstract void connectDevice(Activity objContext);
    public abstract void disconnectDevice(Activity objContext, boolean bBluedeviceDisable);
    public abstract void resetApduIndex();
    public abstract List<UsbDeviceStruct> getUsbDeviceList();
    public abstract ArrayList<CharSequence> getSerialPortDeviceList();

    public void setLogOutput(boolean bLogOutput) {
        m_bLogOutput = bLogOutput;
    }

    protected void AddLog(String strMessage) {
        if (m_bLogOutput) {
            Log.d("CytaNoDriver", strMessage);
        }
    }

    protected void requestPhoneInfo(Activity objActivity) {
        AddLog("phone " + Build.MANUFACTURER + " " + Build.MODEL);
    }

    public static boolean isZero(byte[] arrData) {
        for (byte bytData : arrData) {
            if (bytData != 0) {
                return false;
            }
        }
        return true;
    }

    public static String toHexString(byte[] arrData, int nOffset, int nLength) {
        StringBuilder sbHex = new StringBuilder();
        for (int nIndex = nOffset; nIndex < nOffset + nLength; nIndex++) {
            sbHex.append(String.format("%02X", arrData[nIndex]));
        }
        return sbHex.toString();
    }

    /** Sends one command packet and returns the data of a done answer, or null. */
    private byte[] exchange(long nDeviceHandle, byte... arrCommand) {
        byte[] arrBuffer = new byte[65];
        arrBuffer[0] = (byte) arrCommand.length;
        System.arraycopy(arrCommand, 0, arrBuffer, 1, arrCommand.length);
        if (m_lotusCallBack == null
                || !m_lotusCallBack.callBackReadWriteProcessInterface(nDeviceHandle, false, arrBuffer)
                || !m_lotusCallBack.callBackReadWriteProcessInterface(nDeviceHandle, true, arrBuffer)
                || arrBuffer[2] != 0) {
            AddLog("command " + arrCommand[0] + " failed");
            return null;
        }
        return Arrays.copyOfRange(arrBuffer, 3, 2 + (arrBuffer[1] & 0xFF));
    }

    public long OpenDevice(String strDevice, int nArg1, int nArg2, int nArg3, int nArg4, boolean bArg5) {
        return ++s_nLastDeviceHandle;
    }

    public boolean SetCardType(long nDeviceHandle, char cCardType) {
        return exchange(nDeviceHandle, CMD_SET_CARD_TYPE, (byte) cCardType) != null;
    }

    public boolean GetCardNo(long nDeviceHandle, int nRequestMode, CytaNoParam param) {
        byte[] arrData = exchange(nDeviceHandle, CMD_GET_CARD_NO, (byte) nRequestMode);
        if (arrData == null || arrData.length < 4) {
            return false;
        }
        System.arraycopy(arrData, 0, param.arrCardNo, 0, 4);
        return true;
    }

    public boolean LoadKey(long nDeviceHandle, int nKeyType, int nSector, CytaNoParam param) {
        byte[] arrCommand = new byte[3 + param.nKeysSize];
        arrCommand[0] = CMD_LOAD_KEY;
        arrCommand[1] = (byte) nKeyType;
        arrCommand[2] = (byte) nSector;
        System.arraycopy(param.arrKeys, 0, arrCommand, 3, param.nKeysSize);
        return exchange(nDeviceHandle, arrCommand) != null;
    }

    public boolean Authentication(long nDeviceHandle, int nKeyType, int nSector, CytaNoParam param) {
        return exchange(nDeviceHandle, CMD_AUTHENTICATION, (byte) nKeyType, (byte) nSector) != null;
    }

    public boolean Read(long nDeviceHandle, int nBlock, CytaNoParam param) {
        byte[] arrData = exchange(nDeviceHandle, CMD_READ, (byte) nBlock);
        if (arrData == null || arrData.length < BLOCK_SIZE) {
            return false;
        }
        System.arraycopy(arrData, 0, param.arrBuffer, 0, BLOCK_SIZE);
        param.nBufferSize = BLOCK_SIZE;
        return true;
    }

    public boolean Write(long nDeviceHandle, int nBlock, CytaNoParam param) {
        byte[] arrCommand = new byte[2 + BLOCK_SIZE];
        arrCommand[0] = CMD_WRITE;
        arrCommand[1] = (byte) nBlock;
        System.arraycopy(param.arrBuffer, 0, arrCommand, 2, BLOCK_SIZE);
        return exchange(nDeviceHandle, arrCommand) != null;
    }

    public boolean Halt(long nDeviceHandle) {
        return exchange(nDeviceHandle, CMD_HALT) != null;
    }

    public boolean GetTwoIdInfoByMcuServerEx(Object objContext, Object objCard, long nDeviceHandle, String strDispatchUrl,
            int nAccount, String strPassword, TwoIdInfoParam param, int nTimeout, int nArg1, int nArg2, boolean bArg3) {
        m_nTwoIdErrorCode = ERROR_DISPATCH_SERVER_UNREACHABLE;
        return false;
    }

    public int GetTwoIdErrorCode(long nDeviceHandle) {
        return m_nTwoIdErrorCode;
    }

    public String GetIdErrorInfo(int nErrorCode) {
        return nErrorCode == ERROR_DISPATCH_SERVER_UNREACHABLE ? "dispatch server cannot be reached" : "";
    }

    public String GetTwoIdErrorInfo(long nDeviceHandle, int nErrorCode) {
        return GetIdErrorInfo(nErrorCode);
    }

    public boolean GetSamvLastErrorInfo(long nDeviceHandle, String strArg, int nArg, SamvErrorInfoParam param) {
        return false;
    }

    // Commands that no job of the plug-in runs: a reader with no such card.
    public String GetTwoIdDispatchServerErrorInfo(long nDeviceHandle) { return ""; }
    public boolean WlDecodeByServer(long nDeviceHandle, String strServer, TwoIdInfoParam param) { return false; }
    public static String decodeNation(int nNation) { return ""; }
    public boolean GetTwoIdInfo(long nDeviceHandle, TwoIdInfoParam param) { return false; }
    public int RequestB(long nDeviceHandle, int nArg, CytaNoParam param) { return 0; }
    public int SelectB(long nDeviceHandle, CytaNoParam param) { return 0; }
    public String GetTwoGenerationIDCardNo(long nDeviceHandle) { return ""; }
    public String GetLibBuildTime(long nDeviceHandle) { return ""; }
    public String GetFirewareBuildTime(long nDeviceHandle) { return ""; }
    public String GetMcuSerailNo(long nDeviceHandle) { return ""; }
    public String GetDeviceNo(long nDeviceHandle) { return ""; }
    public int GetChargeVoltage(long nDeviceHandle) { return 0; }
    public boolean Beep(long nDeviceHandle, int nTime) { return false; }
    public long Get7816CardInsertStatus(long nDeviceHandle) { return 0; }
    public boolean SetSamSlotIndex(long nDeviceHandle, byte bytSlot) { return false; }
    public boolean SetSamVSel0(long nDeviceHandle, byte bytArg1, byte bytArg2) { return false; }
    public boolean SetSamVSel1(long nDeviceHandle, byte bytArg1, byte bytArg2) { return false; }
    public boolean SetSamPowerOnOff(long nDeviceHandle, byte bytOn) { return false; }
    public boolean ResetSam(long nDeviceHandle, CytaNoParam param) { return false; }
    public boolean SendSamAPDU(long nDeviceHandle, CytaNoParam param) { return false; }
    public boolean Set7816CardType(long nDeviceHandle, byte bytSlot, int nCardType) { return false; }
    public boolean ResetCpuCard(long nDeviceHandle, CytaNoParam param) { return false; }
    public boolean SendCOSCommand(long nDeviceHandle, CytaNoParam param) { return false; }
    public boolean GetSocialSecurityInfoBy7816(long nDeviceHandle, CytaNoSocialSecurityCardParam param) { return false; }
    public String GetBankCardNo(long nDeviceHandle) { return ""; }
    public String GetBankCardNoBy7816(long nDeviceHandle) { return ""; }
    public boolean GetSinopecCardInfo(long nDeviceHandle, CytaNoSinopecCardParam param, String strItem) { return false; }
    public boolean GetPetroChinaCardInfo(long nDeviceHandle, CytaNoSinopecCardParam param, String strItem) { return false; }
    public boolean GetCtidInfo(long nDeviceHandle, CtidInfoParam param) { return false; }
    public boolean Sle4442ReadMainMem(long nDeviceHandle, byte[] arrData, int nAddress) { return false; }
    public boolean Sle4442WriteMainMem(long nDeviceHandle, byte[] arrData, int nLength) { return false; }
    public boolean Sle4442VerifyPassword(long nDeviceHandle, byte[] arrPassword) { return false; }
    public boolean Sle4442ReadPassword(long nDeviceHandle, byte[] arrPassword) { return false; }
    public boolean Sle4428ResetCard(long nDeviceHandle, byte[] arrData) { return false; }
    public long Sle4428ReadData(long nDeviceHandle, byte[] arrData, int nAddress) { return 0; }
    public boolean Sle4428WriteData(long nDeviceHandle, byte[] arrData, int nLength) { return false; }
    public boolean Sle4428VerifyPassword(long nDeviceHandle, byte[] arrPassword) { return false; }
    public boolean AT24CxxReadData(long nDeviceHandle, int nSize, byte[] arrData, int nAddress) { return false; }
    public boolean AT24CxxWriteData(long nDeviceHandle, int nSize, byte[] arrData, int nAddress) { return false; }
    public String Calc3Des(String strData, String strKey, boolean bEncrypt) { return ""; }
    public String CalcMac(String strCardNo, String strData, String strKey) { return ""; }
}
