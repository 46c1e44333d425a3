/*
 * Connects JavaScript calls from a uni-app page to the Alipay IoT SDK and the BPaaS service so the
 * page can show a cashier. initialize saves three settings in static fields and starts the IoT
 * SDK. When that finishes, it starts BPaaS and reports the outcome to JavaScript. BPaaSCashier
 * reads the app id that initialize saved. It turns the page's options into a Bundle, merges them
 * over fixed request keys, and turns the service's result Bundle back into JSON. Every outcome
 * reaches JavaScript through the callback, not through a return value.
 */
package com.meldanix.nfcmodule;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.BPaaSInitCallback;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.InitFinishCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class NfcAccess extends UniModule {
	// initialize 中的处理
	static String IOTSDK_ISVID = "";
	/**
	 * These are static, so every module instance shares them; initialize writes them and
	 * BPaaSCashier reads the app id.
	 */
	static String ABCP_APPLICATION_APPID = "";
	static String ABCP_APPLICATION_VERSION = "";
	
	String TAG = "NfcAccess";
	
	// 初始化插件
	@UniJSMethod(uiThread = true) 
    public void initialize(JSONObject options, UniJSCallback jsCallback) {
		Log.d(TAG,"NFC module initialize start... ");
		// Only errors thrown while this method runs are caught here, such as a null options
		// object; failures inside the later callbacks do not reach this block.
		try{
			//从JSONObject中取出对应key的值
			IOTSDK_ISVID = options.getString("IOTSDK_ISVID");
			ABCP_APPLICATION_APPID = options.getString("ABCP_APPLICATION_APPID");
			ABCP_APPLICATION_VERSION = options.getString("ABCP_APPLICATION_VERSION");
			// 初始化平台服务api
			APIManager.getInstance().initialize(mUniSDKInstance.getContext(), IOTSDK_ISVID, new InitFinishCallback() {
				@Override
				public void initFinished(boolean success) {
					// BPaaS initialization goes ahead whatever value success has.
					Log.d(TAG, "iot sdk init success = " + success);
					APIManager.getInstance().getDeviceAPI().getDeviceId();
					// ABCP应用模块初始化
					BPaaSApi.getInstance().init(mUniSDKInstance.getContext(), ABCP_APPLICATION_APPID, ABCP_APPLICATION_VERSION, null,new BPaaSInitCallback() {
						// ABCP应用初始化成功
						@Override
						public void onSuccess() {
							// JavaScript receives {"code":"success"} here, or
							// {"code":"fail","subCode":...} from onFail.
							Log.i(TAG, "abcp init success"); 
							if (jsCallback != null) {
								JSONObject resultObj = new JSONObject();
								resultObj.put("code", "success");
								jsCallback.invoke(resultObj);
							}
						}
						// ABCP应用初始化失败
						@Override
						public void onFail(String subCode) {
							Log.e(TAG, "abcp init failsubCode： " + subCode);
							if (jsCallback != null) {
								JSONObject resultObj = new JSONObject();
								resultObj.put("code", "fail");
								resultObj.put("subCode", subCode);
								jsCallback.invoke(resultObj);
							}
						}
					});
				}
			});
		} catch (Exception e){
			Log.e(TAG, "NFC module initialize failed " + e.getMessage()); 
			if (jsCallback != null) {
				JSONObject resultObj = new JSONObject();
				resultObj.put("code", "fail");
				resultObj.put("errMsg", e.getMessage());
				jsCallback.invoke(resultObj);
			}
		}
    }
	
	// JSONObject转Bundle
	private Bundle jsonToBundle(JSONObject extraData) {
		Bundle bundle = new Bundle();
        // Only Integer, String, Boolean, Long, Double and nested JSONObject values are copied;
        // arrays, null and other types are skipped without notice.
        for(String key: extraData.keySet()){
            Object value = extraData.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, (int) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (boolean) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (double) value);
            } else if (value instanceof JSONObject) {
				// A nested object becomes a nested Bundle through recursion, so {"a":{"b":1}}
				// turns into a Bundle whose key a holds a Bundle with b set to 1.
				bundle.putBundle(key, jsonToBundle((JSONObject) value));
			} else {
				// 目前不支持
			}
        }
		return bundle;
	}
	
	// Bundle转JSONObject
	private JSONObject bundleToJson(Bundle data) {
		JSONObject object = new JSONObject();
		// This mirrors jsonToBundle, so a value that went through both conversions keeps its
		// shape; a Float, an array or a Parcelable in the Bundle is dropped.
		for (String key : data.keySet()) {
			Object value = data.get(key);
			if (value instanceof Integer) {
				object.put(key, (int) value);
			} else if (value instanceof String) {
                object.put(key, (String) value);
            } else if (value instanceof Boolean) {
                object.put(key, (boolean) value);
            } else if (value instanceof Long) {
                object.put(key, (long) value);
            } else if (value instanceof Double) {
                object.put(key, (double) value);
            } else if (value instanceof Bundle) {
				object.put(key, bundleToJson((Bundle) value));
			} else {
				// 目前不支持
			}
		}
		return object;
	}
	
	// 启用收银台
	@UniJSMethod(uiThread = true) 
    public void BPaaSCashier(JSONObject extraData, UniJSCallback jsCallback) {
		// 执行ABCP命令， 调用支付宝收银台
		Bundle data = new Bundle();
		data.putString("bpaasExecutor", "nfc");
		data.putString("page", "cashier");
		// The value 300*1000, which is 300000, is stored as a long under the timeout key.
		data.putLong("__bpaas_ipc_timeout__", 300*1000);
		data.putString("operateType", "show");
		Bundle extraDataBundle = jsonToBundle(extraData);
		// putAll runs after the fixed keys, so a caller key with the same name replaces a default;
		// for example, extraData {"operateType":"hide"} overrides "show".
		data.putAll(extraDataBundle);
		BPaaSApi.getInstance().startBPaaSService(ABCP_APPLICATION_APPID, "BPaaSCashier", data, new BPaaSCallback() {
			// 执行ABCP返回结果
			@Override
			public void onResponse(BPaaSResponse bPaaSResponse) {
				if (jsCallback != null) {
					JSONObject responseData;
					int code = bPaaSResponse.getCode();
					// A code of 1000 is the only success path; the nested "result" Bundle is
					// converted, and "code" is written last, so it replaces any "code" key in that
					// result.
					if (code == 1000){
						Bundle resultBundle =  bPaaSResponse.getResult().getBundle("result");
						responseData = bundleToJson(resultBundle);
						responseData.put("code", code);
						jsCallback.invoke(responseData);
					} else {
						// Any other code sends JavaScript only {"code": code}, with no result
						// data.
						JSONObject resultObj = new JSONObject();
						resultObj.put("code", code);
						jsCallback.invoke(resultObj);
					}
				}
				
			}
			// 执行ABCP事件相应
			@Override
			public void onEvent(String s, String s1, Bundle bundle) {
				
			}
		});
	}
	
}
