/*
 * Runs a Bluetooth LE command-and-reply session with a recording device. Each command method
 * writes one frame: a command byte from 0x82 to 0x85, then data kept to seven bits, then a
 * checksum. Incoming bytes go from enqueueBytes into a shared queue, where a ReceiveThread reads
 * the frame type and then a fixed-length body. That body decides the next step: either send a
 * follow-up request and re-arm the single 5-second timeout, or stop receiving, finish the command
 * and call the listener saved in a shared field. The command methods must store their listener and
 * pendingCommand before writing a frame, because the reader relies on those fields to route the
 * reply.
 */
package app.ble.protocol;

import app.bluetooth.AppConfig;
import app.ble.protocol.connection.BleSessionBase;
import app.ble.protocol.listener.AlarmListener;
import app.ble.protocol.listener.ChannelListener;
import app.ble.protocol.listener.CommandListener;
import app.ble.protocol.listener.CommunicateCallback;
import app.ble.protocol.listener.ConfigListener;
import app.ble.protocol.listener.ErrorListener;
import app.ble.protocol.listener.EventListener;
import app.ble.protocol.model.DeviceConfig;
import app.ble.protocol.model.EcgData;
import app.ecg.EcgParser;

import android.util.Log;


import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Pm10Protocol extends BleSessionBase {
    /**
     * Tag for the error-level log lines written by the reader: the group-resend notices and the
     * device version report.
     */
    public String logTag = "PM10Ble";
    /**
     * Reader draining receiveQueue. enqueueBytes creates it when this field is null, and
     * stopReceiving clears the field, so the next bytes to arrive start a new reader on the same
     * queue.
     */
    public ReceiveThread receiveThread = null;

    /**
     * Starts a delete with a two-byte 0x82 frame. The mode and parameter are only stored here. The
     * reader sends them in a delete request when the 0xF2 version reply arrives while
     * pendingCommand is 3, and the 0xE9 result goes to channelListener.
     */
    @Override
    public void deleteData(DeviceConfig.Mode mode, int param,
                           ChannelListener listener) {
        // A busy or closed session ignores the request without calling any listener.
        if (this.busy) {
            return;
        }
        if (this.closed) {
            return;
        }
        // With a null listener, the channelListener stored by an earlier call stays in place and
        // gets this command's result or timeout.
        if (listener != null) {
            this.channelListener = new WeakReference<>(listener).get();
        }
        this.deleteMode = mode;
        this.deleteParam = param;
        // Value 3 routes the 0xF2 reply to the delete branch, and sends a version error there to
        // channelListener.
        this.pendingCommand = 3;
        byte[] frame = new byte[2];
        frame[0] = -126; // 0x82
        // The checksum is taken while the last byte is still zero, so the checksum slot itself
        // adds nothing to it.
        frame[1] = (byte) ByteUtils.checksum(frame);
        // Error code handed to channelListener if the timer set next fires before a reply cancels
        // it.
        this.timeoutCode = 8519936;
        scheduleTimeout(this.channelListener);
        if (this.connection != null) {
            this.connection.write(frame);
        }
    }

    /**
     * Empties the queue and tells the current reader to exit. The timeout task and the reader both
     * call this, which is why running is volatile. A reader caught mid-frame sees the flag inside
     * readBytes, and its case returns before using the buffer.
     */
    @Override
    public void stopReceiving() {
        if (this.receiveQueue != null) {
            // Dropping leftover bytes keeps them from being read as the start of the next reply's
            // frame.
            this.receiveQueue.clear();
        }
        if (receiveThread != null) {
            receiveThread.running = false;
            receiveThread = null;
        }
    }

    /**
     * Starts downloading stored recordings. The device's 0xF3 reply leads to a status request. Its
     * 0xE0 reply, with pendingCommand 0, gives the record count. From there the reader asks for
     * each record and takes its 0xE5 header and its 0xE6 sample packets, ending in
     * onDownloadComplete.
     */
    @Override
    public void downloadData(CommunicateCallback callback) {
        if (busy) {
            return;
        }
        if (closed) {
            return;
        }
        // finishCommand runs before busy is set, and while busy is set the other command methods
        // return at once.
        finishCommand();
        busy = true;
        if (callback != null) {
            communicateCallback = new WeakReference<>(callback).get();
        }
        // Value 0 sends the 0xE0 reply to the download branch, which reads the count at the offset
        // chosen by downloadMode.
        pendingCommand = 0;
        byte[] frame = new byte[10];
        frame[0] = -125; // 0x83
        Calendar calendar = Calendar.getInstance();
        // The year goes out as an offset from 2000, and the mask on frame[1] keeps it to seven
        // bits.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);
        frame[1] = (byte) (year & Byte.MAX_VALUE);
        frame[2] = (byte) month;
        frame[3] = (byte) day;
        frame[4] = (byte) hour;
        frame[5] = (byte) minute;
        frame[6] = (byte) second;
        // Milliseconds are split into two seven-bit bytes, low first. For example, 999 gives 999 &
        // 127 = 103, and 999 >> 7 = 7, which checks as 7 × 128 + 103.
        frame[7] = (byte) (millis & Byte.MAX_VALUE);
        frame[8] = (byte) (millis >> 7 & Byte.MAX_VALUE);
        frame[9] = (byte) ByteUtils.checksum(frame);
        // Error code passed to communicateCallback if the device does not answer within 5 seconds.
        this.timeoutCode = 8585472;
        scheduleTimeout(this.communicateCallback);
        if (this.connection != null) {
            this.connection.write(frame);
        }
    }

    /**
     * Requests the device settings with a two-byte 0x84 frame. The reader parses the 0xF4 reply
     * into a DeviceConfig and passes it to configListener.
     */
    @Override
    public void getDeviceParams(ConfigListener listener) {
        if (this.busy) {
            return;
        }
        if (this.closed) {
            return;
        }
        if (listener != null) {
            this.configListener = new WeakReference<>(listener).get();
        }
        byte[] frame = new byte[2];
        frame[0] = -124; // 0x84
        // Unlike deleteData, the checksum here is masked to seven bits before it is stored.
        frame[1] = (byte) (ByteUtils.checksum(frame) & Byte.MAX_VALUE);
        this.timeoutCode = 8651008;
        scheduleTimeout(this.configListener);
        if (this.connection != null) {
            this.connection.write(frame);
        }
    }

    /**
     * Checks the heart-rate thresholds, maps each enum setting to its device code, and writes a
     * 14-byte 0x85 frame. The 0xF5 reply then calls alarmListener.onSuccess. A null enum setting
     * is sent as 0, except shield, which is sent as 1.
     */
    @Override
    public void setDeviceParams(DeviceConfig config, AlarmListener listener) {
        int languageCode;
        int durationCode;
        int heartbeatSoundCode;
        int orientationCode;
        int confirmationCode;
        if (this.busy) {
            return;
        }
        if (this.closed) {
            return;
        }
        // The listener is stored before validation, so a threshold error reaches the listener
        // passed in this call.
        if (listener != null) {
            this.alarmListener = new WeakReference<>(listener).get();
        }

        int bradycardia = config.bradycardiaThreshold;
        // The lower heart-rate threshold must be at least 25 and under 300 bpm, and also below the
        // upper one; otherwise the listener gets error 1 and nothing is sent.
        boolean thresholdsValid = bradycardia >= 25 && bradycardia < 300
                && bradycardia < config.tachycardiaThreshold;
        if (!thresholdsValid) {
            // With a null listener argument, the error goes to the alarmListener kept from an
            // earlier call, or to no one.
            CommandListener commandListener = this.alarmListener;
            if (commandListener != null) {
                commandListener.onError(1);
            }
            return;
        }

        // The device codes are not consecutive. Any language not named below, and a null language,
        // are sent as 0.
        DeviceConfig.Language language = config.language;
        if (language != null) {
            switch (language) {
                case ENGLISH:
                    languageCode = 1;
                    break;
                case ITALIAN:
                    languageCode = 2;
                    break;
                case FRENCH:
                    languageCode = 4;
                    break;
                case POLISH:
                    languageCode = 7;
                    break;
                case GERMAN:
                    languageCode = 13;
                    break;
                case JAPANESE:
                    languageCode = 14;
                    break;
                case SPANISH:
                    languageCode = 9;
                    break;
                default:
                    languageCode = 0;
            }
        } else {
            languageCode = 0;
        }
        DeviceConfig.Duration duration = config.duration;
        if (duration != null) {
            // Only the two named durations get their own codes; any other value, or null, is 0.
            switch (duration) {
                case FIFTEENSECONDS:
                    durationCode = 1;
                    break;
                case THIRTYSECONDS:
                    durationCode = 2;
                    break;
                default:
                    durationCode = 0;
            }
        } else {
            durationCode = 0;
        }
        DeviceConfig.ToggleState heartbeatSound = config.heartbeatSound;
        if (heartbeatSound != null) {
            // Only CLOSE maps to 1; every other state, and null, maps to 0.
            switch (heartbeatSound) {
                case CLOSE:
                    heartbeatSoundCode = 1;
                    break;
                default:
                    heartbeatSoundCode = 0;
            }
        } else {
            heartbeatSoundCode = 0;
        }
        DeviceConfig.Orientation orientation = config.orientation;
        if (orientation != null) {
            // The two landscape sides get 1 and 2; any other orientation, or null, is 0.
            switch (orientation) {
                case LANDSCAPE_OFFSIDE:
                    orientationCode = 1;
                    break;
                case LANDSCAPE_LEFT_SIDE:
                    orientationCode = 2;
                    break;
                default:
                    orientationCode = 0;
            }
        } else {
            orientationCode = 0;
        }
        int bradycardiaThreshold = config.bradycardiaThreshold;
        int tachycardiaThreshold = config.tachycardiaThreshold;
        DeviceConfig.SwitchState shield = config.shield;
        if (shield != null) {
            shield.ordinal();
        }
        DeviceConfig.YesNo confirmation = config.flag;
        if (confirmation != null) {
            // YES is sent as 85 and anything else as 0. This is the one data byte stored without a
            // mask, and 85 fits in seven bits anyway.
            switch (confirmation) {
                case YES:
                    confirmationCode = 85;
                    break;
                default:
                    confirmationCode = 0;
            }
        } else {
            confirmationCode = 0;
        }

        // Frame layout: command byte, eight setting bytes (bytes 1–8), two threshold pairs (bytes
        // 9–12), and a checksum (byte 13).
        byte[] payload = new byte[14];
        payload[0] = -123; // 0x85
        payload[1] = (byte) (languageCode & Byte.MAX_VALUE);
        // The ordinal of shield goes out unchanged, or 1 when the setting is null.
        payload[2] = (byte) (shield != null ? shield.ordinal() : 1);
        // waveFilter and measureMode pass straight through, keeping only their low seven bits.
        payload[3] = (byte) (config.waveFilter & Byte.MAX_VALUE);
        payload[4] = (byte) (config.measureMode & Byte.MAX_VALUE);
        payload[5] = (byte) (durationCode & Byte.MAX_VALUE);
        payload[6] = (byte) (heartbeatSoundCode & Byte.MAX_VALUE);
        payload[7] = (byte) confirmationCode;
        payload[8] = (byte) (orientationCode & Byte.MAX_VALUE);
        // Thresholds are sent as seven-bit pairs, high byte first, which is the opposite of the
        // order used when the device reports its values.
        payload[9] = (byte) (bradycardiaThreshold >> 7 & Byte.MAX_VALUE);
        payload[10] = (byte) (bradycardiaThreshold & Byte.MAX_VALUE);
        // For example, a threshold of 60 gives bytes 0 and 60, and 300 gives 2 and 44 (2 × 128 +
        // 44). Only 14 bits fit, so values of 16384 or more lose their high bits.
        payload[11] = (byte) (tachycardiaThreshold >> 7 & Byte.MAX_VALUE);
        payload[12] = (byte) (tachycardiaThreshold & Byte.MAX_VALUE);
        payload[13] = (byte) (ByteUtils.checksum(payload) & Byte.MAX_VALUE);

        // Error code given to alarmListener if no 0xF5 reply arrives in time.
        this.timeoutCode = 8716544;
        scheduleTimeout(this.alarmListener);
        if (this.connection != null) {
            this.connection.write(payload);
        }
    }

    /**
     * Has no effect on this device: nothing is stored or sent.
     */
    @Override
    public void setPhase(DeviceConfig.Phase phase) {
    }

    /**
     * Only one timeout is ever pending, because any earlier timer is cancelled first. If no reply
     * arrives within 5 seconds, receiving stops and the listener gets the current timeoutCode,
     * which is read when the timer fires rather than when it is scheduled. A command schedules it
     * before its frame goes out, so a reply that comes back at once still cancels it.
     */
    public void scheduleTimeout(final CommandListener listener) {
        cancelTimer();
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. Stopping the reader from here makes any readBytes
                    // in progress return early, and its case then exits run.
                    Pm10Protocol.this.stopReceiving();
                    if (listener != null) {
                        listener.onError(Pm10Protocol.this.timeoutCode);
                    }
                }
            }, 5000L);
        }
    }

    /**
     * Offers the bytes to the queue one at a time, in order. This lets the reader take a frame
     * that spans several calls, or several frames that arrive in one call.
     */
    @Override
    public void enqueueBytes(byte[] bytes) {
        if (receiveQueue != null) {
            for (int i = 0; i < bytes.length; i++) {
                receiveQueue.offer(bytes[i]);
            }
        }
        // Starts a reader only when none is referenced. After stopReceiving, the next incoming
        // bytes start a new one.
        if (receiveThread == null) {
            receiveThread = new ReceiveThread(receiveQueue);
            receiveThread.start();
        }
    }

    /**
     * True only when index is valid in both label tables, so callers can read the Chinese and
     * English label at the same index without a bounds error.
     */
    private static boolean hasLabel(int index) {
        return index >= 0 && index < EcgParser.labelsChinese.length
                && index < EcgParser.labelsEnglish.length;
    }

    /**
     * Passes unless the hardware version is at most 1 and both the firmware and protocol versions
     * are 0. For example, 1.0.0 fails, while 1.0.1 and 2.0.0 pass.
     */
    public boolean isVersionAtLeast(int hardwareVer, int firmwareVer, int protocolVer) {
        if (hardwareVer > 1) {
            return true;
        }
        if (firmwareVer > 0) {
            return true;
        }
        return protocolVer > 0;
    }

    /**
     * Ends the pending command and stops the reader before the base class disconnects, so queued
     * bytes are dropped and the reader is told to exit first.
     */
    @Override
    public void disconnect() {
        finishCommand();
        stopReceiving();
        super.disconnect();
    }

    @Override
    public void setDownloadMode(DeviceConfig.Mode mode) {
        if (mode != null) {
            switch (mode) {
                case ALL:
                    this.downloadMode = 0;
                    break;
                case UPLOAD:
                    this.downloadMode = 1;
                    break;
                default:
                    break;
            }
        }
    }

    // Reads response frames from the receive queue and handles them by their first byte.
    public class ReceiveThread extends Thread {
        /**
         * The receiveQueue object in use when this reader was created, shared with enqueueBytes
         * and cleared by stopReceiving.
         */
        public ConcurrentLinkedQueue<Byte> queue = null;
        /**
         * Written by stopReceiving from other threads and read on every pass, so it must stay
         * volatile for the reader to notice the stop.
         */
        public volatile boolean running = false;
        /**
         * Holds the current frame, with the type byte at index 0 and body byte n at index n. The
         * longest frame read is 20 bytes (0xE7).
         */
        public byte[] buffer = new byte[128];

        public ReceiveThread(ConcurrentLinkedQueue<Byte> queue) {
            this.queue = queue;
            this.running = true;
        }

        /**
         * Each pass reads one type byte, then reads that type's fixed body length into buffer
         * starting at index 1. An unrecognised type byte is dropped, and the next byte is tried as
         * a frame start, which lets the reader resynchronise.
         */
        @Override
        public void run() {
            int type;
            int i;
            while (running) {
                // With an empty queue, the loop keeps polling without sleeping until bytes arrive
                // or running is cleared.
                if (queue != null && !queue.isEmpty()) {
                    readBytes(buffer, 0, 1);
                    type = buffer[0];
                    switch (type) {
                        // Seven-byte status reply with two record counts, each a seven-bit pair
                        // sent low byte first: bytes 2–3 and bytes 4–5. For example, byte 2 = 5
                        // and byte 3 = 1 give 1 × 128 + 5 = 133.
                        case -32: // 0xE0
                        {
                            readBytes(buffer, 1, 6);
                            if (!running) return;
                            byte[] frame = new byte[7];
                            for (int idx = 0; idx < 7; idx++) frame[idx] = buffer[idx];
                            // The checksum of the seven copied bytes is compared with byte 6. On a
                            // mismatch, the command ends with error 256.
                            if (EcgParser.checksum(frame) == buffer[6]) {
                                // pendingCommand 0 comes from downloadData and 4 is the
                                // record-list command. For any other value, this reply is consumed
                                // and nothing is sent.
                                int command = pendingCommand;
                                if (command == 0) {
                                    if (downloadMode == 0) {
                                        recordCount = (((buffer[3] & 0x7f) << 7) | (buffer[2] & 0x7f)) & 0xffff;
                                    } else if (downloadMode == 1) {
                                        recordCount = (((buffer[5] & 0x7f) << 7) | (buffer[4] & 0x7f)) & 0xffff;
                                    }
                                    // A count of zero ends the download at once: the reader stops,
                                    // the timer is cancelled and onEmptyRecords reports it.
                                    if (recordCount <= 0) {
                                        stopReceiving();
                                        cancelTimer();
                                        finishCommand();
                                        onEmptyRecords();
                                    } else {
                                        // A fresh list for this download, filled as records are
                                        // handled.
                                        recordList = new ArrayList<>();
                                        if (downloadMode == 0) {
                                            send(ByteUtils.buildDownloadRequest(3));
                                        } else if (downloadMode == 1) {
                                            send(ByteUtils.buildDownloadRequest(4));
                                        }
                                        // From here on, a silent device reports this code to
                                        // communicateCallback instead of the download-start code.
                                        timeoutCode = 9765120;
                                        scheduleTimeout(communicateCallback);
                                    }
                                } else if (command == 4) {
                                    // A null recordMode, or any mode other than ALL, reads the
                                    // second count and asks for the list with request 4.
                                    int mode = 4;
                                    if (recordMode != null) {
                                        switch (recordMode) {
                                            case ALL:
                                                mode = 3;
                                                break;
                                            default:
                                                mode = 4;
                                                break;
                                        }
                                    }
                                    if (mode == 3) {
                                        recordCount = (((buffer[3] & 0x7f) << 7) | (buffer[2] & 0x7f)) & 0xffff;
                                    } else if (mode == 4) {
                                        recordCount = (((buffer[5] & 0x7f) << 7) | (buffer[4] & 0x7f)) & 0xffff;
                                    }
                                    recordList = new ArrayList<>();
                                    // An empty device answers at once with an empty list, with no
                                    // further request sent.
                                    if (recordCount <= 0) {
                                        cancelTimer();
                                        stopReceiving();
                                        finishCommand();
                                        EventListener listEventListener = eventListener;
                                        if (listEventListener != null) {
                                            listEventListener.onRecords(recordList);
                                        }
                                    } else {
                                        send(ByteUtils.buildRecordListRequest(mode));
                                        // Each list entry that follows re-arms the timer with this
                                        // same code.
                                        timeoutCode = 9896192;
                                        scheduleTimeout(eventListener);
                                    }
                                }
                            } else {
                                // A bad checksum goes to communicateCallback on both the download
                                // and the list path.
                                stopReceiving();
                                cancelTimer();
                                finishCommand();
                                if (communicateCallback != null) {
                                    communicateCallback.onError(256);
                                }
                            }
                            break;
                        }
                        // Eighteen-byte record header. Bytes 1–6 hold the date and time, bytes 7–8
                        // the pulse rate (low byte first), bytes 9–14 tag indexes, bytes 15–16 the
                        // sample count (low byte first), and byte 17 the checksum.
                        case -27: // 0xE5
                        {
                            readBytes(buffer, 1, 17);
                            if (!running) {
                                return;
                            }
                            byte[] arrayHeader = new byte[18];
                            for (i = 0; i < 18; i++) {
                                arrayHeader[i] = buffer[i];
                            }
                            if (EcgParser.checksum(arrayHeader) == buffer[17]) {
                                EcgData record = new EcgData();
                                // The masks give each field its width: four bits for the month,
                                // five for the day and hour, six for the minute and second.
                                int year = (buffer[1] & 0x7f) + 2000;
                                int month = (buffer[2] & 0xF);
                                int day = (buffer[3] & 0x1F);
                                int hour = (buffer[4] & 0x1F);
                                int min = (buffer[5] & 0x3F);
                                int sec = (buffer[6] & 0x3F);
                                int pulseRate = ((buffer[7] & 0x7f) | ((buffer[8] & 0x7f) << 7)) & 0xffff;
                                ArrayList<String> tagsChineseList = new ArrayList<String>();
                                ArrayList<String> tagsEnglishList = new ArrayList<String>();
                                ArrayList<Integer> tagsIndexList = new ArrayList<Integer>();
                                // The first tag is added if labelled. Each of the next five is
                                // added when it is non-zero, labelled, and differs from the last
                                // tag added. For example, 3 followed by 3, 5, 5, 3, 0 gives 3, 5,
                                // 3.
                                int tagIdx = buffer[9] & 0x7f;
                                if (hasLabel(tagIdx)) {
                                    tagsChineseList.add(EcgParser.labelsChinese[tagIdx]);
                                    tagsEnglishList.add(EcgParser.labelsEnglish[tagIdx]);
                                    tagsIndexList.add(tagIdx);
                                }
                                for (int idx = 10; idx < 15; idx++) {
                                    if (((buffer[idx] & 0x7f) != tagIdx) && (buffer[idx] != 0)
                                            && hasLabel(buffer[idx] & 0x7f)) {
                                        tagsChineseList.add(EcgParser.labelsChinese[buffer[idx] & 0x7f]);
                                        tagsEnglishList.add(EcgParser.labelsEnglish[buffer[idx] & 0x7f]);
                                        tagIdx = buffer[idx] & 0x7f;
                                        tagsIndexList.add(tagIdx);
                                    }
                                }
                                // For example, byte 15 = 76 and byte 16 = 58 give 58 × 128 + 76 =
                                // 7500 samples.
                                int times = ((buffer[15] & 0x7f) | ((buffer[16] & 0x7f) << 7)) & 0xffff;
                                record.year = year;
                                record.month = month;
                                record.day = day;
                                record.hour = hour;
                                record.minute = min;
                                record.second = sec;
                                record.pulseRate = pulseRate;
                                // Only the English labels are stored on the record.
                                record.tags = tagsEnglishList;
                                record.sampleCount = times;
                                // currentRecord becomes the target of the 0xE6 packets that
                                // follow, until they complete it.
                                currentRecord = record;
                                int sampleCount = currentRecord.sampleCount;
                                // For 7500 samples the step is 75, so with progressCount at 1
                                // onProgress runs at samples 75, 150, up to 7500, at most 100
                                // times. Under 100 samples the step is 0, and no progress is
                                // reported.
                                progressStep = sampleCount / 100;
                                // A new array per record, sized from the header, which the 0xE6
                                // packets fill six at a time at packetIndex × 6.
                                samples = new int[sampleCount];
                                // Ack code 0 is sent once per header, before any sample packet for
                                // this record.
                                byte[] arrStartAck = ByteUtils.buildDataAck(0);
                                if (connection != null) {
                                    connection.write(arrStartAck);
                                }
                                timeoutCode = 9830656;
                                scheduleTimeout(communicateCallback);
                            } else {
                                stopReceiving();
                                cancelTimer();
                                finishCommand();
                                if (communicateCallback != null) {
                                    communicateCallback.onError(256);
                                }
                            }
                            break;
                        }
                        // Seventeen-byte sample packet carrying six samples. The low four bits of
                        // byte 1 number the packet within its group of ten, bit 0x40 marks the
                        // record's last packet, and byte 16 is the checksum.
                        case -26: // 0xE6
                        {
                            readBytes(buffer, 1, 16);
                            if (!running) {
                                return;
                            }
                            // groupCount stays at 10 after a finished group, so it resets here.
                            // That means the first packet of the next group must carry the number
                            // 0.
                            if (groupCount == 10) {
                                groupCount = 0;
                            }
                            byte[] frame = new byte[17];
                            for (i = 0; i < 17; i++) {
                                frame[i] = buffer[i];
                            }
                            // A packet is accepted only when its checksum matches and its number
                            // is the one expected. Anything else, including a skipped or repeated
                            // packet, goes to the resend branch.
                            if (EcgParser.checksum(frame) == buffer[16] && groupCount == (buffer[1] & 0xF)) {
                                int[] frameSamples = EcgParser.unpackSamples6(buffer);
                                // When all six samples fit strictly inside the array, the whole
                                // packet is copied.
                                if (samples != null && ((packetIndex + 1) * 6) < samples.length) {
                                    int pos = packetIndex * 6;
                                    while (pos < (packetIndex + 1) * 6) {
                                        samples[pos] = frameSamples[pos - packetIndex * 6];
                                        pos++;
                                        // Progress is checked after each sample, against the step
                                        // fixed by the header.
                                        if (pos == progressCount * progressStep && progressCount <= 100) {
                                            onProgress();
                                            progressCount++;
                                        }
                                    }
                                } else if (samples != null) {
                                    int pos = packetIndex * 6;
                                    while (pos < samples.length) {
                                        samples[pos] = frameSamples[pos - packetIndex * 6];
                                        pos++;
                                        if (pos == progressCount * progressStep && progressCount <= 100) {
                                            onProgress();
                                            progressCount++;
                                        }
                                    }
                                }
                                groupCount += 1;
                                packetIndex += 1;
                                // After ten accepted packets that are not the last, ack 1 asks for
                                // the next group, and the timer is re-armed.
                                if (groupCount == 10 && (buffer[1] & 0b01000000) == 0) {
                                    send(ByteUtils.buildDataAck(1));
                                    timeoutCode = 9830656;
                                    scheduleTimeout(communicateCallback);
                                } else if ((buffer[1] & 0b01000000) != 0
                                        && packetIndex * 6 >= currentRecord.getSampleLength()) {
                                    currentRecord.setRecordCount(recordCount);
                                    currentRecord.setRecordIndex(recordIndex);
                                    currentRecord.setSamples(samples);
                                    packetIndex = 0;
                                    progressCount = 1;
                                    // The final ack code depends on AppConfig.extendedAck: 126
                                    // without it, 127 with it.
                                    if (!AppConfig.extendedAck) {
                                        send(ByteUtils.buildDataAck(126));
                                    } else {
                                        send(ByteUtils.buildDataAck(127));
                                    }
                                    // The 500 ms pause comes after the final ack and before
                                    // onRecordComplete runs on this thread.
                                    waitMillis(500);
                                    onRecordComplete();
                                    // Setting groupCount to 10 means the next record's first
                                    // packet resets it to 0 and is expected as number 0.
                                    if (recordIndex < recordCount) {
                                        groupCount = 10;
                                        recordIndex += 1;
                                        send(ByteUtils.buildDownloadRequest(1));
                                        timeoutCode = 9765120;
                                        scheduleTimeout(communicateCallback);
                                    } else {
                                        // The last record ends with onDownloadComplete, called
                                        // after the timer is cancelled.
                                        cancelTimer();
                                        cancelTimer();
                                        onDownloadComplete();
                                    }
                                }
                            } else {
                                // The whole group is resent. Subtracting groupCount moves
                                // packetIndex back to the group's first packet: with three packets
                                // accepted from index 20, packetIndex goes from 23 back to 20.
                                // Clearing the queue drops the rest of the group, and ack 2 asks
                                // for it again.
                                Log.e(logTag, "重发本组");
                                waitMillis(200);
                                packetIndex -= groupCount;
                                groupCount = 0;
                                if (receiveQueue != null) {
                                    receiveQueue.clear();
                                }
                                send(ByteUtils.buildDataAck(2));
                                timeoutCode = 9830656;
                                scheduleTimeout(communicateCallback);
                            }
                            break;
                        }
                        // Twenty-byte record-list entry, laid out like the 0xE5 header but shifted
                        // by two. Bytes 1–2 hold the entry index, the date starts at byte 3, and
                        // the checksum is byte 19.
                        case -25: // 0xE7
                        {
                            readBytes(buffer, 1, 19);
                            if (!running) {
                                return;
                            }
                            byte[] frame = new byte[20];
                            for (i = 0; i < 20; i++) {
                                frame[i] = buffer[i];
                            }
                            if (EcgParser.checksum(frame) == buffer[19]) {
                                EcgData entry = new EcgData();
                                // The index is 13 bits, low byte first, because the high byte
                                // keeps only six bits. For example, byte 1 = 3 and byte 2 = 1 give
                                // 131.
                                int index = (((buffer[2] & 0x3f) << 7) | (buffer[1] & 0x7f)) & 0xffff;
                                int year = (buffer[3] & 0x7f) + 2000;
                                int month = (buffer[4] & 0xF);
                                int day = (buffer[5] & 0x1F);
                                int hour = (buffer[6] & 0x1F);
                                int min = (buffer[7] & 0x3F);
                                int sec = (buffer[8] & 0x3F);
                                int pulseRate = (((buffer[10] & 0x7f) << 7) | (buffer[9] & 0x7f)) & 0xffff;
                                ArrayList<String> tagsChineseList = new ArrayList<String>();
                                ArrayList<String> tagsEnglishList = new ArrayList<String>();
                                ArrayList<Integer> tagsIndexList = new ArrayList<Integer>();
                                int tagIdx = buffer[11] & 0x7f;
                                if (hasLabel(tagIdx)) {
                                    tagsChineseList.add(EcgParser.labelsChinese[tagIdx]);
                                    tagsEnglishList.add(EcgParser.labelsEnglish[tagIdx]);
                                    tagsIndexList.add(tagIdx);
                                }
                                for (int idx = 12; idx < 17; idx++) {
                                    if (((buffer[idx] & 0x7f) != tagIdx) && (buffer[idx] != 0)
                                            && hasLabel(buffer[idx] & 0x7f)) {
                                        tagsChineseList.add(EcgParser.labelsChinese[buffer[idx] & 0x7f]);
                                        tagsEnglishList.add(EcgParser.labelsEnglish[buffer[idx] & 0x7f]);
                                        tagIdx = buffer[idx] & 0x7f;
                                        tagsIndexList.add(tagIdx);
                                    }
                                }
                                int times = (((buffer[18] & 0x7f) << 7) | (buffer[17] & 0x7f)) & 0xffff;
                                entry.setIndex(index);
                                entry.year = year;
                                entry.month = month;
                                entry.day = day;
                                entry.hour = hour;
                                entry.minute = min;
                                entry.second = sec;
                                entry.pulseRate = pulseRate;
                                entry.tags = tagsEnglishList;
                                entry.sampleCount = times;
                                recordList.add(entry);
                                // The next entry is requested while the entry's index is below
                                // recordCount. Once it reaches the count, the collected list goes
                                // to eventListener.
                                if (recordCount > entry.index) {
                                    send(ByteUtils.buildRecordListRequest(1));
                                    timeoutCode = 9896192;
                                    scheduleTimeout(eventListener);
                                } else {
                                    stopReceiving();
                                    cancelTimer();
                                    finishCommand();
                                    EventListener listEventListener = eventListener;
                                    if (listEventListener != null) {
                                        listEventListener.onRecords(recordList);
                                    }
                                }
                            } else {
                                // On a checksum mismatch, the listing ends with error 256 to
                                // eventListener, and the entries collected so far are discarded.
                                stopReceiving();
                                cancelTimer();
                                finishCommand();
                                EventListener listEventListener = eventListener;
                                if (listEventListener != null) {
                                    listEventListener.onError(256);
                                }
                            }
                            break;
                        }
                        // Value packets for pendingCommand 5. They use the same group numbering,
                        // last-packet flag and resend handling as 0xE6, but the values are
                        // appended to valueList and the acks go through buildValueAck with
                        // commandTarget.
                        case -24: // 0xE8
                        {
                            readBytes(buffer, 1, 16);
                            if (!running) {
                                return;
                            }
                            if (groupCount == 10) {
                                groupCount = 0;
                            }
                            byte[] arrValueData = new byte[17];
                            for (i = 0; i < 17; i++) {
                                arrValueData[i] = buffer[i];
                            }
                            if (EcgParser.checksum(arrValueData) == buffer[16] && groupCount == (buffer[1] & 0xF)) {
                                int[] values = EcgParser.unpackSamples6(buffer);
                                // Zeros are dropped only from the last packet, so they can pad it.
                                // Zeros in earlier packets are kept.
                                if ((buffer[1] & 0b01000000) == 0) {
                                    for (i = 0; i < values.length; i++) {
                                        valueList.add(Integer.valueOf(values[i]));
                                    }
                                } else {
                                    for (i = 0; i < values.length; i++) {
                                        if (values[i] != 0) {
                                            valueList.add(Integer.valueOf(values[i]));
                                        }
                                    }
                                }
                                groupCount += 1;
                                packetIndex += 1;
                                if (groupCount == 10 && (buffer[1] & 0b01000000) == 0) {
                                    send(ByteUtils.buildValueAck(commandTarget, 1));
                                    timeoutCode = 9830656;
                                    scheduleTimeout(errorListener);
                                } else if ((buffer[1] & 0b01000000) != 0) {
                                    packetIndex = 0;
                                    progressCount = 1;
                                    if (AppConfig.extendedAck) {
                                        send(ByteUtils.buildValueAck(commandTarget, 127));
                                    } else {
                                        send(ByteUtils.buildValueAck(commandTarget, 126));
                                    }
                                    waitMillis(500);
                                    stopReceiving();
                                    cancelTimer();
                                    finishCommand();
                                    ErrorListener valueErrorListener = errorListener;
                                    if (valueErrorListener != null) {
                                        valueErrorListener.onValues(valueList);
                                    }
                                }
                            } else {
                                // The same group rewind as in the sample resend, but acknowledged
                                // through buildValueAck and timed out on errorListener.
                                Log.e(logTag, "重发本组");
                                waitMillis(200);
                                packetIndex -= groupCount;
                                groupCount = 0;
                                if (receiveQueue != null) {
                                    receiveQueue.clear();
                                }
                                send(ByteUtils.buildValueAck(commandTarget, 2));
                                timeoutCode = 9830656;
                                scheduleTimeout(errorListener);
                            }
                            break;
                        }
                        // Five-byte delete result, read without a checksum check. Byte 1 equal to
                        // 1 means success; any other value gives error 1 to channelListener.
                        case -23: // 0xE9
                        {
                            readBytes(buffer, 1, 4);
                            if (!running) {
                                return;
                            }
                            stopReceiving();
                            cancelTimer();
                            finishCommand();
                            if (buffer[1] == 1) {
                                ChannelListener listener = channelListener;
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else {
                                CommandListener listener = channelListener;
                                if (listener != null) {
                                    listener.onError(1);
                                }
                            }
                            break;
                        }
                        // Eight-byte version reply, read without a checksum check. Bytes 1–3 hold
                        // the protocol, firmware and hardware versions, and the log shows them as
                        // hardware.firmware.protocol.
                        case -14: // 0xF2
                        {
                            readBytes(buffer, 1, 7);
                            if (!running) {
                                return;
                            }
                            int protocolVer = buffer[1] & 0x7f;
                            int firmwareVer = buffer[2] & 0x7f;
                            int hardwareVer = buffer[3] & 0x7f;
                            Log.e(logTag, "设备硬件版本 = " + hardwareVer + "." + firmwareVer + "." + protocolVer);
                            // A device that fails the version check ends commands 4, 5 and 3 with
                            // error 255 to their own listeners. Any other pendingCommand is left
                            // as it is.
                            if (!isVersionAtLeast(hardwareVer, firmwareVer, protocolVer)) {
                                int command = pendingCommand;
                                if (command == 4) {
                                    stopReceiving();
                                    cancelTimer();
                                    finishCommand();
                                    EventListener listEventListener = eventListener;
                                    if (listEventListener != null) {
                                        listEventListener.onError(255);
                                    }
                                } else if (command == 5) {
                                    stopReceiving();
                                    cancelTimer();
                                    finishCommand();
                                    ErrorListener valueErrorListener = errorListener;
                                    if (valueErrorListener != null) {
                                        valueErrorListener.onError(255);
                                    }
                                } else if (command == 3) {
                                    stopReceiving();
                                    cancelTimer();
                                    finishCommand();
                                    if (channelListener != null) {
                                        channelListener.onError(255);
                                    }
                                }
                            } else {
                                // A device that passes continues the pending command: a status
                                // request for the list, a start ack for values, or the delete
                                // request.
                                int command = pendingCommand;
                                if (command == 4) {
                                    byte[] arrStatusReq = ByteUtils.buildStatusRequest();
                                    if (connection != null) {
                                        connection.write(arrStatusReq);
                                    }
                                    timeoutCode = 9437440;
                                    scheduleTimeout(eventListener);
                                } else if (command == 5) {
                                    // valueList is recreated before the start ack, so the 0xE8
                                    // packets that follow append to an empty list.
                                    valueList = new ArrayList<>();
                                    byte[] arrValueStart = ByteUtils.buildValueAck(commandTarget, 0);
                                    if (connection != null) {
                                        connection.write(arrValueStart);
                                    }
                                    timeoutCode = 9961728;
                                    scheduleTimeout(errorListener);
                                } else if (command == 3) {
                                    // The mode and parameter come from the last deleteData call.
                                    // The 0xE9 reply to this request is timed with the code below.
                                    send(ByteUtils.buildDeleteRequest(deleteMode, deleteParam));
                                    timeoutCode = 11534592;
                                    scheduleTimeout(channelListener);
                                }
                            }
                            break;
                        }
                        // Three-byte reply to the download start. A matching checksum leads to a
                        // status request, whose 0xE0 reply carries the record counts.
                        case -13: // 0xF3
                        {
                            readBytes(buffer, 1, 2);
                            if (!running) {
                                return;
                            }
                            byte[] frame = new byte[3];
                            for (i = 0; i < 3; i++) {
                                frame[i] = buffer[i];
                            }
                            if (EcgParser.checksum(frame) == buffer[2]) {
                                byte[] arrStatusReq = ByteUtils.buildStatusRequest();
                                if (connection != null) {
                                    connection.write(arrStatusReq);
                                }
                                timeoutCode = 9437440;
                                scheduleTimeout(communicateCallback);
                            } else {
                                stopReceiving();
                                cancelTimer();
                                finishCommand();
                                if (communicateCallback != null) {
                                    communicateCallback.onError(256);
                                }
                            }
                            break;
                        }
                        // Eighteen-byte settings reply, handed whole to EcgParser.parseConfigShort
                        // with no checksum check here. The listener runs before the reader is
                        // stopped.
                        case -12: // 0xF4
                        {
                            readBytes(buffer, 1, 17);
                            if (!running) {
                                return;
                            }
                            DeviceConfig deviceConfig = EcgParser.parseConfigShort(buffer);
                            ConfigListener listener = configListener;
                            if (listener != null) {
                                listener.onSuccess(deviceConfig);
                            }
                            stopReceiving();
                            cancelTimer();
                            finishCommand();
                            break;
                        }
                        // Three-byte reply to setDeviceParams, read without a checksum check. Any
                        // such reply counts as success.
                        case -11: // 0xF5
                        {
                            readBytes(buffer, 1, 2);
                            if (!running) {
                                return;
                            }
                            AlarmListener listener = alarmListener;
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            stopReceiving();
                            cancelTimer();
                            finishCommand();
                            break;
                        }
                        // Unknown type bytes are consumed and ignored, so the next byte is taken
                        // as a possible frame start.
                        default:
                            break;
                    }
                }
            }
        }

        public void readBytes(byte[] target, final int start, int length) {
            // Blocks by spinning until length bytes have been placed starting at start,
            // re-trying the same index while the queue is empty. Returns early, possibly short, as
            // soon as running is cleared, so every caller must test running before trusting the
            // buffer.
            for (int i = start; (i < length + start) && (this.running); i++) {
                if ((this.queue == null) || (this.queue.isEmpty())) {
                    i--;
                } else {
                    target[i] = this.queue.poll().byteValue();
                }
            }
        }
    }
}
