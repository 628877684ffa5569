package app.ble.protocol.model;

/**
 * Device models a session can be built for.
 */
public enum DeviceModel {
    /**
     * AppConfig.setModel builds a session only for PM10, so a new constant needs its own branch
     * there.
     */
    PM10
}
