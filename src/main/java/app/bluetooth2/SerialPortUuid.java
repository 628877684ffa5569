/*
 * Parses a fixed UUID once when the class loads and creates a Handler per instance; neither is
 * stored.
 */
package app.bluetooth2;

import android.os.Handler;

import java.util.UUID;

public class SerialPortUuid {

    // 串口服务UUID
    static {
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }


    public SerialPortUuid(){

        new Handler();

    }



}
