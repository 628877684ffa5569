package app.ble.protocol.listener;

/**
 * Base of every session listener. onError gets a failure code, or on timeout the code of the step
 * that was waiting ((opcode << 16) | 0x0100).
 */
public interface CommandListener {
    /**
     * Example: a timeout while waiting on opcode 0x95 gives (0x95 << 16) | 0x0100 = 0x950100.
     */
    void onError(int error);
}
