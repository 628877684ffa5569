package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the ECG recorder, the device the app syncs with. It advertises itself to the LE
 * scan and serves the PM10 byte protocol on every RFCOMM socket the app opens (see Link). It holds
 * records and settings, answers download, read, write and clear from that state, and pads every
 * reply to whole 64-byte blocks.
 */
public class Recorder {
    /** Name the app's scan filter accepts. */
    public static final String NAME = "EMAY EKG-01";
    public static final String ADDRESS = "00:11:22:33:44:55";

    static volatile Recorder current;

    public final List<Record> records = new ArrayList<>();
    /** When set, the recorder keeps the link but answers nothing. */
    public volatile boolean silent;

    // Settings, as the F4 frame carries them.
    public int language = 1;
    public int shield = 1;
    public int waveFilter = 1;
    public int measureMode = 1;
    public int duration = 1;
    public int sound = 0;
    public int flag = 0;
    /** Bit n set: language code n is supported. */
    public int languages = 1 << 0 | 1 << 1 | 1 << 2 | 1 << 4 | 1 << 13;
    public int orientation = 0;
    public int lower = 50;
    public int upper = 120;

    private List<Record> batch = new ArrayList<>();
    private int cursor;
    private int group;

    public static class Record {
        public final int[] time;
        public final int heartRate;
        public final int[] events;
        public final int[] samples;
        public volatile boolean sent;

        /** time is {year, month, day, hour, minute, second}. */
        public Record(int[] time, int heartRate, int[] events, int[] samples) {
            this.time = time;
            this.heartRate = heartRate;
            this.events = events;
            this.samples = samples;
        }
    }

    /**
     * Puts a recorder in range: Bluetooth on (the LE scanner exists only then), its advertisement
     * known to the scanner, and every RFCOMM socket served by it. Needs the Link shadow.
     */
    public static Recorder install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        byte[] name = NAME.getBytes();
        byte[] advertisement = new byte[name.length + 2];
        advertisement[0] = (byte) (name.length + 1);
        advertisement[1] = 0x09;
        System.arraycopy(name, 0, advertisement, 2, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        current = new Recorder();
        return current;
    }

