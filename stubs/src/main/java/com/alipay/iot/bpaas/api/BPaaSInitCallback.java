/*
 * Stand-in for the Alipay IoT BPaaS API (not the real SDK): told how init ended.
 */
package com.alipay.iot.bpaas.api;

public interface BPaaSInitCallback {
    void onSuccess();

    void onFail(String subCode);
}
