/*
 * Stand-in for the uni-app host SDK (not the real SDK): the base class of a JS module. The host
 * sets mUniSDKInstance, whose context is the page's Activity. A real app uses the uni-app SDK
 * instead.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /** The page that hosts the modules. */
    public static class UniSDKInstance {
        private final Context mContext;

        public UniSDKInstance(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
