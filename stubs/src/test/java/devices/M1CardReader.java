/*
 * Stand-in device: the USB card reader's firmware with one Mifare Classic 1K card on it (16
 * sectors of 4 blocks of 16 bytes, zero at first; key A per sector, factory FF..FF unless given).
 * It answers the packets of the cc.cytano stand-in (stubs/src/main/java/cc/cytano/CytaNoDriver):
 * SetCardType, GetCardNo, LoadKey keeps a key, Authentication succeeds when that key is the
 * sector's key A, Read and Write need the block's sector authenticated, Halt ends the
 * authentication. Each answer waits in answers until an IN transfer takes it.
 */
package devices;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class M1CardReader {
    public static final byte[] FACTORY_KEY = {-1, -1, -1, -1, -1, -1};

    public final byte[] cardNo;
    public final byte[][] keyA = new byte[16][];
    public final byte[][] blocks = new byte[64][16];
    /** Every OUT packet, as it came. */
    public final List<byte[]> received = new ArrayList<>();
    /** The packets that the next IN transfers give, in order. */
    public final Deque<byte[]> answers = new ArrayDeque<>();
    private byte[] loadedKey;
    private int authenticatedSector = -1;

    public M1CardReader(byte[] cardNo, byte[] key0) {
        this.cardNo = cardNo;
        Arrays.fill(keyA, FACTORY_KEY);
        keyA[0] = key0;
    }

    void take(byte[] packet) {
        received.add(packet);
        byte[] data = execute(packet);
        byte[] answer = new byte[64];
        answer[0] = (byte) (1 + (data == null ? 0 : data.length));
        answer[1] = (byte) (data == null ? 1 : 0);
        if (data != null) {
            System.arraycopy(data, 0, answer, 2, data.length);
        }
        answers.add(answer);
    }

    int give(byte[] buffer, int length) {
        byte[] answer = answers.poll();
        if (answer == null) {
            return -1;
        }
        int count = Math.min(answer.length, length);
        System.arraycopy(answer, 0, buffer, 0, count);
        return count;
    }

    /** Runs one command; returns its data, or null when it fails. */
    private byte[] execute(byte[] packet) {
        int count = packet[0] & 0xFF;
        if (count < 1 || count > 63) {
            return null;
        }
        int block = packet[2] & 0x3F;
        switch (packet[1]) {
            case 0x01: // SetCardType
                return new byte[0];
            case 0x02: // GetCardNo
                return cardNo.clone();
            case 0x03: // LoadKey: key type, sector, key
                loadedKey = Arrays.copyOfRange(packet, 4, 1 + count);
                return new byte[0];
            case 0x04: // Authentication: key type, sector
                int sector = packet[3] & 0x0F;
                authenticatedSector = Arrays.equals(loadedKey, keyA[sector]) ? sector : -1;
                return authenticatedSector < 0 ? null : new byte[0];
            case 0x05: // Read: block
                return block / 4 == authenticatedSector ? blocks[block].clone() : null;
            case 0x06: // Write: block, 16 bytes
                if (block / 4 != authenticatedSector) {
                    return null;
                }
                System.arraycopy(packet, 3, blocks[block], 0, 16);
                return new byte[0];
            case 0x07: // Halt
                authenticatedSector = -1;
                return new byte[0];
            default:
                return null;
        }
    }
}
