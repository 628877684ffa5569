package app.bluetooth;

import app.ble.protocol.Pm10Protocol;
import app.ble.protocol.callback.ConnectStateCallback;
import app.ble.protocol.connection.BleSessionBase;
import app.ble.protocol.model.DeviceModel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Builds the session for the chosen device model and opens its link: the RFCOMM connection of
 * CommunicateManager, whose state codes (3 connected, 4 disconnected, 7 and 8 failed) go to the
 * caller's callback.
 */
public class AppConfig {
    /**
     * Record-received ack: false sends 126, true sends 127.
     */
    public static boolean extendedAck = false;
    /**
     * After a download, false sends a stop request and true the delete-all request.
     */
    public static boolean keepReceiving = false;

    public Context context;
    public boolean logEnabled = false;
    public BleSessionBase session;

    public AppConfig(Context context) {
        this.context = context;
    }

    /**
     * true logs every frame the link reads and writes.
     */
    public void init(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * A new session each time, so no state is left from an earlier flow.
     */
    public void setModel(DeviceModel model, String namePrefix) {
        if (model == DeviceModel.PM10) {
            // Any other model leaves the previous session in place.
            session = new Pm10Protocol();
        }
    }

    /**
     * The link's socket is a secure RFCOMM socket, which pairs with the device itself when it is
     * not bonded yet, so this opens the same link as connectWithoutBond.
     */
    public void connect(BluetoothDevice device, ConnectStateCallback callback) {
        connectWithoutBond(device, callback);
    }

    public void connectWithoutBond(BluetoothDevice device, ConnectStateCallback callback) {
        // setModel must run first. With session null, the assignment to session.connection throws
        // NullPointerException.
        CommunicateManager manager = new CommunicateManager(device, session);
        // The flag is copied when the link is made, so a later init call does not reach a link
        // that is already open.
        manager.logEnabled = logEnabled;
        session.connection = manager;
        manager.connect(callback);
    }

    public void disconnect() {
        // Before setModel this does nothing.
        if (session != null) {
            session.disconnect();
        }
    }
}
