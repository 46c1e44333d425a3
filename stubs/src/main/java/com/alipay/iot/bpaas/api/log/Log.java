/*
 * Stand-in for the Alipay IoT BPaaS API (not the real SDK): logs through android.util.Log.
 */
package com.alipay.iot.bpaas.api.log;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
