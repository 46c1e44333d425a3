/*
 * Stand-in device: a Robolectric shadow of NfcB, an NfcB card that answers each transceive with
 * the next answer that a test or run gave it, and throws as a card that left the field would when
 * none is left. Robolectric's own shadow gives connect and isConnected.
 */
package devices;

import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@Implements(NfcB.class)
public class ShadowNfcBCard extends ShadowBasicTagTechnology {
    /** Every frame the card received, in order. */
    public static final List<byte[]> received = new ArrayList<>();
    /** The answers of the next frames, in order. */
    public static final Deque<byte[]> answers = new ArrayDeque<>();

    /** A tag that carries an NfcB card. */
    public static Tag tag(byte[] id) {
        return Tag.createMockTag(id, new int[] {TagTechnology.NFC_B}, new Bundle[] {new Bundle()}, 0);
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        received.add(data.clone());
        byte[] answer = answers.poll();
        if (answer == null) {
            throw new IOException("Transceive failed");
        }
        return answer;
    }
}
