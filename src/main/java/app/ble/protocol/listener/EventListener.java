package app.ble.protocol.listener;

/**
 * Listener of the record-list flow; no flow starts it and none of its members is called.
 */
public interface EventListener {
}
