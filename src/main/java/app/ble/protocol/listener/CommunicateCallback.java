package app.ble.protocol.listener;

import app.ble.protocol.model.EcgData;

/**
 * Hears a download: the progress of the record being received, each finished record, and the end.
 */
public interface CommunicateCallback extends CommandListener {
    void onDeleteFailed();

    void onDeleteSucceeded();

    /**
     * BleSessionBase passes progressCount as current and always 100 as total.
     */
    void onProgress(int current, int total);

    void onRecord(EcgData data);

    void onComplete();

    /**
     * The device reports no record to send.
     */
    void onEmpty();
}
