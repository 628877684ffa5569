package app.ble.protocol.listener;

import app.ble.protocol.model.EcgData;

import java.util.List;

/**
 * Hears the end of the record-list flow (pendingCommand 4, which no command sets): the entries
 * received, or onError.
 */
public interface EventListener extends CommandListener {
    void onRecords(List<EcgData> records);
}
