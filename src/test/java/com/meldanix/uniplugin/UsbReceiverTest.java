/*
 * Checks UsbReceiver's static printer connection. An attach broadcast makes it look through the
 * UsbManager's devices and open one with the test's printer ids when permission is held.
 * write2device and read4device then use that connection, which sits in the static field
 * usbConnection; the tests read and clear it by reflection.
 */
package com.meldanix.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import devices.M1CardReader;
import devices.ShadowCardReaderConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcastAttach() {
        // The intent has no device extra, so the receiver must find the printer through
        // UsbManager; idling runs it before the assertions.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBroadcastOpensThePrinterForWritesAndReads() throws Exception {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(
                ShadowCardReaderConnection.usbDevice("/dev/bus/usb/001/007", 0x0483, 0x5743, 7), true);

        broadcastAttach();

        assertTrue(UsbReceiver.hasUsbPrinter());
        byte[] text = "PRINT\n".getBytes("US-ASCII");
        assertTrue(UsbReceiver.write2device(text));
        byte[] sent = new byte[text.length];
        // Read from the static field so that its shadow can hand back the bytes write2device sent.
        UsbDeviceConnection connection = ReflectionHelpers.getStaticField(UsbReceiver.class, "usbConnection");
        shadowOf(connection).readOutgoingData(sent);
        assertArrayEquals(text, sent);
        assertTrue(UsbReceiver.read4device(new byte[4]));
    }

    @Test
    public void aPrinterWithoutPermissionOpensWhenTheAnswerComes() {
        // Cleared first, so a connection opened by another test cannot make hasUsbPrinter true
        // here.
        ReflectionHelpers.setStaticField(UsbReceiver.class, "usbConnection", null);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice printer = ShadowCardReaderConnection.usbDevice("/dev/bus/usb/001/007", 0x0483, 0x5743, 7);
        // Registered without permission, so the attach broadcast leaves no printer open.
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, false);

        broadcastAttach();
        assertFalse(UsbReceiver.hasUsbPrinter());

        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true);
        // Once permission is granted, a broadcast of the permission action addressed to this
        // package opens the printer.
        app.sendBroadcast(new Intent("com.android.usb.USB_PERMISSION").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UsbReceiver.hasUsbPrinter());
    }

    @Test
    public void withoutPrinterNothingIsOpened() {
        // Only an M1 card reader is plugged, so no printer opens and writes fail.
        ShadowCardReaderConnection.plug(app, "/dev/bus/usb/001/002", new M1CardReader(new byte[4], M1CardReader.FACTORY_KEY));

        broadcastAttach();

        assertFalse(UsbReceiver.hasUsbPrinter());
        assertFalse(UsbReceiver.write2device(new byte[] {1}));
    }
}
