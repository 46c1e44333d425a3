/*
 * Stand-in for the card reader maker's driver library (not the real library): the remote SAM's
 * last error.
 */
package cc.cytano;

public class SamvErrorInfoParam {
    public byte[] arrSamvUartResult = new byte[16];
    public byte[] arrCommandBuffer = new byte[256];
    public byte[] arrCardResultBuffer = new byte[256];
    public int sdtLastOperate;
    public boolean bExecCommandResult;
    public int unLastTcpDataIndex;
}
