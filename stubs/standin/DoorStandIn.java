/*
 * Stand-in for the door controller, a device that this machine lacks. It works on the two ends of
 * Robolectric's BluetoothSocket: it reads each packet that the library writes (one write, one packet),
 * unmasks it with the same 192-entry key as SendBluetoothDateTool (the placeholder that the code holds),
 * checks its XOR byte and answers in the 36-byte frame that ReceiveBluetoothDateTool reads.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class DoorStandIn extends Thread {
    // placeholder: the 192-entry XOR key shared with the device, as SendBluetoothDateTool holds it
    private static final short[] BT_DATA_KEY = new short[192];

    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private final int deviceId;
    private final Map<Integer, int[]> records = new HashMap<>();
    private final List<String> blacklist = Collections.synchronizedList(new ArrayList<>());

    public DoorStandIn(BluetoothSocket socket, int deviceId) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        this.fromPhone = shadow.getOutputStreamSink();
        this.toPhone = shadow.getInputStreamFeeder();
        this.deviceId = deviceId;
        setDaemon(true);
    }

    /**
     * The record that the door answers to 0x0B (password), 0x0C (Bluetooth) or 0x0D (NFC):
     * year, month, day, hour, minute, then six counts.
     */
    public DoorStandIn record(int cmd, int... startAndCounts) {
        records.put(cmd, startAndCounts);
        return this;
    }

    /** The cards that the door holds on its blacklist, as "AA-BB-CC-DD". */
    public List<String> blacklist() {
        return new ArrayList<>(blacklist);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[256];
        try {
            int n;
            while ((n = fromPhone.read(buffer)) > 0) {
                byte[] answer = answer(buffer, n);
                if (null != answer) {
                    toPhone.write(answer);
                    toPhone.flush();
                }
            }
        } catch (IOException e) {
            // the phone's end has gone
        }
    }

    private byte[] answer(byte[] packet, int length) {
        if (length < 3) {
            return null;
        }
        int offset = packet[length - 1] & 0xff;
        byte[] plain = new byte[length - 1];
        byte xor = 0;
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (packet[i] ^ (byte) BT_DATA_KEY[i + offset]);
            if (i > 0) {
                xor ^= plain[i];
            }
        }
        if (xor != plain[0]) {
            return null;
        }
        int cmd = plain[1];
        int dataLength = plain.length - 2;
        switch (cmd) {
            case 0x20:
                return frame(cmd, (byte) (dataLength != 13 ? 1 : openResult(plain)));
            case 0x0B:
            case 0x0C:
            case 0x0D:
                int[] record = records.getOrDefault(cmd, new int[11]);
                byte[] data = new byte[30];
                data[0] = (byte) (record[0] / 100);
                data[1] = (byte) (record[0] % 100);
                for (int i = 1; i < 5; i++) {
                    data[i + 1] = (byte) record[i];
                }
                for (int i = 0; i < 6; i++) {
                    for (int b = 0; b < 4; b++) {
                        data[6 + i * 4 + b] = (byte) (record[5 + i] >> (24 - 8 * b));
                    }
                }
                return frame(cmd, data);
            case 0x04:
                for (int i = 5; i + 4 <= plain.length; i += 4) {
                    blacklist.add(String.format("%02X-%02X-%02X-%02X", plain[i], plain[i + 1], plain[i + 2], plain[i + 3]));
                }
                return frame(cmd, plain[4]);
            default:
                return null;
        }
    }

    // 0 when the CRC32 of the six time bytes and this door's id matches, 3 (cipher error) when not
    private int openResult(byte[] plain) {
        CRC32 crc32 = new CRC32();
        crc32.update(plain, 2, 6);
        crc32.update(new byte[]{(byte) (deviceId >> 24), (byte) (deviceId >> 16), (byte) (deviceId >> 8), (byte) deviceId});
        long sent = 0;
        for (int i = 10; i < 14; i++) {
            sent = (sent << 8) | (plain[i] & 0xff);
        }
        return sent == crc32.getValue() ? 0 : 3;
    }

    /** A 36-byte answer: 0x75 0x75, the command, the data zone's length, the data, zeros. */
    public static byte[] frame(int cmd, byte... data) {
        byte[] frame = new byte[36];
        frame[0] = 0x75;
        frame[1] = 0x75;
        frame[2] = (byte) cmd;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        return frame;
    }
}
