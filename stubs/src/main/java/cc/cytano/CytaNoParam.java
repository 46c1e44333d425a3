/*
 * Stand-in for the card reader maker's driver library (not the real library): the buffers of the
 * card commands.
 */
package cc.cytano;

public class CytaNoParam {
    public byte[] arrCardNo = new byte[16];
    public byte[] arrKeys = new byte[16];
    public int nKeysSize;
    public byte[] arrBuffer = new byte[256];
    public int nBufferSize;
    public byte[] arrCosSendBuffer = new byte[256];
    public int unCosSendBufferLength;
    public byte[] arrCosResultBuffer = new byte[256];
    public int unCosReultBufferLength;
}
