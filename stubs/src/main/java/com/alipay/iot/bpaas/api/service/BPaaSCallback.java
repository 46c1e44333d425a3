/*
 * Stand-in for the Alipay IoT BPaaS API (not the real SDK): receives a service's answer.
 */
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

public interface BPaaSCallback {
    void onResponse(BPaaSResponse response);

    void onEvent(String event, String subEvent, Bundle data);
}
