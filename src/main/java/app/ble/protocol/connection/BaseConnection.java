package app.ble.protocol.connection;

import app.ble.protocol.callback.ConnectStateCallback;

/**
 * A link to one device. A session writes its requests through it.
 */
public abstract class BaseConnection {
    /**
     * This is separate from the session's own connected flag, and nothing here keeps the two in
     * step.
     */
    public boolean connected = false;

    public abstract void connect(ConnectStateCallback listener);

    public abstract void disconnect();

    public abstract void write(byte[] data);
}
