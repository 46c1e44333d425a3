/*
 * Checks the NfcAccess module through a Page. initialize keeps the app id from its options.
 * BPaaSCashier turns the page's JSON options into a request Bundle for BPaaSApi and turns the
 * reply back into JSON. The BPaaSApi instance sits in the static field sInstance, so tests that
 * need a paid reply swap in PaidCashier there, and @After puts the original back.
 */
package com.meldanix.nfcmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;

import host.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NfcAccessTest {
    /**
     * The options initialize needs; ABCP_APPLICATION_APPID is the value later expected as the
     * cashier's appId.
     */
    private static final String OPTIONS =
            "{\"IOTSDK_ISVID\":\"isv\",\"ABCP_APPLICATION_APPID\":\"app\",\"ABCP_APPLICATION_VERSION\":\"1.0\"}";
    /**
     * Taken when the test instance is built, before any swap, so it is the instance the module
     * sees by default.
     */
    private final BPaaSApi unpaid = BPaaSApi.getInstance();
    private Page page;

    /** The cashier set to paid, here in the tests alone; it keeps what it was asked. */
    private static class PaidCashier extends BPaaSApi {
        String appId;
        Bundle data;
        Bundle result = new Bundle();

        @Override
        public void startBPaaSService(String appId, String serviceCode, Bundle data, BPaaSCallback callback) {
            this.appId = appId;
            this.data = data;
            Bundle response = new Bundle();
            response.putBundle("result", result);
            // Answers code 1000 with the result Bundle nested under "result", so tests fill result
            // before calling.
            callback.onResponse(new BPaaSResponse(1000, response));
        }
    }

    @Before
    public void setUp() throws Exception {
        page = new Page();
    }

    @After
    public void restoreTheCashier() {
        // sInstance is static and would outlive the test, so it is reset after each one.
        ReflectionHelpers.setStaticField(BPaaSApi.class, "sInstance", unpaid);
    }

    private PaidCashier paid() {
        PaidCashier cashier = new PaidCashier();
        ReflectionHelpers.setStaticField(BPaaSApi.class, "sInstance", cashier);
        return cashier;
    }

    @Test
    public void initializeSucceedsAndKeepsTheAppIdForTheCashier() throws Exception {
        assertEquals("{\"code\":\"success\"}", page.call("NfcAccess.initialize", OPTIONS).toJSONString());
        // The cashier is swapped in only after initialize, so the appId it records shows that the
        // module kept initialize's value.
        PaidCashier cashier = paid();
        page.call("NfcAccess.BPaaSCashier", "{}");
        assertEquals("app", cashier.appId);
    }

    @Test
    public void initializeWithoutOptionsFails() throws Exception {
        // The JSON literal null gives no options, and the answer is code fail with an errMsg.
        JSONObject answer = page.call("NfcAccess.initialize", "null");
        assertEquals("fail", answer.getString("code"));
        assertTrue(answer.containsKey("errMsg"));
    }

    @Test
    public void theUnpaidCashierAnswersItsCodeAlone() throws Exception {
        JSONObject answer = page.call("NfcAccess.BPaaSCashier", "{\"amount\":\"0.01\"}");
        // The default instance's answer holds just a code, which is not the paid 1000.
        assertEquals(1, answer.size());
        assertNotEquals(1000, answer.getIntValue("code"));
    }

    @Test
    public void aPaidCashierAnswersItsResultAsJson() throws Exception {
        PaidCashier cashier = paid();
        Bundle nested = new Bundle();
        nested.putBoolean("ok", true);
        cashier.result.putString("tradeNo", "T1");
        cashier.result.putLong("amount", 1L);
        cashier.result.putBundle("detail", nested);
        cashier.result.putFloat("rate", 1.5f);
        // The result's own "code" of 5 loses: the answer's code is expected to be the response's
        // 1000.
        cashier.result.putInt("code", 5);

        JSONObject answer = page.call("NfcAccess.BPaaSCashier", "{}");

        assertEquals(1000, answer.getIntValue("code"));
        assertEquals("T1", answer.getString("tradeNo"));
        assertEquals(1L, answer.getLongValue("amount"));
        assertTrue(answer.getJSONObject("detail").getBooleanValue("ok"));
        // A float value is expected to be left out of the JSON.
        assertFalse(answer.containsKey("rate"));
    }

    @Test
    public void thePagesOptionsBecomeTheRequest() throws Exception {
        PaidCashier cashier = paid();
        page.call("NfcAccess.BPaaSCashier",
                "{\"amount\":\"0.01\",\"count\":2,\"big\":12345678901,\"print\":true,"
                        + "\"order\":{\"no\":7},\"items\":[1],\"operateType\":\"hide\"}");
        Bundle data = cashier.data;
        // These three entries come from the module, not from the options.
        assertEquals("nfc", data.getString("bpaasExecutor"));
        assertEquals("cashier", data.getString("page"));
        assertEquals(300000L, data.getLong("__bpaas_ipc_timeout__"));
        assertEquals("hide", data.getString("operateType"));
        assertEquals("0.01", data.getString("amount"));
        assertEquals(2, data.getInt("count"));
        // 12345678901 is above Integer.MAX_VALUE, so it has to arrive as a long.
        assertEquals(12345678901L, data.getLong("big"));
        assertTrue(data.getBoolean("print"));
        assertNotNull(data.getBundle("order"));
        assertEquals(7, data.getBundle("order").getInt("no"));
        // The nested object becomes a Bundle, but the array is expected to be dropped.
        assertFalse(data.containsKey("items"));
    }
}
