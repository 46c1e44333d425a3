/*
 * The start: runs the plug-in's modules as a uni-app page would, on a phone that Robolectric
 * emulates. The page is an Activity with NFC present and on; --card plugs the stand-in USB card
 * reader holding one M1 card. Each pair of arguments "Module.method" '{json}' is one call; each
 * answer the module's callback receives is printed on a line, followed by any permission request
 * the Activity received.
 *
 * Usage: example/run [--card NUMBER[:KEY0]] Module.method '{json}' ...
 *   NUMBER: the card's 4 number bytes, 8 hex digits; KEY0: key A of sector 0, 12 hex digits
 *   (factory FF..FF when left out).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import devices.M1CardReader;
import devices.ShadowCardReaderConnection;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String USAGE = "usage: example/run [--card NUMBER[:KEY0]] Module.method '{json}' ...";

    public static void main(String[] args) {
        System.setProperty("host.args", String.join("\0", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String joined = System.getProperty("host.args", "");
        List<String> args = joined.isEmpty() ? Arrays.asList() : Arrays.asList(joined.split("\0", -1));
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(page)).setEnabled(true);
        if (args.size() > 1 && args.get(0).equals("--card")) {
            String card = args.get(1);
            if (!card.matches("\\p{XDigit}{8}(:\\p{XDigit}{12})?")) {
                throw new IllegalArgumentException(USAGE);
            }
            byte[] key0 = card.length() > 8 ? hex(card.substring(9)) : M1CardReader.FACTORY_KEY;
            ShadowCardReaderConnection.plug(page, "/dev/bus/usb/001/002", new M1CardReader(hex(card.substring(0, 8)), key0));
            args = args.subList(2, args.size());
        }
        if (args.size() % 2 != 0) {
            throw new IllegalArgumentException(USAGE);
        }
        UniHost host = new UniHost(page);
        PermissionsRequest shown = null;
        for (int i = 0; i < args.size(); i += 2) {
            String target = args.get(i);
            host.call(target, args.get(i + 1), data -> System.out.println(target + " -> " + data));
            PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
            if (request != null && request != shown) {
                System.out.println("permission request " + request.requestCode + ": "
                        + String.join(", ", request.requestedPermissions));
                shown = request;
            }
        }
    }

    private static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
