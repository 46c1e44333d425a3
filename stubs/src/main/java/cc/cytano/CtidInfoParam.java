/*
 * Stand-in for the card reader maker's driver library (not the real library): a CTID and SEID.
 */
package cc.cytano;

public class CtidInfoParam {
    public byte[] arrCtid = new byte[256];
    public int unCtidLength;
    public byte[] arrSeid = new byte[256];
    public int unSeidLength;
}
