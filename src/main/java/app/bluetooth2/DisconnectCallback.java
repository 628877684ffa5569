package app.bluetooth2;

/**
 * Hears that a GATT link has gone down; BleConnection holds one but calls none of its members.
 */
public interface DisconnectCallback {
}
