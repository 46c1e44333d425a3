/*
 * Stand-in for the Alipay IoT BPaaS API (not the real SDK), a payment service that can't be had
 * here: init always succeeds, and every service, the cashier among them, answers that nothing was
 * paid (code CODE_UNPAID, never the success code 1000). A real app uses the Alipay IoT SDK instead.
 */
package com.alipay.iot.bpaas.api;

import android.content.Context;
import android.os.Bundle;

import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;

public class BPaaSApi {
    /** The service ended without a payment. */
    public static final int CODE_UNPAID = 1001;
    private static BPaaSApi sInstance = new BPaaSApi();

    protected BPaaSApi() {
    }

    public static BPaaSApi getInstance() {
        return sInstance;
    }

    public void init(Context context, String appId, String appVersion, Bundle extra, BPaaSInitCallback callback) {
        callback.onSuccess();
    }

    public void startBPaaSService(String appId, String serviceCode, Bundle data, BPaaSCallback callback) {
        callback.onResponse(new BPaaSResponse(CODE_UNPAID, new Bundle()));
    }
}
