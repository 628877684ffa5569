package app.ble.protocol.listener;

/**
 * Hears the end of a settings write.
 */
public interface AlarmListener extends CommandListener {
    /**
     * Failures and timeouts arrive through onError instead.
     */
    void onSuccess();
}
