/*
 * Stand-in for the Alipay IoT SDK (not the real SDK), a payment service that can't be had here:
 * initialising always succeeds and the device API gives an id made for this run. A real app uses
 * the Alipay IoT SDK instead.
 */
package com.alipay.iot.sdk;

import android.content.Context;

import java.util.UUID;

public class APIManager {
    private static final APIManager sInstance = new APIManager();
    private final DeviceAPI mDeviceAPI = new DeviceAPI();

    public static APIManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context, String isvId, InitFinishCallback callback) {
        callback.initFinished(true);
    }

    public DeviceAPI getDeviceAPI() {
        return mDeviceAPI;
    }

    public static class DeviceAPI {
        private final String mDeviceId = UUID.randomUUID().toString();

        public String getDeviceId() {
            return mDeviceId;
        }
    }
}
