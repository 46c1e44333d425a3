/*
 * Stand-in device: a Robolectric shadow of UsbDeviceConnection that puts a USB card reader (VID
 * 0x051A, PID 0x511B, interface 0 with endpoint 0 bulk IN and endpoint 1 bulk OUT) behind the
 * connection opened to it: an OUT transfer hands the reader a command, an IN transfer takes its
 * answer (Robolectric's own shadow sends IN transfers nowhere). Connections to any other device
 * keep Robolectric's behaviour.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class ShadowCardReaderConnection extends ShadowUsbDeviceConnection {
    public static final int VENDOR_ID = 0x051A;
    public static final int PRODUCT_ID = 0x511B;
    private static final Map<String, M1CardReader> readers = new HashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;

    /** Plugs a reader holding the card into the phone, with permission granted. */
    public static UsbDevice plug(Context context, String name, M1CardReader reader) {
        UsbDevice device = usbDevice(name, VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_VENDOR_SPEC);
        readers.put(name, reader);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** A USB device with one interface: endpoint 0 bulk IN, endpoint 1 bulk OUT. */
    public static UsbDevice usbDevice(String name, int vendorId, int productId, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[] {configuration}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        M1CardReader reader = readers.get(device.getDeviceName());
        if (reader == null) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return reader.give(buffer, length);
        }
        reader.take(Arrays.copyOf(buffer, length));
        return length;
    }
}
