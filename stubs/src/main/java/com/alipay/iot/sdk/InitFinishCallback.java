/*
 * Stand-in for the Alipay IoT SDK (not the real SDK): told when initialising ends.
 */
package com.alipay.iot.sdk;

public interface InitFinishCallback {
    void initFinished(boolean success);
}
