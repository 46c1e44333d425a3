/*
 * Checks CardTest's NFC side, and the two NFC drivers it can use, against cards from
 * ShadowNfcBCard. ShadowNfcBCard.tag makes the tags, each command sent lands in its static
 * received list, and answers are taken in order from its static answers queue. Module state is
 * read back by reflection on the CardTest instance the page's host keeps. The two lists are
 * static, so they are cleared before each test.
 */
package com.zalvalio.uhplugin.cardtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;

import cc.cytano.CytaNoDriver;
import cc.cytano.ILotusCallBack;
import cc.cytano.devicedriver.INfcCallBack;
import cc.cytano.devicedriver.NfcDriver;

import com.alibaba.fastjson.JSONObject;

import devices.ShadowNfcBCard;
import host.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardTestNfcTest {
    private static final byte[] ID = {1, 2, 3, 4};

    @Before
    public void setUp() {
        ShadowNfcBCard.received.clear();
        ShadowNfcBCard.answers.clear();
        // NFC is declared a system feature for every test; each test sets for itself whether
        // adapter hardware exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private Page pageWithNfc() throws Exception {
        // Hardware is declared before the Page is built, and the adapter for the page's activity
        // is enabled afterwards.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Page page = new Page();
        shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).setEnabled(true);
        return page;
    }

    @Test
    public void initNfcTurnsReaderModeOn() throws Exception {
        Page page = pageWithNfc();
        JSONObject answer = page.call("CardTest.initNfc", "{}");
        // initNfc answers code 1 with msg "not null", and reader mode is on afterwards.
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("not null", answer.getString("msg"));
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).isInReaderMode());
        assertEquals("msg:初始化NFC设备成功", page.call("CardTest.getNfcFlag", "{}").getString("msg"));

        // Two answers are queued for the tag discovery, after which the module's
        // m_nTwoIdErrorCount is expected to be 1.
        ShadowNfcBCard.answers.add(new byte[] {0x50, 0x00});
        ShadowNfcBCard.answers.add(new byte[] {0x08, (byte) 0x90, 0x00});
        shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).dispatchTagDiscovered(ShadowNfcBCard.tag(ID));
        assertEquals(1, (int) ReflectionHelpers.getField(page.host.module("CardTest"), "m_nTwoIdErrorCount"));
    }

    @Test
    public void initNfcWithoutAdapterFails() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Page page = new Page();
        // Without hardware initNfc still answers "not null"; only getNfcFlag reports the failure.
        assertEquals("not null", page.call("CardTest.initNfc", "{}").getString("msg"));
        assertEquals("msg:初始化NFC设备失败", page.call("CardTest.getNfcFlag", "{}").getString("msg"));
    }

    @Test
    public void aTappedIdCardIsReadThroughTheDispatchServer() throws Exception {
        Page page = pageWithNfc();
        page.call("CardTest.initNfc", "{\"dispatchUrl\":\"localhost:9\",\"account\":\"1\",\"password\":\"pw\"}");
        ShadowNfcBCard.answers.add(new byte[] {0x50, 0x00});
        ShadowNfcBCard.answers.add(new byte[] {0x08, (byte) 0x90, 0x00});

        shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).dispatchTagDiscovered(ShadowNfcBCard.tag(ID));

        // The first two commands sent to the card are compared byte for byte, and after the tap
        // the device handle is expected to be set, no longer -1.
        assertArrayEquals(new byte[] {0x05, 0x00, 0x00}, ShadowNfcBCard.received.get(0));
        assertArrayEquals(new byte[] {0x1D, 0, 0, 0, 0, 0, 0x08, 0x01, 0x08}, ShadowNfcBCard.received.get(1));
        CardTest module = (CardTest) page.host.module("CardTest");
        assertNotEquals(-1L, (long) ReflectionHelpers.getField(module, "m_nDeviceHandleNfc"));
        assertEquals(1, (int) ReflectionHelpers.getField(module, "m_nTwoIdErrorCount"));
    }

    @Test
    public void bothNfcDriversExchangeLengthPrefixedApdus() throws Exception {
        Page page = pageWithNfc();
        // The same sequence runs on each driver. Each is used as an ILotusCallBack for exchanges
        // and as a ReaderCallback for discovery.
        for (CytaNoDriver driver : new CytaNoDriver[] {new NfcDriverEx(), new NfcDriver()}) {
            // A fresh list for each driver; onApduIndex adds each exchange's index to it.
            List<Integer> indexes = new ArrayList<>();
            driver.initDevice(page.activity, new INfcCallBack() {
                @Override
                public void onFindCard(NfcB objCard, String strDeviceName, String strAddr) {
                }

                @Override
                public void onApduIndex(int nCommandIndex) {
                    indexes.add(nCommandIndex);
                }
            });
            ILotusCallBack transport = (ILotusCallBack) driver;
            Tag tag = ShadowNfcBCard.tag(ID);
            NfcB card = NfcB.get(tag);
            // Cleared so that received holds only this driver's exchanges.
            ShadowNfcBCard.received.clear();

            // Byte 0 is the command length, so 00 84 00 is sent. The answer 6F 90 00 is written
            // back over the buffer, with its own length, 3, in byte 0.
            byte[] buffer = {3, 0x00, (byte) 0x84, 0x00, 0, 0, 0, 0};
            ShadowNfcBCard.answers.add(new byte[] {0x6F, (byte) 0x90, 0x00});
            assertTrue(transport.callBackExtendIdDeviceProcessInterface(card, buffer));
            assertArrayEquals(new byte[] {0x00, (byte) 0x84, 0x00}, ShadowNfcBCard.received.get(0));
            assertArrayEquals(new byte[] {3, 0x6F, (byte) 0x90, 0x00}, Arrays.copyOf(buffer, 4));

            buffer = new byte[] {1, 0x01, 0, 0, 0, 0, 0, 0};
            // A four-byte answer ending in a zero byte is expected to be stored with length 3.
            ShadowNfcBCard.answers.add(new byte[] {0x01, (byte) 0x90, 0x00, 0x00});
            assertTrue(transport.callBackExtendIdDeviceProcessInterface(card, buffer));
            assertArrayEquals(new byte[] {3, 0x01, (byte) 0x90, 0x00}, Arrays.copyOf(buffer, 4));

            // Both answers below are rejected: each exchange returns false and leaves the buffer
            // as it was.
            byte[] unchanged = {1, 0x02, 0, 0};
            buffer = unchanged.clone();
            ShadowNfcBCard.answers.add(new byte[3]);
            assertFalse(transport.callBackExtendIdDeviceProcessInterface(card, buffer));
            ShadowNfcBCard.answers.add(new byte[] {1, 2, 3, 4});
            assertFalse(transport.callBackExtendIdDeviceProcessInterface(card, buffer));
            assertArrayEquals(unchanged, buffer);
            // Failed exchanges count too, so four exchanges give indexes 1 to 4.
            assertEquals(Arrays.asList(1, 2, 3, 4), indexes);

            ShadowNfcBCard.answers.add(new byte[] {0x50});
            ShadowNfcBCard.answers.add(new byte[] {0x08});
            ((NfcAdapter.ReaderCallback) driver).onTagDiscovered(tag);
            ShadowNfcBCard.answers.add(new byte[] {(byte) 0x90, 0x00});
            assertTrue(transport.callBackExtendIdDeviceProcessInterface(card, new byte[] {1, 0x03, 0, 0}));
            assertEquals(1, (int) indexes.get(indexes.size() - 1));
        }
    }
}
