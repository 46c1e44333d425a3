package cc.cytano.devicedriver;

/**
 * <p>Title: ITcpIpCallBack</p>
 */
public interface ITcpIpCallBack {

}
