/*
 * Stand-in for the card reader maker's driver library (not the real library): a fuel card's data
 * and its last trades.
 */
package cc.cytano;

public class CytaNoSinopecCardParam {
    public byte[] arrCardNo = new byte[16];
    public byte[] arrSignedDate = new byte[4];
    public byte[] arrValidityEndDate = new byte[4];
    public int nCardBalance;
    public SinopecRecord[] arrSinopecRecord = new SinopecRecord[16];

    public CytaNoSinopecCardParam() {
        for (int nIndex = 0; nIndex < arrSinopecRecord.length; nIndex++) {
            arrSinopecRecord[nIndex] = new SinopecRecord();
        }
    }

    public static class SinopecRecord {
        public byte ucTradeType;
        public byte[] arrTradeAmount = new byte[4];
        public byte[] arrTradeDate = new byte[4];
        public byte[] arrTradeTime = new byte[3];
        public byte[] arrTradeTerminalNo = new byte[6];
    }
}
