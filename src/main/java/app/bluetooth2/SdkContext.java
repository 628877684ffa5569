package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Context and adapter shared by the device flows and the scanner.
 */
public class SdkContext {

    public static SdkContext instance;

    public Context context;

    /**
     * The one adapter: set by each flow's entry point, used to scan and to reach the device.
     */
    public BluetoothAdapter adapter;

    /**
     * The instance is created on first use. Its context and adapter stay null until a flow sets
     * them.
     */
    public static SdkContext getInstance() {
        if (instance == null) {
            synchronized (SdkContext.class) {
                if (instance == null) {
                    instance = new SdkContext();
                }
            }
        }
        return instance;
    }
}
