package app.bluetooth;

import app.ble.protocol.ByteUtils;

import android.util.Log;

import java.io.IOException;

/**
 * One-shot sender for a single write; the output stream is shared through the ReadThread captured
 * when the write was queued.
 */
public class WriteThread extends Thread {
    private final byte[] data;
    private final CommunicateManager.ReadThread owner;
    private final CommunicateManager manager;

    public WriteThread(CommunicateManager.ReadThread owner, CommunicateManager manager, byte[] data) {
        this.owner = owner;
        this.manager = manager;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            if (owner.filteredOutput != null) {
                // Several WriteThreads can run at once, so the order of writes sent close together
                // is not guaranteed; the lock keeps each one's bytes together.
                synchronized (owner.filteredOutput) {
                    owner.filteredOutput.write(data);
                    owner.filteredOutput.flush();
                }

                if (manager.logEnabled) {
                    Log.e(manager.tag, "写入的数据 = " + ByteUtils.bytesToString(data));
                }
            }
        } catch (IOException e) {
            // A write failure tears the link down like disconnect() and also resets the session state
            // and queue.
            manager.connected = false;
            if (manager.readThread != null) {
                manager.readThread.running = false;
                manager.readThread = null;
            }
            if (manager.connectThread != null) {
                manager.connectThread.cancel();
                manager.connectThread = null;
            }
            if (manager.session != null) {
                manager.session.connected = false;
                manager.session.resetState();
                manager.session.resetQueue();
            }
            if (manager.statusListener != null) {
                manager.statusListener.onStateChanged(4);
            }
        }
    }
}
