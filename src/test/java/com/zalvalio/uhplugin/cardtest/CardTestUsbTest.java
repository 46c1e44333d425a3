/*
 * Checks CardTest's USB card calls against an M1CardReader plugged through
 * ShadowCardReaderConnection. The tests use the reader's blocks, keyA and received fields to set
 * up the card and to see what was sent. plugAndInit must run before the read and write calls,
 * since it plugs the reader and asserts that initUsb succeeded. The last two tests cover calls
 * made without it and a retry after a failed initUsb.
 */
package com.zalvalio.uhplugin.cardtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import devices.M1CardReader;
import devices.ShadowCardReaderConnection;
import host.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardTestUsbTest {
    private static final byte[] CARD_NO = {1, 2, 3, 4};
    private Page page;
    private M1CardReader reader;

    @Before
    public void setUp() throws Exception {
        page = new Page();
    }

    private UsbDevice plugAndInit(byte[] key0) throws Exception {
        // key0 becomes key A of sector 0 on the new card.
        reader = new M1CardReader(CARD_NO, key0);
        UsbDevice device = ShadowCardReaderConnection.plug(page.activity, "/dev/bus/usb/001/002", reader);
        assertEquals("success", page.call("CardTest.initUsb", "{}").getString("msg"));
        return device;
    }

    private String msg(String target) throws Exception {
        // Sends empty options and keeps only the answer's msg.
        return page.call(target, "{}").getString("msg");
    }

    @Test
    public void initUsbWithoutReaderFails() throws Exception {
        JSONObject answer = page.call("CardTest.initUsb", "{\"a\":1,\"b\":2}");
        // With no reader plugged, initUsb answers code 2, result 3 and msg fail, and getUsbFlag
        // then reports the failure.
        assertEquals(2, answer.getIntValue("code"));
        assertEquals(3, answer.getIntValue("result"));
        assertEquals("fail", answer.getString("msg"));
        assertEquals("msg:初始化USB设备失败", msg("CardTest.getUsbFlag"));
    }

    @Test
    public void initUsbOpensTheReader() throws Exception {
        plugAndInit(M1CardReader.FACTORY_KEY);
        assertEquals("msg:初始化USB设备成功", msg("CardTest.getUsbFlag"));
    }

    @Test
    public void readcardGivesTheCardNumber() throws Exception {
        plugAndInit(M1CardReader.FACTORY_KEY);
        // The number bytes 01 02 03 04 read as a little-endian int give 0x04030201 = 67305985.
        assertEquals("NO:67305985", msg("CardTest.readcard"));
    }

    @Test
    public void writecardGivesTheNumberAndHaltsTheCard() throws Exception {
        plugAndInit(M1CardReader.FACTORY_KEY);
        assertEquals("msg:67305985", msg("CardTest.writecard"));
        List<byte[]> received = reader.received;
        // The last packet the reader received is expected to carry 0x07 in byte 1.
        assertEquals(0x07, received.get(received.size() - 1)[1]);
    }

    @Test
    public void readM1GivesTheEndOfBlock16() throws Exception {
        plugAndInit(M1CardReader.FACTORY_KEY);
        for (int i = 0; i < 16; i++) {
            // Block 16 gets F0 to FF, and readM1 answers bytes 8 to 15 of it in hex, F8 to FF.
            reader.blocks[0x10][i] = (byte) (0xF0 + i);
        }
        assertEquals("F8F9FAFBFCFDFEFF", msg("CardTest.readM1"));
    }

    @Test
    public void writeM1WritesThePatternToBlock16() throws Exception {
        plugAndInit(M1CardReader.FACTORY_KEY);
        assertEquals("writeM1:Call Halt Ok", msg("CardTest.writeM1"));
        // Byte 0 becomes 0x20, and bytes 1 to 15 each hold their own index.
        assertArrayEquals(new byte[] {0x20, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, reader.blocks[0x10]);
    }

    @Test
    public void readdataReadsBlock1WithKeyZero() throws Exception {
        plugAndInit(new byte[6]);
        // Byte 8 of block 1 is 0xAB and the rest are zero, so the hex of bytes 8 to 15 is AB
        // followed by zeros.
        reader.blocks[1][8] = (byte) 0xAB;
        JSONObject answer = page.call("CardTest.readdata", "{}");
        assertEquals("success", answer.getString("code"));
        assertEquals("AB00000000000000", answer.getString("result"));
    }

    @Test
    public void aWrongKeyFailsAuthentication() throws Exception {
        plugAndInit(M1CardReader.FACTORY_KEY);
        // Block 16 lies in sector 4 of an M1 card. Changing that sector's key A makes readM1 and
        // writeM1 fail authentication unless writeM1 is given the key in its options.
        reader.keyA[4] = new byte[] {1, 2, 3, 4, 5, 6};
        assertEquals("Call Authentication(A) Error", msg("CardTest.readM1"));
        assertEquals("writeM1:Call Authentication(A) Error", msg("CardTest.writeM1"));
        assertEquals("writeM1:Call Halt Ok", page.call("CardTest.writeM1", "{\"key\":\"010203040506\"}").getString("msg"));
        JSONObject answer = page.call("CardTest.readdata", "{}");
        assertEquals("fail", answer.getString("code"));
        assertEquals("卡校验失败", answer.getString("result"));
    }

    @Test
    public void callsWithoutInitUsbOrReaderSayWhy() throws Exception {
        assertEquals("NO:m_CytaNoDriverUsb is null", msg("CardTest.readcard"));
        // readM1 answers the text null, while readcard and writecard name the missing driver.
        assertEquals("null", msg("CardTest.readM1"));
        assertEquals("msg:m_CytaNoDriverUsb is null", msg("CardTest.writecard"));
        assertEquals("请检查设备是否正常", page.call("CardTest.readdata", "{}").getString("result"));
    }

    @Test
    public void aFailedInitUsbIsTriedAgainAndADetachedReaderIsMissed() throws Exception {
        // A failed initUsb does not stop a later one from succeeding once a reader is plugged.
        assertEquals("fail", page.call("CardTest.initUsb", "{}").getString("msg"));
        UsbDevice device = plugAndInit(new byte[6]);
        assertEquals("success", page.call("CardTest.readdata", "{}").getString("code"));

        // After the detach broadcast, readcard answers with a message in place of the card number.
        page.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NO:没有找到USB读卡器", msg("CardTest.readcard"));
    }
}
