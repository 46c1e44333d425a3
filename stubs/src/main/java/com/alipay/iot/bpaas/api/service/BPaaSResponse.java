/*
 * Stand-in for the Alipay IoT BPaaS API (not the real SDK): a service's answer, a code and a
 * result Bundle.
 */
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

public class BPaaSResponse {
    private final int mCode;
    private final Bundle mResult;

    public BPaaSResponse(int code, Bundle result) {
        mCode = code;
        mResult = result;
    }

    public int getCode() {
        return mCode;
    }

    public Bundle getResult() {
        return mResult;
    }
}
