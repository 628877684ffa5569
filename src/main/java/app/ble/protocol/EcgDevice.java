/*
 * Runs a BLE session with an ECG recorder. Commands go out as 64-byte frames. Reply bytes are
 * queued by enqueueBytes and read by a background ReceiveThread, which takes one command byte and
 * then the other 63 bytes of each frame. The request methods (downloadData, getDeviceParams,
 * setDeviceParams, deleteData) each write a frame, set pendingCode and arm a 5-second timeout.
 * Each reply branch then either pushes the timeout back and sends the next request, or stops the
 * receiver and notifies a listener. The state field, set before a request, picks how shared reply
 * codes are handled; download progress is shared through currentIndex, sampleIndex, records and
 * the sample arrays.
 */
package app.ble.protocol;

import app.ble.protocol.connection.BleSessionBase;
import app.ble.protocol.model.DeviceConfig;
import app.ble.protocol.model.EcgData;
import app.ble.protocol.listener.AlarmListener;
import app.ble.protocol.listener.ChannelListener;
import app.ble.protocol.listener.CommandListener;
import app.ble.protocol.listener.CommunicateCallback;
import app.ble.protocol.listener.ConfigListener;
import app.ecg.EcgParser;
import app.bluetooth.AppConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Builds the ECG command set on the session base; connection, timer, the listeners and the busy
 * and closed flags are used here but inherited, not declared.
 */
public class EcgDevice extends BleSessionBase {

    /**
     * The only reader of the reply queue. Every handled code is followed by exactly 63 more bytes,
     * so the stream stays aligned on 64-byte frames only while each branch reads its whole block.
     */
    public class ReceiveThread extends Thread {
        /**
         * Shared with enqueueBytes, which offers bytes from the link side while this thread polls
         * them.
         */
        public ConcurrentLinkedQueue<Byte> queue = null;
        /**
         * Volatile so that stopReceiving, called from the timer thread or a caller, is seen by
         * both the loop and readFully, ending the thread after its current step.
         */
        public volatile boolean running = false;
        //data buffer
        public byte[] buffer = new byte[128];

        //create with a queue
        public ReceiveThread(ConcurrentLinkedQueue<Byte> queue) {
            this.queue = queue;
            this.running = true;
        }

