package cc.cytano.devicedriver;

import android.bluetooth.BluetoothDevice;

/**
 * <p>Title: IBleCallBack </p>
 */
public interface IBleCallBack {
    /**
     * 由蓝牙适配器提供监测蓝牙设备信息
     * @param  objDevice : 当前监测到蓝牙设备信息
     */
    boolean onCheckBleDevice(BluetoothDevice objDevice);
    /**
     * 由蓝牙适配器提供监测蓝牙设备信息
     * @param  device : 当前监测到蓝牙设备信息
     */
    void onFindBleDevice(BluetoothDevice device);
    /**
     * 已关连蓝牙设备
     */
    void onConnectedBleDevice(BluetoothDevice device);
    /**
     * 当前已断开蓝牙设备
     */
    void onDisconnetcedBleDevice(BluetoothDevice device);
    /**
     * 已成功启用蓝牙特性通知
     */
    void onEnableNotifySuccess(BluetoothDevice objDevice);
    /**
     * 已成功禁用蓝牙特性通知
     */
    void onDisableNotifySuccess(BluetoothDevice objDevice);
    /**
     * 传输设置MTU值
     */
    void onSetMtuSuccess(BluetoothDevice objDevice, int mtu);
    /**
     * 读取到返回指令内容
     * @param buffer
     */
    void onDataArrived(byte[] buffer);
    /**
     * 当前第几条命令
     */
    void onBleCommandIndex(int nIndex);
}
