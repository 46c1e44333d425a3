/*
 * Stand-in for the card reader maker's driver library (not the real library): the transport a
 * driver gives CytaNoDriver. A real app uses the maker's library instead.
 */
package cc.cytano;

public interface ILotusCallBack {
    /**
     * Writes the packet in arrBuffer to the reader (bRead false), or reads the reader's 64-byte
     * packet into arrBuffer[1..64] (bRead true).
     */
    boolean callBackReadWriteProcessInterface(long nDeviceHandle, boolean bRead, byte[] arrBuffer);

    /** Sends a length-prefixed APDU to objCard and puts the reply back in the same form. */
    boolean callBackExtendIdDeviceProcessInterface(Object objCard, byte[] arrCardCommand);
}