        /**
         * Spins without sleeping while the queue is empty. An unknown command byte falls to
         * default and is dropped, so the next byte is read as a new command.
         */
        @Override
        public void run() {
            while (running) {
                //check queue
                if (queue == null || queue.isEmpty()) continue;

                //get command at queue head
                readFully(buffer, 0, 1);
                // readFully returns early with a partly filled buffer once running is cleared, so
                // each branch checks running again before using the data.
                if (!running) break;

                switch (buffer[0]) {

                    //sample block of 24 values, two values per sample
                    case -47: {
                        // Completes the 64-byte frame in buffer; byte 62 is later read as the
                        // last-block marker.
                        readFully(buffer, 1, 63);
                        if (!running) break;

                        //postpone timeout timer
                        scheduleTimeout(communicateCallback);

                        // The timeout was just restarted, so a download fails only after a
                        // 5-second gap between blocks, not after 5 seconds in total.
                        int[] samples = EcgParser.unpackSamples24(buffer);
                        // Copies all 24 values into slot sampleIndex when they fit with room to
                        // spare. Otherwise the else branch copies only up to the end of the array,
                        // so a last block with 10 free slots stores samples[0..9]. When
                        // recordSamples is null the block is only counted.
                        if (recordSamples != null &&
                                (sampleIndex + 1) * 24 < recordSamples.length) {
                            for (int n = sampleIndex * 24;
                                 n < (sampleIndex + 1) * 24;
                                 n++) {
                                recordSamples[n] =
                                        samples[n - sampleIndex * 24];
                                // recordSamples holds two values per sample here, so the threshold
                                // is doubled. With sampleCount 1000, progressStep is 10 and
                                // reportProgress fires at values 20, 40 and so on, capped by
                                // progressCount <= 100. Below 100 samples progressStep is 0 and
                                // nothing is reported.
                                if (n + 1 == progressStep * progressCount * 2) {
                                    if (progressCount <= 100) {
                                        reportProgress();
                                        progressCount++;
                                    }
                                }
                            }
                        } else {
                            if (recordSamples != null) {
                                for (int n = sampleIndex * 24;
                                     n < recordSamples.length;
                                     n++) {
                                    recordSamples[n] =
                                            samples[n - sampleIndex * 24];
                                    if (n + 1 == progressStep * progressCount * 2) {
                                        if (progressCount <= 100) {
                                            reportProgress();
                                            progressCount++;
                                        }
                                    }
                                }
                            }
                        }
                        // sampleIndex counts the blocks received so far for the current record.
                        sampleIndex++;

                        //the sample count check
                        if (records.get(currentIndex - 1).sampleCount > 12 * sampleIndex) {
                            // Each block carries 12 two-value samples, so this waits until 12 ×
                            // blocks reaches sampleCount: 100 samples need at least 9 blocks (108
                            // ≥ 100).
                            break;
                        }

                        //wait for the block marked as last
                        if ((buffer[62] & 0x7f) != 127) {
                            // Even with enough samples, the record completes only on a block whose
                            // byte 62, high bit ignored, is 127. Any other block keeps sampleIndex
                            // counting up.
                            break;
                        }
                        // Resets block and progress counters for the next record before anything
                        // is sent.
                        sampleIndex = 0;
                        progressCount = 1;
                        //expand each pair of recorded values into six values
                        channelSamples = new int[records.get(currentIndex - 1).sampleCount * 6];
                        // The loop also stops when recordSamples runs out, so entries past the
                        // copied pairs keep Java's default 0.
                        for (int n = 0; n < records.get(currentIndex - 1).sampleCount
                                && recordSamples != null
                                && n * 2 + 1 < recordSamples.length; n++) {
                            channelSamples[n * 6] = recordSamples[n * 2 + 1];
                            channelSamples[n * 6 + 1] = recordSamples[n * 2 + 1];
                            channelSamples[n * 6 + 2] = recordSamples[n * 2 + 1] - recordSamples[n * 2]
                                    + 16384;
                            channelSamples[n * 6 + 3] = 32768 -
                                    (recordSamples[n * 2 + 1] + recordSamples[n * 2]) / 2;
                            channelSamples[n * 6 + 4] = recordSamples[n * 2] -
                                    (recordSamples[n * 2 + 1] - 16384) / 2;
                            channelSamples[n * 6 + 5] = recordSamples[n * 2 + 1] -
                                    (recordSamples[n * 2] - 16384) / 2;
                        }
                        // The finished summary from records gets the record count, its 1-based
                        // index and the expanded samples before saveRecord passes it on.
                        currentRecord = records.get(currentIndex - 1);
                        currentRecord.setRecordCount(recordCount);
                        currentRecord.setRecordIndex(currentIndex);
                        currentRecord.setSamples(channelSamples);
                        saveRecord();
                        // While records remain, moves to the next 1-based index and sizes
                        // recordSamples from that record's channelMode. Mode 0 gets sampleCount
                        // values and mode 1 twice that; any other mode keeps the previous array.
                        // Then the record is requested under a new timeout.
                        if (currentIndex < recordCount) {
                            currentIndex++;
                            if (records.get(currentIndex - 1).channelMode == 0) {
                                recordSamples = new int[records.get(currentIndex - 1).sampleCount];
                            } else if (records.get(currentIndex - 1).channelMode == 1) {
                                recordSamples = new int[records.get(currentIndex - 1).sampleCount
                                        * 2];
                            }
                            progressStep = records.get(currentIndex - 1).sampleCount / 100;
                            byte[] out = ByteUtils.buildRecordRequest(currentIndex);
                            if (connection != null) connection.write(out);
                            pendingCode = 10486016;
                            scheduleTimeout(communicateCallback);
                            break;
                        }

                        // After the last record, with AppConfig.keepReceiving off, this thread
                        // sends the stop request, waits 500 ms, resets and reports completion.
                        // With it on, it instead asks to delete all records and leaves the -64
                        // branch to report the result.
                        if (!AppConfig.keepReceiving) {
                            cancelTimeout();
                            byte[] out = ByteUtils.buildStopRequest();
                            if (connection != null) connection.write(out);
                            delay(500);
                            clearBuffers();
                            finish();
                            break;
                        }

                        //send request
                        byte[] out = ByteUtils.buildDeleteRequest(DeviceConfig.Mode.ALL, 0);
                        if (connection != null) connection.write(out);
                        pendingCode = 11534592;
                        scheduleTimeout(communicateCallback);
                    }

                    break;

                    //sample block of 25 values
                    case -48: {
                        //receive a data block and progress
                        readFully(buffer, 1, 63);
                        if (!running) break;

                        //postpone timeout timer
                        scheduleTimeout(communicateCallback);

                        int[] samples = EcgParser.unpackSamples25(buffer);
                        // Twenty-five values per block, one per sample. States other than 0 and 5
                        // read the block and drop it.
                        switch (state) {
                            //state set by downloadData
                            case 0: {
                                //receive ecg samples here
                                for (int n = sampleIndex * 25;
                                     recordSamples != null
                                             && n < recordSamples.length
                                             && n < (sampleIndex + 1) * 25; n++) {
                                    // Copies at most 25 values and stops at the end of
                                    // recordSamples, so a short last block stores only what fits.
                                    recordSamples[n] = samples[n - sampleIndex * 25];
                                    // There is no doubling here: with sampleCount 500,
                                    // progressStep is 5 and progress is reported at values 5, 10
                                    // and so on up to 500.
                                    if (n + 1 == progressCount * progressStep) {
                                        if (progressCount <= 100) {
                                            reportProgress();
                                            progressCount++;
                                        }
                                    }
                                }
                                sampleIndex++;

                                //the sample count check
                                if ((records.get(currentIndex - 1).sampleCount > 25 * sampleIndex)) {
                                    // Waits until 25 × blocks reaches sampleCount: 60 samples
                                    // complete on the third block (75 ≥ 60). No last-block marker
                                    // is checked in this branch.
                                    break;
                                }

                                sampleIndex = 0;
                                progressCount = 1;
                                currentRecord = records.get(currentIndex - 1);
                                currentRecord.setRecordCount(recordCount);
                                currentRecord.setRecordIndex(currentIndex);
                                // Samples are stored as received, with no six-value expansion.
                                currentRecord.setSamples(recordSamples);
                                saveRecord();
                                // Same hand-off as the 24-value branch: request the next record,
                                // or stop or delete after the last one.
                                if (currentIndex < recordCount) {
                                    currentIndex++;
                                    if (records.get(currentIndex - 1).channelMode == 0) {
                                        recordSamples = new int[records.get(currentIndex - 1).sampleCount];
                                    } else if (records.get(currentIndex - 1).channelMode == 1) {
                                        recordSamples = new int[records.get(currentIndex - 1).sampleCount
                                                * 2];
                                    }
                                    progressStep = records.get(currentIndex - 1).sampleCount / 100;
                                    byte[] out = ByteUtils.buildRecordRequest(currentIndex);
                                    if (connection != null) connection.write(out);
                                    pendingCode = 10486016;
                                    scheduleTimeout(communicateCallback);
                                    break;
                                }

                                if (!AppConfig.keepReceiving) {
                                    cancelTimeout();
                                    byte[] out = ByteUtils.buildStopRequest();
                                    if (connection != null) connection.write(out);
                                    delay(500);
                                    clearBuffers();
                                    finish();
                                    break;
                                }

                                //send request
                                byte[] out = ByteUtils.buildDeleteRequest(DeviceConfig.Mode.ALL, 0);
                                if (connection != null) connection.write(out);
                                pendingCode = 11534592;
                                scheduleTimeout(communicateCallback);
                            }
                            break;
                            case 5: {
                                //collect the samples until the block marked as last
                                for (int n = 0; n < samples.length; n++) {
                                    // Every value of every block is appended until the end marker,
                                    // with no sample-count limit; collectedSamples must already
                                    // exist when state 5 blocks arrive.
                                    collectedSamples.add(samples[n]);
                                }
                                // Ends only when byte 62 is exactly 127. Unlike the 24-value
                                // branch the high bit is not masked off, so a byte of 0xFF does
                                // not end collection.
                                if (buffer[62] == 127) {
                                    stopReceiving();
                                    cancelTimeout();
                                    clearBuffers();
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    break;

                    //record count
                    case -32: {
                        //receive a data block
                        readFully(buffer, 1, 63);
                        if (!running) break;

                        //parse record count and save it
                        int count = 0;
                        // The count is 14 bits sent as two 7-bit bytes, low part first: bytes 0x05
                        // and 0x01 give 5 + 128 = 133. The 0xffff mask leaves such values
                        // unchanged.
                        count = buffer[1] & 0x7f;
                        count |= (buffer[2] & 0x7f) << 7;
                        // recordCount is stored in every state, including states with no branch
                        // below.
                        recordCount = count & 0x0000ffff;

                        switch (state) {
                            //state set by downloadData
                            case 0: {
                                // A download that finds no records ends here without sending
                                // anything, reporting through resetRecords.
                                if (recordCount == 0) {
                                    cancelTimeout();
                                    stopReceiving();
                                    resetRecords();
                                    clearBuffers();
                                    break;
                                }

                                // A fresh list gathers the summaries the -31 branch appends. The
                                // acknowledgement goes out with pendingCode 510 and a new timeout.
                                records = new ArrayList<EcgData>();
                                //send acknowledgement
                                byte[] out = ByteUtils.buildAck();
                                if (connection != null) connection.write(out);
                                pendingCode = 510;
                                scheduleTimeout(communicateCallback);
                            }
                            break;
                            case 4: {
                                // State 4 replaces the list before checking the count, so a device
                                // with no records leaves an empty list, and resetRecords is not
                                // called.
                                records = new ArrayList<EcgData>();
                                if (recordCount == 0) {
                                    cancelTimeout();
                                    stopReceiving();
                                    clearBuffers();
                                    break;
                                }

                                //send acknowledgement
                                byte[] out = ByteUtils.buildAck();
                                if (connection != null) connection.write(out);
                                pendingCode = 510;
                                scheduleTimeout(communicateCallback);
                            }
                            break;

                        }
                    }
                    break;

                    //record summary
                    case -31: {
                        //receive a data block
                        readFully(buffer, 1, 63);
                        if (!running) break;

                        //parse record summary and save it
                        EcgData record = EcgParser.parseSummary(buffer);
                        // Appends to the list made by the -32 branch. Summaries are acknowledged
                        // one at a time until records.size() equals recordCount.
                        records.add(record);
                        if (records.size() == recordCount) {
                            switch (state) {
                                //state set by downloadData
                                case 0:{
                                    //set the sample buffer according to the current record summary
                                    if (records.get(currentIndex - 1).channelMode == 0) {
                                        recordSamples = new int[records.get(currentIndex - 1).sampleCount];
                                    } else if (records.get(currentIndex - 1).channelMode == 1) {
                                        recordSamples = new int[records.get(currentIndex - 1).sampleCount
                                                * 2];
                                    }
                                    // progressStep is a hundredth of the sample count by integer
                                    // division, so 1234 samples give 12.
                                    progressStep = records.get(currentIndex - 1).sampleCount / 100;
                                    // downloadData reset currentIndex to 1 through clearBuffers,
                                    // so requesting record 1 matches the array just sized from
                                    // records.get(0).
                                    byte[] out = ByteUtils.buildRecordRequest(1);
                                    if (connection != null) connection.write(out);
                                    pendingCode = 10486016;
                                    scheduleTimeout(communicateCallback);
                                }break;
                                case 4:{
                                    // State 4 wants only the summaries, so once all have arrived
                                    // it stops with records filled and no samples requested.
                                    stopReceiving();
                                    cancelTimeout();
                                    clearBuffers();
                                }break;
                            }
                        } else {
                            //send acknowledgement
                            byte[] out = ByteUtils.buildAck();
                            // Each summary short of recordCount is acknowledged with pendingCode
                            // 510 and a new timeout.
                            if (connection != null) connection.write(out);
                            pendingCode = 510;
                            scheduleTimeout(communicateCallback);
                            break;
                        }
                    }
                    break;

                    //request samples with the stored mode and speed
                    case -14: {

                        //read 1 block
                        readFully(buffer, 1, 63);
                        if (!running) break;

                        //mode
                        int mode = EcgDevice.this.mode;
                        int speed = EcgDevice.this.speed;

                        //send
                        byte[] out = new byte[64];
                        out[0] = -112;
                        out[1] = (byte) mode;
                        out[4] = (byte) speed;
                        if (connection != null) connection.write(out);
                        // A timeout from here reports 9437440 to communicateCallback.
                        pendingCode = 9437440;

                        //schedule receiving timeout
                        scheduleTimeout(communicateCallback);
                    }

                    break;

                    // This block is not used, but it must still be read, or its 63 bytes would be
                    // taken as command bytes.
                    case -16: {

                        //read 1 block and ignore it
                        readFully(buffer, 1, 63);
                        if (!running) break;
                    }
                    break;

                    //device status
                    case -13: {
                        //read 1 block
                        readFully(buffer, 1, 63);
                        if (!running) break;

                        // Any status frame ends the exchange before any listener is called. Byte 1
                        // values other than 0 and 1 notify nobody.
                        stopReceiving();
                        cancelTimeout();
                        clearBuffers();
                        // Byte 1 = 0 passes the parsed config to configListener, set by
                        // getDeviceParams; byte 1 = 1 notifies alarmListener, set by
                        // setDeviceParams.
                        if (buffer[1] == 0) {
                            DeviceConfig config = EcgParser.parseConfigLong(buffer);
                            if (configListener != null) configListener.onSuccess(config);
                            break;
                        } else if (buffer[1] == 1) {
                            if (alarmListener != null) alarmListener.onSuccess();
                        }
                    }
                    break;

                    // Delete result: byte 1 equal to 1 means success. State 0 is the delete sent
                    // after a download, state 3 one sent by deleteData, and any other state gets
                    // no callback.
                    case -64: {
                        //read 1 block
                        readFully(buffer, 1, 63);
                        if (!running) break;

                        stopReceiving();
                        cancelTimeout();
                        clearBuffers();

                        switch (state) {
                            //state set by downloadData
                            case 0: {
                                if (buffer[1] == 1) {
                                    if (communicateCallback != null)
                                        communicateCallback.onDeleteSucceeded();
                                } else {
                                    if (communicateCallback != null)
                                        communicateCallback.onDeleteFailed();
                                }
                            }
                            break;
                            //state set by deleteData
                            case 3: {
                                if (buffer[1] == 1) {
                                    if (channelListener != null) channelListener.onSuccess();
                                } else {
                                    if (channelListener != null)
                                        channelListener.onError(1);
                                }
                            }
                            break;
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        }

        /**
         * Fills buffer[pos .. pos+length-1] from the queue, polling in a tight loop. When the
         * queue is empty, count is stepped back so the same slot is tried again. It returns early,
         * partly filled, once running turns false.
         */
        public void readFully(byte[] buffer, int pos, int length) {
            for (int count = pos; count < length + pos && running; count++) {
                if (queue != null && !queue.isEmpty()) {
                    buffer[count] = queue.poll();
                } else {
                    //retry the same position
                    count--;
                }
            }
        }

    }

    /**
     * Null until the first bytes arrive, and again after stopReceiving; enqueueBytes starts a new
     * thread whenever it is null.
     */
    public ReceiveThread receiver = null;

    /**
     * Restarts the reply deadline. Any earlier timer is cancelled first, and a new one is made
     * only if timer is null afterwards. It fires once after 5000 ms, stops the receiver and passes
     * cb the pendingCode current at that moment, which is the code of the latest request.
     */
    public void scheduleTimeout(final CommandListener cb) {
        cancelTimeout();
        if (timer == null) {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopReceiving();
                    if (cb != null) {
                        cb.onError(pendingCode);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Queues each chunk's bytes in order, dropping them if receiveQueue is null. The receiver
     * starts on the first chunk, and again after stopReceiving, bound to the receiveQueue of that
     * moment.
     */
    @Override
    public void enqueueBytes(byte[] buffer) {
        //queue the received bytes
        if (receiveQueue != null) {
            for (int n = 0; n < buffer.length; n++) {
                receiveQueue.offer(buffer[n]);
            }
        }

        //check and start receiver
        if (receiver == null) {
            receiver = new ReceiveThread(receiveQueue);
            receiver.start();
        }
    }

    /**
     * Cancels the timeout and stops the receiver before the base disconnects, so no late onError
     * fires and the reader thread ends.
     */
    @Override
    public void disconnect() {
        cancelTimeout();
        stopReceiving();
        super.disconnect();
    }

    /**
     * Ignored while busy or closed. A null cb keeps the earlier communicateCallback, but the
     * timeout armed here reports only to the cb passed in.
     */
    @Override
    public void downloadData(CommunicateCallback cb) {
        if (busy) return;
        if (closed) return;
        clearBuffers();
        busy = true;
        if (cb != null) {
            communicateCallback = cb;
        }
        // State 0 makes the -32, -31, -48 and -64 branches take their download paths.
        state = 0;
        //build operation command
        byte[] out = new byte[64];
        // The frame is -126 followed by the local date and time, each field masked to 7 bits.
        out[0] = -126;
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        out[1] = (byte) (year - 2000 & 0x0000007f);
        // The year goes out as high and low 7-bit parts in out[1] and out[2]: 2024 gives 15 and
        // 104.
        out[1] = (byte) (year >> 7 & 0x0000007f);
        out[2] = (byte) (year & 0x0000007f);
        // Calendar.MONTH counts from 0, so adding 1 sends January as 1.
        out[3] = (byte) (c.get(Calendar.MONTH) + 1 & 0x0000007f);
        out[4] = (byte) (c.get(Calendar.DATE) & 0x0000007f);
        out[5] = (byte) (c.get(Calendar.HOUR_OF_DAY) & 0x0000007f);
        out[6] = (byte) (c.get(Calendar.MINUTE) & 0x0000007f);
        out[7] = (byte) (c.get(Calendar.SECOND) & 0x0000007f);
        //send request
        if (connection != null) connection.write(out);
        pendingCode = 8519936;
        //schedule receiving timeout
        scheduleTimeout(cb);
    }

    /**
     * Drops unread bytes, flags the thread to stop and forgets it, so the next enqueueBytes starts
     * a new one. The old thread may still finish the step it is in.
     */
    @Override
    public void stopReceiving() {
        if (receiveQueue != null)
            receiveQueue.clear();
        if (receiver != null) {
            receiver.running = false;
            receiver = null;
        }
    }

    /**
     * Sends a -125 frame with byte 1 left at 0, where setDeviceParams puts 1. The -13 branch gives
     * the parsed config to configListener, which also gets the timeout error.
     */
    @Override
    public void getDeviceParams(ConfigListener cb) {
        if (busy) return;
        if (closed) return;
        if (cb != null) {
            configListener = cb;
        }
        //build get config command
        byte[] out = new byte[64];
        out[0] = -125;
        //send request
        if (connection != null) connection.write(out);
        pendingCode = 8585472;
        //schedule receiving timeout
        scheduleTimeout(configListener);
    }

    @Override
    public void setDeviceParams(DeviceConfig config, AlarmListener cb) {
        if (busy) return;
        if (closed) return;
        if (cb != null) alarmListener = cb;
        // Bradycardia must be 25 to 299 and below tachycardia; otherwise nothing is sent and
        // alarmListener gets onError(1). So 60 and 150 pass, while 20 and 150, or 160 and 150,
        // fail.
        if (config.bradycardiaThreshold >= 25 && config.bradycardiaThreshold < 300 && config.bradycardiaThreshold < config.tachycardiaThreshold) {
            // Languages not listed, and a null language, are sent as 0. Duration, sound and
            // orientation likewise fall back to 0.
            int lang = 0;
            if (config.language != null) {
                switch (config.language) {
                    case ENGLISH:
                        lang = 1;
                        break;
                    case FRENCH:
                        lang = 4;
                        break;
                    case GERMAN:
                        lang = 0x0d;
                        break;
                    case ITALIAN:
                        lang = 2;
                        break;
                    case JAPANESE:
                        lang = 0x0e;
                        break;
                    case POLISH:
                        lang = 0x07;
                        break;
                    default:
                        break;
                }
            }
            int duration = 0;
            if (config.duration != null) {
                switch (config.duration) {
                    case FIFTEENSECONDS:
                        duration = 1;
                        break;
                    case THIRTYSECONDS:
                        duration = 2;
                        break;
                    default:
                        break;
                }
            }
            int heartbeatSound = 0;
            if (config.heartbeatSound != null) {
                switch (config.heartbeatSound) {
                    case CLOSE:
                        heartbeatSound = 1;
                        break;
                    default:
                        break;
                }
            }
            int orientation = 0;
            if (config.orientation != null) {
                switch (config.orientation) {
                    case LANDSCAPE_LEFT_SIDE:
                        orientation = 2;
                        break;
                    case LANDSCAPE_OFFSIDE:
                        orientation = 1;
                        break;
                    default:
                        break;
                }
            }
            int bradycardia = config.bradycardiaThreshold;
            int tachycardia = config.tachycardiaThreshold;
            int confirmation = 0;
            if (config.flag != null) {
                switch (config.flag) {
                    case YES:
                        confirmation = 0x55;
                        break;
                    default:
                        break;
                }
            }

            //build set configuration command
            byte[] out = new byte[64];
            out[0] = -125;
            out[1] = 1;
            out[2] = (byte) (lang & 0x0000007f);
            out[3] = 1;
            out[4] = 1;
            out[5] = 1;
            out[6] = (byte) (duration & 0x0000007f);
            out[7] = (byte) (heartbeatSound & 0x0000007f);
            // 0x55 is sent when the flag is YES, 0 otherwise; it fits in 7 bits, so it needs no
            // mask.
            out[8] = (byte) (confirmation);
            out[9] = (byte) (orientation & 0x0000007f);
            // Each threshold is sent as 14 bits, high 7 bits first: 60 gives 0 and 60, and 150
            // gives 1 and 22. Values of 16384 or more lose their top bits.
            out[10] = (byte) (bradycardia >> 7 & 0x0000007f);
            out[11] = (byte) (bradycardia & 0x0000007f);
            out[12] = (byte) (tachycardia >> 7 & 0x0000007f);
            out[13] = (byte) (tachycardia & 0x0000007f);
            //checksum
            short sum = 0;
            for (int n = 0; n < 64 - 1; n++) {
                sum += out[n] & 0x000000ff;
            }
            out[64 - 1] = (byte) (sum & 0x007f);
            //send request
            if (connection != null) connection.write(out);
            // One above getDeviceParams' code, so a timeout tells the two requests apart.
            pendingCode = 8585473;
            //schedule receiving timeout
            scheduleTimeout(alarmListener);
        } else {
            // Invalid thresholds are reported at once, with no frame written and no timer armed.
            if (alarmListener != null) alarmListener.onError(1);
        }
    }

    /**
     * State 3 sends the -64 reply to channelListener. pendingCode is the same as for the delete
     * sent after a download.
     */
    @Override
    public void deleteData(DeviceConfig.Mode mode, int param, ChannelListener cb) {
        if (busy) return;
        if (closed) return;
        if (cb != null) {
            channelListener = cb;
        }
        state = 3;
        //build sampling request
        byte[] out = ByteUtils.buildDeleteRequest(mode, param);
        //send operation command
        if (connection != null) connection.write(out);
        pendingCode = 11534592;
        scheduleTimeout(channelListener);
    }

    /**
     * Null or unlisted modes keep the previous value, which the -14 branch sends in byte 1.
     */
    @Override
    public void setDownloadMode(DeviceConfig.Mode mode) {
        if (mode != null) {
            switch (mode) {
                case ALL:
                    this.mode = 0;
                    break;
                case UPLOAD:
                    this.mode = 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null or unlisted phases keep the previous value, which the -14 branch sends in byte 4.
     */
    @Override
    public void setPhase(DeviceConfig.Phase speed) {
        if (speed != null) {
            switch (speed) {
                case FAST:
                    this.speed = 0;
                    break;
                case SLOW:
                    this.speed = 1;
                    break;
                default:
                    break;
            }
        }
    }

    // Members only this session uses; its hooks lead to the session base's.
    public int state;
    /**
     * Reported through onError when the timeout fires; each request sets its own value before
     * arming the timer.
     */
    public int pendingCode;
    public int mode;
    public int speed;
    /**
     * 1-based position in records of the record being downloaded; a value of 0 would make
     * records.get fail.
     */
    public int currentIndex = 1;
    /**
     * Blocks received so far for the current record, reset to 0 when it completes.
     */
    public int sampleIndex;
    /**
     * Summaries in the order received, rebuilt by the -32 branch in states 0 and 4.
     */
    public List<EcgData> records;
    /**
     * Raw values for the current record, sized from channelMode: sampleCount values, or twice that
     * for two-value samples.
     */
    public int[] recordSamples;
    /**
     * Six values per sample, built from recordSamples after a 24-value download completes.
     */
    public int[] channelSamples;
    /**
     * Values gathered in state 5 until the end marker arrives.
     */
    public List<Integer> collectedSamples;

    public void cancelTimeout() {
        cancelTimer();
    }

    /**
     * Calls finishCommand and points the download back at the first record and block. It runs on
     * reply paths that end an exchange and at the start of downloadData.
     */
    public void clearBuffers() {
        finishCommand();
        currentIndex = 1;
        sampleIndex = 0;
    }

    /**
     * Called by the sample branches, capped by progressCount <= 100.
     */
    public void reportProgress() {
        onProgress();
    }

    /**
     * Called once a record holds its samples, before the next record is requested.
     */
    public void saveRecord() {
        onRecordComplete();
    }

    /**
     * Blocks the calling thread; the receiver waits 500 ms after the stop request.
     */
    public void delay(int millis) {
        waitMillis(millis);
    }

    /**
     * Called after the last record when AppConfig.keepReceiving is off.
     */
    public void finish() {
        onDownloadComplete();
    }

    /**
     * Called only when a download in state 0 finds zero records.
     */
    public void resetRecords() {
        onEmptyRecords();
    }
}
