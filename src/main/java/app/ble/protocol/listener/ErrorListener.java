package app.ble.protocol.listener;

/**
 * Listener of the value flow; no flow starts it and none of its members is called.
 */
public interface ErrorListener {
}
