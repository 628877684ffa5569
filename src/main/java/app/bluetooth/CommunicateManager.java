/*
 * Keeps one RFCOMM link to a single Bluetooth device and passes its traffic to the session given
 * at construction. connect() marks the manager connected and starts a ConnectThread, which opens
 * the socket, starts a ReadThread, resets the session and reports 3 to the listener. Each write()
 * hands its bytes to a new WriteThread, which sends them through the ReadThread's output stream,
 * so writing needs a live ReadThread. The connected flag, the two thread fields and the listener
 * are shared by these threads; disconnect(), a read error and a write error each clear the flag,
 * close the socket and report 4.
 */
package app.bluetooth;

import app.ble.protocol.ByteUtils;
import app.ble.protocol.connection.BaseConnection;
import app.ble.protocol.connection.BleSessionBase;
import app.ble.protocol.callback.ConnectStateCallback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Classic Bluetooth RFCOMM link to one device; received bytes go to the session in 64-byte blocks and
 * writes each run on their own WriteThread.
 */
public class CommunicateManager extends BaseConnection {
    public String tag = "ClassCommunicateManager";
    public BluetoothDevice device;
    public boolean logEnabled = false;
    public ConnectThread connectThread;
    public ReadThread readThread;
    public BluetoothAdapter adapter;
    public BleSessionBase session;
    public ConnectStateCallback statusListener;
    /**
     * When true, connect() only reports 8 and returns, without starting an attempt.
     */
    public boolean failed = false;
    public UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public CommunicateManager(BluetoothDevice device, BleSessionBase session) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        this.device = device;
        this.session = session;
    }

    @Override
    public void connect(ConnectStateCallback listener) {
        if (listener != null) {
            // A null listener leaves in place the one stored by an earlier call.
            statusListener = new WeakReference<>(listener).get();
        }
        if (failed) {
            statusListener.onStateChanged(8);
            return;
        }
        if (connected) return;
        if (adapter == null) return;
        // The flag is set before the socket opens, so a second connect() during a pending attempt
        // returns at once; ConnectThread clears it again if the attempt fails, which allows a
        // retry.
        connected = true;
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    @Override
    public void disconnect() {
        // The connected check makes a repeated call a no-op, so 4 is reported once per link.
        if (connected) {
            Log.i(tag, "主动断开连接");
            connected = false;
            if (readThread != null) {
                // Clearing running only ends the read loop; the socket is closed through
                // connectThread.cancel(), since ConnectThread holds it.
                readThread.running = false;
                readThread = null;
            }
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            if (session != null) {
                // Unlike the read and write error paths, this path keeps the session's state and
                // queue.
                session.connected = false;
            }
            if (statusListener != null) {
                statusListener.onStateChanged(4);
            }
        }
    }

    @Override
    public void write(byte[] data) {
        if (data == null) return;
        if (data.length <= 0) return;
        // The output stream belongs to the ReadThread, so writes made before the link is up or
        // after a teardown has cleared readThread are dropped without notice.
        if (readThread == null) return;
        // The caller does not wait for the send, and a write error is reported only through the
        // listener.
        WriteThread writeThread = new WriteThread(readThread, this, data);
        writeThread.start();

    }

    /**
     * Opens the socket off the caller's thread; its socket is the one that every later cancel()
     * closes.
     */
    public class ConnectThread extends Thread {

        public BluetoothDevice device;
        public BluetoothSocket socket;

        public ConnectThread(BluetoothDevice device) {
            // If socket creation fails, socket stays null and run() ends the attempt at once: it
            // clears connected and reports 7, so a later connect() can try again.
            BluetoothSocket temp = null;
            this.device = device;
            try {
                temp = device.createRfcommSocketToServiceRecord(sppUuid);
            } catch (IOException ignored) {
            }
            socket = temp;
        }

        @Override
        public void run() {
            if (socket == null) {
                connected = false;
                if (statusListener != null) {
                    statusListener.onStateChanged(7);
                }
                return;
            }
            try {
                Log.e(tag, "开始连接");
                socket.connect();
                Log.i(tag, "连接成功");
                // The reader starts before the session is reset, so bytes that arrive at once may reach
                // the session before resetState and resetQueue run.
                readThread = new ReadThread(socket);
                readThread.start();
                if (session != null) {
                    session.resetState();
                    session.resetQueue();
                    session.connected = true;
                }
                if (statusListener != null) {
                    statusListener.onStateChanged(3);
                }
            } catch (IOException e) {
                connected = false;
                cancel();
                if (statusListener != null) {
                    Log.i(tag, "连接异常");
                    statusListener.onStateChanged(7);
                }
            }
        }

        /**
         * Errors from close are ignored, so calling this on an already closed socket does no harm.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Owns the socket's streams: it reads fixed 64-byte blocks for the session and exposes
     * filteredOutput, which WriteThread locks and writes through.
     */
    public class ReadThread extends Thread {
        public BluetoothSocket socket;
        public InputStream inputStream;
        public OutputStream outputStream;
        public FilterOutputStream filteredOutput;
        public volatile boolean running = false;

        public ReadThread(BluetoothSocket socket) {
            this.socket = socket;
            running = true;
            try {
                inputStream = this.socket.getInputStream();
                outputStream = this.socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            filteredOutput = new FilterOutputStream(this.outputStream);//创建过滤器
        }

        @Override
        public void run() {
            while (running) {
                // A new buffer each pass, so the session can keep the array it receives.
                byte[] buffer = new byte[64];
                try {
                    // Bytes are read only once a full 64-byte block is waiting; with fewer, the
                    // loop polls again at once, so a trailing partial block stays unread until
                    // more data arrives.
                    if (inputStream.available() >= 64) {
                        inputStream.read(buffer);
                        if (logEnabled) {
                            Log.e(tag, "收到的数据" + ByteUtils.bytesToString(buffer));
                        }
                        // The session always gets a 64-byte array, one block per call.
                        session.onDataReceived(buffer);
                    }
                } catch (IOException e) {
                    // A read error ends the loop, closes the socket, resets the session and tells the
                    // listener the link is down.
                    connected = false;
                    running = false;
                    if (connectThread != null) {
                        connectThread.cancel();
                        connectThread = null;
                    }
                    if (session != null) {
                        session.connected = false;
                        session.resetState();
                        session.resetQueue();
                    }
                    if (statusListener != null) {
                        statusListener.onStateChanged(4);
                    }
                }
            }
        }
    }
}
