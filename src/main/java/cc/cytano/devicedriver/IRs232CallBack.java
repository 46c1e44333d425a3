package cc.cytano.devicedriver;

/**
 * <p>Title: IRs232CallBack</p>
 */
public interface IRs232CallBack {

}
