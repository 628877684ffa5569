package app.ble.protocol.callback;

/**
 * Link state: 3 connected, 4 disconnected, 7 and 8 connection failed.
 */
public interface ConnectStateCallback {
    void onStateChanged(int state);
}
