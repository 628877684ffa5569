package app.ble.protocol.listener;

/**
 * Hears the end of a delete of the device's records.
 */
public interface ChannelListener extends CommandListener {
    /**
     * Failures and timeouts arrive through onError instead.
     */
    void onSuccess();
}
