/*
 * Stand-in for the card reader maker's driver library (not the real library): a social security
 * card's data.
 */
package cc.cytano;

public class CytaNoSocialSecurityCardParam {
    public String strCardNo = "";
    public byte[] arrName = new byte[0];
    public String strSSCNo = "";
    public String strSex = "";
    public byte[] arrNation = new byte[0];
    public String strBankNo = "";
    public String strSignedDate = "";
    public String strValidityEndDate = "";
}
