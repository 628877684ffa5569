package app.ble.protocol.listener;

import app.ble.protocol.model.DeviceConfig;

/**
 * Hears the settings the device reports.
 */
public interface ConfigListener extends CommandListener {
    /**
     * Failures and timeouts arrive through onError instead.
     */
    void onSuccess(DeviceConfig deviceConfig);
}
