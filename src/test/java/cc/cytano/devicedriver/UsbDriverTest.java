/*
 * Drives UsbDriver with M1CardReaders plugged through ShadowCardReaderConnection and with
 * broadcasts sent on the Activity. It checks the driver's device list, its permission path and its
 * packet exchange. Each test plugs a reader, calls initDevice with a reader index, then reads or
 * writes through callBackReadWriteProcessInterface. That call's buffer carries a length in byte 0
 * and up to 64 data bytes after it. The reader's received list shows what was sent, and its
 * answers queue sets what comes back.
 */
package cc.cytano.devicedriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import devices.M1CardReader;
import devices.ShadowCardReaderConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbDriverTest {
    /**
     * Filled by recorder in call order, so one comparison checks the whole attach and detach
     * sequence.
     */
    private final List<String> events = new ArrayList<>();
    private final IUsbCallBack recorder = new IUsbCallBack() {
        @Override
        public void onUsbAttached(UsbDevice objDevice) {
            events.add("attached " + objDevice.getDeviceName());
        }

        @Override
        public void onUsbDetached(UsbDevice objDevice) {
            events.add("detached " + objDevice.getDeviceName());
        }

        @Override
        public void onUsbError(String strMessage) {
            events.add("error");
        }

        @Override
        public void onUsbCommandIndex(int nCommandIndex) {
        }
    };
    private Activity activity;
    private UsbDriver driver;
    private M1CardReader reader;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        driver = new UsbDriver();
        // A fresh reader for each test, with card number 1,2,3,4 and the factory key, so received
        // and answers start empty.
        reader = new M1CardReader(new byte[] {1, 2, 3, 4}, M1CardReader.FACTORY_KEY);
    }

    private UsbDevice plug() {
        return ShadowCardReaderConnection.plug(activity, "/dev/bus/usb/001/002", reader);
    }

    private void broadcast(String action, UsbDevice device) {
        activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper runs the receivers before this returns, so the assertions that
        // follow see the updated list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDeviceListFollowsAttachAndDetach() {
        // No reader is plugged yet, so initDevice reports false; the later broadcasts still reach
        // the driver.
        assertFalse(driver.initDevice(activity, 0, recorder));
        UsbDevice device = plug();
        // Registered with permission, but with other ids, and it is expected to stay out of the
        // list, which holds one entry after both attaches.
        UsbDevice other = ShadowCardReaderConnection.usbDevice("/dev/bus/usb/001/009", 0x1234, 0x5678, 0xFF);
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(other, true);

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
        assertEquals(1, driver.getUsbDeviceList().size());
        assertNotNull(driver.getUsbDeviceList().get(0).objConnection);

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertTrue(driver.getUsbDeviceList().isEmpty());
        // Only the reader's attach and detach are recorded, none for the other device.
        assertEquals(Arrays.asList("attached " + device.getDeviceName(), "detached " + device.getDeviceName()), events);
    }

    @Test
    public void disconnectDeviceClosesTheReader() {
        plug();
        assertTrue(driver.initDevice(activity, 0, recorder));
        driver.disconnectDevice(activity, false);
        // The entry stays in the list with its connection cleared, and unInitDevice still reports
        // success afterwards.
        assertNull(driver.getUsbDeviceList().get(0).objConnection);
        assertTrue(driver.unInitDevice(activity));
    }

    @Test
    public void theSecondReaderCanBeChosen() {
        plug();
        M1CardReader second = new M1CardReader(new byte[] {5, 6, 7, 8}, M1CardReader.FACTORY_KEY);
        ShadowCardReaderConnection.plug(activity, "/dev/bus/usb/001/003", second);
        // Index 1 picks the second of the two plugged readers.
        assertTrue(driver.initDevice(activity, 1, recorder));
        // Byte 0 is the data length, 1, so byte 1, 0x01, is the whole payload.
        byte[] setCardType = new byte[65];
        setCardType[0] = 1;
        setCardType[1] = 0x01;
        assertTrue(driver.callBackReadWriteProcessInterface(1, false, setCardType));
        assertTrue(driver.callBackReadWriteProcessInterface(1, true, new byte[65]));
        // Counting both readers together checks that one packet went out in all across the write
        // and the read.
        assertEquals(1, reader.received.size() + second.received.size());
    }

    @Test
    public void aReaderWithoutPermissionIsAskedForItAndOpensOnceGranted() {
        UsbDevice device = plug();
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).revokePermission(device, activity.getPackageName());
        assertTrue(driver.initDevice(activity, 0, recorder));
        assertNull(driver.getUsbDeviceList().get(0).objConnection);
        // Without permission, initDevice still returns true with a null connection. A
        // PendingIntent for the permission action is expected to exist; FLAG_NO_CREATE makes
        // getBroadcast return null otherwise.
        assertNotNull(PendingIntent.getBroadcast(activity, 0, new Intent("com.android.example.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // Permission is granted with no further broadcast, so the write itself is expected to open
        // the connection.
        assertTrue(driver.callBackReadWriteProcessInterface(1, false, new byte[65]));
    }

    @Test
    public void afterUnInitDeviceReadsFail() {
        plug();
        assertTrue(driver.initDevice(activity, 0, recorder));
        assertTrue(driver.unInitDevice(activity));
        assertNull(driver.getUsbDeviceList());
        // After unInitDevice the list is null, and a read returns false.
        assertFalse(driver.callBackReadWriteProcessInterface(1, true, new byte[65]));
    }

    @Test
    public void readsSkipEmptyPacketsAndFailShortOnes() {
        plug();
        driver.initDevice(activity, 0, recorder);
        byte[] answer = new byte[64];
        answer[0] = 2;
        answer[2] = 0x55;
        // The all-zero packet comes first and is skipped. The buffer gets the second one: byte 0
        // set to 64, and bytes 1 to 64 a copy of answer.
        reader.answers.add(new byte[64]);
        reader.answers.add(answer);
        byte[] buffer = new byte[65];
        assertTrue(driver.callBackReadWriteProcessInterface(1, true, buffer));
        assertEquals(64, buffer[0]);
        assertArrayEquals(answer, Arrays.copyOfRange(buffer, 1, 65));

        reader.answers.add(new byte[] {1, 0});
        // A two-byte answer fails the read, and so does a 64-byte buffer, one short of 65.
        assertFalse(driver.callBackReadWriteProcessInterface(1, true, new byte[65]));
        assertFalse(driver.callBackReadWriteProcessInterface(1, true, new byte[64]));
    }

    @Test
    public void aLengthOver64IsMaskedIntoTheNextPacket() {
        plug();
        driver.initDevice(activity, 0, recorder);
        byte[] first = new byte[65];
        first[0] = 100;
        assertTrue(driver.callBackReadWriteProcessInterface(1, false, first));
        // A length of 100 is over 64, and the reader is expected to get 0xFF as byte 0.
        assertEquals(-1, reader.received.get(0)[0]);

        byte[] next = new byte[65];
        next[0] = 3;
        next[3] = 0x0F;
        assertTrue(driver.callBackReadWriteProcessInterface(1, false, next));
        // The next packet's byte 3 is expected XORed with 0xFF ^ 100 = 0x9B, so 0x0F arrives as
        // 0x94.
        assertEquals((byte) (0x0F ^ 0xFF ^ 100), reader.received.get(1)[3]);
    }
}
