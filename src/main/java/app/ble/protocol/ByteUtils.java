package app.ble.protocol;

import app.ble.protocol.model.DeviceConfig;

/**
 * Frame checksum and the request frames the sessions don't build inline. A frame is an opcode
 * (bit 7 set), argument bytes of 7 bits each, then the checksum. Each opcode is the one named by
 * the timeout code its sender sets ((opcode << 16) | 0x0100).
 */
public class ByteUtils {

    /**
     * Sum of every byte but the last (the checksum slot), kept to 7 bits.
     */
    public static int checksum(byte[] data) {
        int sum = 0;
        // The loop stops before the last byte, so the checksum slot, empty or already filled,
        // never counts toward its own value.
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0xFF;
        }
        // Keeping 7 bits leaves bit 7 clear, so the checksum never looks like an opcode. Example:
        // frame(0x90) sums 144, and 144 & 0x7F = 16, giving "90 10".
        return sum & 0x7F;
    }

    private static byte[] frame(int opcode, int... args) {
        byte[] out = new byte[args.length + 2];
        out[0] = (byte) opcode;
        for (int i = 0; i < args.length; i++) {
            // Arguments lose everything above 7 bits, so only the opcode byte has bit 7 set.
            out[i + 1] = (byte) (args[i] & 0x7F);
        }
        // The checksum has to be written last, because it reads every byte before it.
        out[out.length - 1] = (byte) checksum(out);
        return out;
    }

    /**
     * Asks for the record counts (reply 0xE0).
     */
    public static byte[] buildStatusRequest() {
        return frame(0x90);
    }

    /**
     * 3: all records, 4: records not yet uploaded, 1: the next record (reply 0xE5).
     */
    public static byte[] buildDownloadRequest(int type) {
        return frame(0x95, type);
    }

    /**
     * 0: send the samples, 1: send the next group, 2: send the group again, 126 or 127: record
     * received.
     */
    public static byte[] buildDataAck(int code) {
        return frame(0x96, code);
    }

    public static byte[] buildRecordListRequest(int type) {
        return frame(0x97, type);
    }

    public static byte[] buildValueAck(int target, int code) {
        return frame(0x98, target, code);
    }

    /**
     * Delete request (reply 0xE9); the mode is sent as its ordinal (ALL 0, UPLOAD 1).
     */
    public static byte[] buildDeleteRequest(DeviceConfig.Mode mode, int param) {
        // The wire value is the enum's position, so reordering DeviceConfig.Mode changes what the
        // device receives.
        return frame(0xB0, mode.ordinal(), param);
    }

    /**
     * Asks for the samples of record index (from 1), low 7 bits first.
     */
    public static byte[] buildRecordRequest(int index) {
        // Example: index 300 is sent as 44, then 2. The largest index that fits in two 7-bit bytes
        // is 16383.
        return frame(0xA0, index, index >> 7);
    }

    /**
     * The tree gives this ack no opcode of its own; 0x91 is the request whose reply is the 0xE1
     * summary it asks for, as 0x90 is answered by 0xE0.
     */
    public static byte[] buildAck() {
        return frame(0x91);
    }

    /**
     * Sent after the last record; it is the frame Pm10Protocol sends at that point, the
     * record-received ack.
     */
    public static byte[] buildStopRequest() {
        return buildDataAck(126);
    }

    /**
     * Hex bytes separated by spaces, e.g. "82 02".
     */
    public static String bytesToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