    /** Hands each RFCOMM socket the app creates to the installed recorder. */
    @Implements(BluetoothDevice.class)
    public static class Link extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // The uuid is ignored: every RFCOMM socket reaches the recorder, whatever service it
            // names, where the platform looks that service up on the device.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Recorder recorder = current;
            if (recorder != null) {
                Thread thread = new Thread(() -> recorder.serve(socket), "recorder");
                thread.setDaemon(true);
                thread.start();
            }
            return socket;
        }
    }

    /** Reads requests until the app closes the socket. */
    void serve(BluetoothSocket socket) {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        byte[] frame = new byte[16];
        int length = 0;
        boolean opened = false;
        try {
            while (true) {
                if (socket.isConnected()) {
                    opened = true;
                } else if (opened) {
                    return;
                }
                if (in.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                int b = in.read();
                if (silent) {
                    continue;
                }
                if ((b & 0x80) != 0) {
                    length = 0;
                } else if (length == 0 || length >= frame.length) {
                    // A body byte with no opcode before it.
                    continue;
                }
                frame[length++] = (byte) b;
                if (length == 1 + bodyLength(frame[0] & 0xFF)) {
                    answer(frame, out);
                    length = 0;
                }
            }
        } catch (IOException | InterruptedException e) {
            // The app went away.
        }
    }

    /**
     * Bytes after the opcode that the recorder waits for: the frame's body where the app's
     * protocol defines it, else only the argument byte it needs (none for 0x90 and 0xB0).
     */
    static int bodyLength(int opcode) {
        switch (opcode) {
            case 0x82:
            case 0x84:
            case 0x95:
            case 0x96:
                return 1;
            case 0x83:
                return 9;
            case 0x85:
                return 13;
            case 0x90:
            case 0xB0:
                return 0;
            default:
                return -1;
        }
    }

    private void answer(byte[] request, OutputStream out) throws IOException {
        int argument = request[1];
        switch (request[0] & 0xFF) {
            case 0x82: // version probe: hardware 2, firmware 1, protocol 1
                send(out, frame(0xF2, 1, 1, 2, 0, 0, 0));
                break;
            case 0x83: // download start
                send(out, frame(0xF3, 0));
                break;
            case 0x90: { // record counts, all and not yet sent
                int unsent = 0;
                for (Record record : records) {
                    unsent += record.sent ? 0 : 1;
                }
                int all = records.size();
                send(out, frame(0xE0, 0, all & 0x7F, all >> 7, unsent & 0x7F, unsent >> 7));
                break;
            }
            case 0x95: // 3 all records, 4 only unsent ones, 1 the next record of that batch
                if (argument == 3 || argument == 4) {
                    batch = new ArrayList<>();
                    for (Record record : records) {
                        if (argument == 3 || !record.sent) {
                            batch.add(record);
                        }
                    }
                    cursor = 0;
                } else if (argument == 1) {
                    cursor++;
                }
                if (cursor < batch.size()) {
                    send(out, header(batch.get(cursor)));
                }
                break;
            case 0x96: // 0 first group, 1 next group, 2 this group again, 126/127 record received
                if (argument == 126 || argument == 127) {
                    batch.get(cursor).sent = true;
                    break;
                }
                group = argument == 0 ? 0 : argument == 1 ? group + 1 : group;
                send(out, sampleGroup(batch.get(cursor).samples, group));
                break;
            case 0x84: { // settings
                int bits = languages;
                send(out, frame(0xF4, language, shield, waveFilter, measureMode, duration,
                        sound, flag, bits & 0x7F, bits >> 7 & 0x7F, bits >> 14 & 0x0F, 0,
                        orientation, lower >> 7, lower & 0x7F, upper >> 7, upper & 0x7F));
                break;
            }
            case 0x85: // new settings: the recorder keeps what it is sent
                language = request[1];
                shield = request[2];
                waveFilter = request[3];
                measureMode = request[4];
                duration = request[5];
                sound = request[6];
                flag = request[7];
                orientation = request[8];
                lower = request[9] << 7 | request[10];
                upper = request[11] << 7 | request[12];
                send(out, frame(0xF5, 0));
                break;
            case 0xB0: // delete all records
                records.clear();
                send(out, frame(0xE9, 1, 0, 0));
                break;
        }
    }

    /** E5: time, heart rate (low, high), up to six event codes, sample count (low, high). */
    private static byte[] header(Record record) {
        int[] t = record.time;
        int[] events = new int[6];
        System.arraycopy(record.events, 0, events, 0, Math.min(6, record.events.length));
        int n = record.samples.length;
        return frame(0xE5, t[0] - 2000, t[1], t[2], t[3], t[4], t[5],
                record.heartRate & 0x7F, record.heartRate >> 7,
                events[0], events[1], events[2], events[3], events[4], events[5],
                n & 0x7F, n >> 7 & 0x7F);
    }

    /**
     * Up to ten E6 frames of six samples each, sequence 0..9; the record's last frame has 0x40.
     * Sample bytes go low byte first with their bit 7 moved into bytes 2 and 3.
     */
    private static byte[] sampleGroup(int[] samples, int group) {
        int frames = (samples.length + 5) / 6;
        int first = group * 10;
        int last = Math.min(first + 10, frames);
        byte[] all = new byte[(last - first) * 17];
        for (int f = first; f < last; f++) {
            byte[] frame = new byte[17];
            frame[0] = (byte) 0xE6;
            frame[1] = (byte) (f % 10 | (f == frames - 1 ? 0x40 : 0));
            for (int i = 4; i < 16; i++) {
                int index = f * 6 + (i - 4) / 2;
                int value = index < samples.length ? samples[index] : 0;
                int b = (i % 2 == 0 ? value : value >> 8) & 0xFF;
                if ((b & 0x80) != 0) {
                    frame[i < 11 ? 2 : 3] |= 1 << (i < 11 ? i - 4 : i - 11);
                }
                frame[i] = (byte) (b & 0x7F);
            }
            frame[16] = checksum(frame);
            System.arraycopy(frame, 0, all, (f - first) * 17, 17);
        }
        return all;
    }

    /** Opcode, fields, then the checksum slot. */
    private static byte[] frame(int opcode, int... fields) {
        byte[] frame = new byte[fields.length + 2];
        frame[0] = (byte) opcode;
        for (int i = 0; i < fields.length; i++) {
            frame[i + 1] = (byte) fields[i];
        }
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    /** Sum of the bytes before the checksum slot, mod 128. */
    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) (sum & 0x7F);
    }

    /** Whole 64-byte blocks, zero-padded: the app's link reads nothing shorter. */
    private static void send(OutputStream out, byte[] reply) throws IOException {
        byte[] padded = new byte[(reply.length + 63) / 64 * 64];
        System.arraycopy(reply, 0, padded, 0, reply.length);
        out.write(padded);
        out.flush();
    }
}
