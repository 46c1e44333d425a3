/*
 * Receives NfcDriver's card-found event and the running number of each APDU it sends.
 */
package cc.cytano.devicedriver;

import android.nfc.tech.NfcB;

public interface INfcCallBack {
    public void onFindCard(NfcB objCard, String strDeviceName, String strAddr);
    public void onApduIndex(int nCommandIndex);
}
