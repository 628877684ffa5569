package app.ble.protocol.connection;

import app.ble.protocol.listener.AlarmListener;
import app.ble.protocol.listener.ChannelListener;
import app.ble.protocol.listener.CommunicateCallback;
import app.ble.protocol.listener.ConfigListener;
import app.ble.protocol.listener.ErrorListener;
import app.ble.protocol.listener.EventListener;
import app.ble.protocol.model.DeviceConfig;
import app.ble.protocol.model.EcgData;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A session with one device: the commands the app sends, the state one command runs on, and the
 * hooks through which a download reaches its callback. The link hands received bytes to
 * onDataReceived and the session writes its requests through connection.
 */
public abstract class BleSessionBase {
    public boolean connected = false;
    public boolean busy = false;
    public boolean closed = false;
    public BaseConnection connection;
    public Timer timer;
    public int timeoutCode;
    public int pendingCommand;
    /**
     * A ConcurrentLinkedQueue lets bytes be added and taken on different threads without a lock.
     */
    public ConcurrentLinkedQueue<Byte> receiveQueue = new ConcurrentLinkedQueue<>();

    public ChannelListener channelListener;
    public ConfigListener configListener;
    public AlarmListener alarmListener;
    public CommunicateCallback communicateCallback;
    public EventListener eventListener;
    public ErrorListener errorListener;

    public DeviceConfig.Mode deleteMode;
    public int deleteParam;
    /**
     * 0: all records, 1: only those not yet uploaded.
     */
    public int downloadMode;
    public DeviceConfig.Mode recordMode;
    public int recordCount;
    /**
     * Position of the record being received, from 1.
     */
    public int recordIndex = 1;
    public List<EcgData> recordList;
    public EcgData currentRecord;
    public int[] samples;
    public int progressStep;
    public int progressCount = 1;
    /**
     * Frames taken from the current group of ten; 10 makes the next frame start a new group.
     */
    public int groupCount = 10;
    public int packetIndex;
    public int commandTarget;
    public List<Integer> valueList;

    /**
     * Deletes the device's records.
     */
    public abstract void deleteData(DeviceConfig.Mode mode, int param, ChannelListener listener);

    public abstract void stopReceiving();

    /**
     * Downloads the records chosen by setDownloadMode.
     */
    public abstract void downloadData(CommunicateCallback callback);

    /**
     * Reads the settings.
     */
    public abstract void getDeviceParams(ConfigListener listener);

    /**
     * Writes the settings.
     */
    public abstract void setDeviceParams(DeviceConfig config, AlarmListener listener);

    public abstract void setPhase(DeviceConfig.Phase phase);

    public abstract void enqueueBytes(byte[] bytes);

    public abstract void setDownloadMode(DeviceConfig.Mode mode);

    /**
     * This only forwards the bytes. Any parsing is up to the subclass's enqueueBytes.
     */
    public void onDataReceived(byte[] data) {
        enqueueBytes(data);
    }

    /**
     * This is the same as finishCommand. It neither clears the queue nor cancels the timer.
     */
    public void resetState() {
        finishCommand();
    }

    public void resetQueue() {
        receiveQueue.clear();
    }

    public void disconnect() {
        // The timer is cancelled before the link closes, so a scheduled timeout does not fire
        // afterwards.
        cancelTimer();
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Ends the running command and puts the download counters back to their start, so the next
     * download begins with its first record.
     */
    public void finishCommand() {
        // This neither cancels the timer nor clears receiveQueue. Callers that need that do it
        // themselves.
        busy = false;
        groupCount = 10;
        packetIndex = 0;
        progressCount = 1;
        recordIndex = 1;
    }

    public void cancelTimer() {
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so it is dropped and the next timeout needs
            // a new one.
            timer.cancel();
            timer = null;
        }
    }

    public void send(byte[] data) {
        // Before a link is set, the frame is dropped without notice.
        if (connection != null) {
            connection.write(data);
        }
    }

    public void waitMillis(long millis) {
        try {
            // This blocks the calling thread. An interrupt ends the wait early and keeps the
            // thread's interrupt flag set.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void onEmptyRecords() {
        if (communicateCallback != null) {
            communicateCallback.onEmpty();
        }
    }

    public void onProgress() {
        if (communicateCallback != null) {
            // The total is always 100, and progressCount starts at 1 after finishCommand.
            communicateCallback.onProgress(progressCount, 100);
        }
    }

    public void onRecordComplete() {
        if (communicateCallback != null) {
            communicateCallback.onRecord(currentRecord);
        }
    }

    public void onDownloadComplete() {
        if (communicateCallback != null) {
            communicateCallback.onComplete();
        }
    }
}
