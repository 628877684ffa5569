package app.ble.protocol.listener;

import java.util.List;

/**
 * Hears the end of the value flow (pendingCommand 5, which no command sets): the values received,
 * or onError.
 */
public interface ErrorListener extends CommandListener {
    void onValues(List<Integer> values);
}
