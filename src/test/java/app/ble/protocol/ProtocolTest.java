/*
 * Robolectric tests that drive Pm10Protocol, EcgDevice and CommunicateManager without a radio.
 * Requests the session writes land in a RecordingLink queue, and replies built with frame() are
 * fed back through onDataReceived. setUp wires one session into an AppConfig that the BlueChain
 * instance uses, with the Screen queue as its download callback, so each test can check written
 * frames and screen events in order. Waits poll with time limits, so a missing frame or event
 * shows up as null instead of a hang. tearDown disconnects the session after every test.
 */
package app.ble.protocol;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.ble.protocol.callback.ConnectStateCallback;
import app.ble.protocol.connection.BaseConnection;
import app.ble.protocol.listener.ErrorListener;
import app.ble.protocol.listener.EventListener;
import app.ble.protocol.model.DeviceConfig;
import app.ble.protocol.model.EcgData;
import app.bluetooth.AppConfig;
import app.bluetooth.CommunicateManager;
import app.bluetooth.WriteThread;
import app.bluetooth2.ThreadHelper;
import app.ecg.EcgParser;

import com.velvolor.ecglib.BlueChain;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Pm10Protocol driven through its session base: requests are caught by a link that records them,
 * replies go in through onDataReceived, as CommunicateManager hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Stands in for the transport: connect and disconnect do nothing, and every write is queued so
     * the test can read the writes back in order.
     */
    static class RecordingLink extends BaseConnection {
        final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();

        @Override
        public void connect(ConnectStateCallback listener) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void write(byte[] data) {
            written.add(data);
        }

        byte[] next() throws InterruptedException {
            // Returns null after three seconds without a write, so the assert that follows fails
            // instead of blocking.
            return written.poll(3, TimeUnit.SECONDS);
        }
    }

    /** What BlueChain hands to the download screen. */
    static class Screen implements BlueChain.EcgDownloadDeviceDataCallback {
        /**
         * Records, progress lines and completion codes share one queue, so tests check their order
         * as well as their content.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        public void onDidScannedDevice(String name, String macAddress) {
        }

        public void onSync() {
        }

        public void onDownloadOneMetaData(HashMap<String, String> ret) {
            events.add(ret);
        }

        public void onDownloadOneMetaDataProgress(int currentIndex, int endIndex) {
        }

        public void onComplete(int errorType, String error) {
            events.add("complete " + errorType);
        }

        public void onInfoProgress(int currentIndex, int endIndex) {
            events.add("record " + currentIndex + "/" + endIndex);
        }

        Object next() throws InterruptedException {
            return events.poll(3, TimeUnit.SECONDS);
        }
    }

    /**
     * Fresh objects for every test, because JUnit creates a new instance for each test method.
     */
    RecordingLink link = new RecordingLink();
    Screen screen = new Screen();
    Pm10Protocol session = new Pm10Protocol();
    BlueChain chain = new BlueChain();

    @Before
    public void setUp() {
        session.connection = link;
        // Marked connected by hand; no real link is opened.
        session.connected = true;
        AppConfig config = new AppConfig(RuntimeEnvironment.getApplication());
        // The chain reaches the session through this config, so calls made through the chain's
        // callback objects act on this same session.
        config.session = session;
        chain.mContecSdk = config;
        chain.mEcgDownloadDeviceDataCallback = screen;
    }

    @After
    public void tearDown() {
        session.disconnect();
    }

    /** A frame of the given bytes with its checksum appended. */
    static byte[] frame(int... values) {
        byte[] out = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        // EcgParser.checksum runs while the last byte is still 0, and its result then fills that
        // byte.
        out[values.length] = EcgParser.checksum(out);
        return out;
    }

    /** A sample frame of the six samples first .. first + 5. */
    static byte[] samples(int seq, int flags, int first) {
        // 16 values plus the checksum make a 17-byte frame; samples sit at positions 4, 6 to 14,
        // and the other positions stay 0. For example, samples(0, 0, 10) carries 10 to 15.
        int[] v = new int[16];
        v[0] = 0xE6;
        // seq and flags are combined by OR into one byte; the tests pass 0x40 as the flag on the
        // last sample frame they send.
        v[1] = seq | flags;
        for (int k = 0; k < 6; k++) {
            v[4 + 2 * k] = first + k;
        }
        return frame(v);
    }

    void feed(byte[] data) {
        session.onDataReceived(data);
    }

    /**
     * Opening shared by the download tests: the first write must start with 0x83, and after the
     * 0xF3 reply the session must send the single-byte 0x90 frame.
     */
    void startDownload() throws InterruptedException {
        session.downloadData(chain.downloadDeviceDataCallback);
        assertEquals((byte) 0x83, link.next()[0]);
        feed(frame(0xF3, 0));
        assertArrayEquals(frame(0x90), link.next());
    }

    @Test
    public void checksumIsTheOneTheRepliesAreCheckedWith() throws InterruptedException {
        // Settings as read: French, switch off, levels 3 and 4, 30 s, sound off, flag set,
        // landscape, thresholds 50 and 120.
        byte[] f4 = frame(0xF4, 4, 0, 3, 4, 2, 1, 85, 0x17, 0x60, 0, 0, 1, 0, 50, 0, 120);
        // No callback is passed, so only the written frame is checked.
        session.setDeviceParams(EcgParser.parseConfigShort(f4), null);
        byte[] sent = link.next();
        // Written back as read, checksum (0x85 + ... + 120) & 0x7F = 0x13.
        assertArrayEquals(new byte[] {(byte) 0x85, 4, 0, 3, 4, 2, 1, 0x55, 1, 0, 50, 0, 120, 0x13}, sent);

        // Cross-checks the two checksum helpers on frames of different kinds and lengths,
        // including one of 0xFF bytes, where a sum of signed bytes goes negative.
        byte[][] frames = {sent, f4, samples(9, 0x40, 0x7F), ByteUtils.buildDataAck(126),
                {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0}};
        for (byte[] f : frames) {
            assertEquals(EcgParser.checksum(f), (byte) ByteUtils.checksum(f));
        }
    }

    @Test
    public void settingsConfirmedBeforeTheWriteReturnsEndOnceWithoutATimeout() throws InterruptedException {
        // Collects every errorType passed to onComplete, so a second completion would show up as a
        // second entry.
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        chain.mEcgSetDeviceParamCallback = new BlueChain.EcgSetDeviceParamCallback() {
            public void onDidScannedDevice(String name, String macAddress) {
            }

            public HashMap<String, String> onSetDeviceParam() {
                return new HashMap<>();
            }

            public void onComplete(int errorType, String errorMessage) {
                codes.add(errorType);
            }
        };
        // The replacement link delivers the confirmation from inside write, and then holds write
        // until onComplete has fired.
        session.connection = new RecordingLink() {
            @Override
            public void write(byte[] data) {
                // The recorder's confirmation is handled before the write call returns.
                feed(frame(0xF5, 0));
                // Parks in 1 ms steps until the first code arrives, so write returns only after
                // completion.
                while (codes.isEmpty()) {
                    LockSupport.parkNanos(1000000);
                }
            }
        };
        byte[] f4 = frame(0xF4, 4, 0, 3, 4, 2, 1, 85, 0x17, 0x60, 0, 0, 1, 0, 50, 0, 120);
        session.setDeviceParams(EcgParser.parseConfigShort(f4), chain.setDeviceParameterCallback);
        assertEquals(0, (int) codes.take());
        // Six more seconds with nothing queued shows that no second completion, such as one from a
        // timeout, follows.
        assertNull(codes.poll(6, TimeUnit.SECONDS));
    }

    @Test
    public void badGroupIsAskedForAgainAndItsResendAccepted() throws InterruptedException {
        startDownload();
        feed(frame(0xE0, 0, 1, 0, 1, 0));
        assertArrayEquals(frame(0x95, 3), link.next());
        // 2024-05-06 07:08:09, 72 bpm, bradycardia, 12 samples.
        feed(frame(0xE5, 24, 5, 6, 7, 8, 9, 72, 0, 9, 0, 0, 0, 0, 0, 12, 0));
        assertArrayEquals(frame(0x96, 0), link.next());

        // Frame 0, then frame 2 out of order: the group is asked for again.
        feed(samples(0, 0, 90));
        feed(samples(2, 0x40, 90));
        // Sequence 2 right after 0 skips 1, so the session asks again with 2; the values 90 onward
        // never reach the record, as the metadata check below shows.
        assertArrayEquals(frame(0x96, 2), link.next());

        // The resend starts again at sequence 0 and brings 10 to 15, then 16 to 21.
        feed(samples(0, 0, 10));
        feed(samples(1, 0x40, 16));
        // After the accepted group, the frame built with 126 is written, and then the record
        // reaches the screen, followed by progress and completion.
        assertArrayEquals(frame(0x96, 126), link.next());
        @SuppressWarnings("unchecked")
        HashMap<String, String> record = (HashMap<String, String>) screen.next();
        assertEquals("2024-05-06 07:08:09", record.get("time"));
        assertEquals("72", record.get("hr"));
        assertEquals("Bradycardia,", record.get("result"));
        // Twelve samples, matching the 12 announced in the 0xE5 header.
        assertEquals("10,11,12,13,14,15,16,17,18,19,20,21", record.get("metadata"));
        assertEquals("record 1/1", screen.next());
        assertEquals("complete 0", screen.next());
        // Nothing more is written after the last record.
        assertNull(link.written.poll());
    }

    @Test
    public void zeroCountEndsTheDownloadWithNoNewData() throws InterruptedException {
        startDownload();
        feed(frame(0xE0, 0, 0, 0, 0, 0));
        // With a count of zero, the session reports ERROR_TYPE_NO_UNDOWNLOAD_REPORT and writes no
        // further request within 300 ms.
        assertEquals("complete " + BlueChain.ERROR_TYPE_NO_UNDOWNLOAD_REPORT, screen.next());
        assertNull(link.written.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * Hears the record-list and value flows, which no command starts: the tests set pendingCommand.
     */
    static class Lists extends LinkedBlockingQueue<Object> implements EventListener, ErrorListener {
        /**
         * Each event becomes one queue entry: a count string for records, the list's text for
         * values and the boxed int for errors, so a single poll can compare any of them.
         */
        public void onRecords(List<EcgData> records) {
            add(records.size() + " records");
        }

        public void onValues(List<Integer> values) {
            add(values.toString());
        }

        public void onError(int error) {
            add(error);
        }
    }

    /** Version and count replies that lead the record-list flow to ask for its one entry. */
    void startList() throws InterruptedException {
        feed(frame(0xF2, 1, 1, 2, 0, 0, 0));
        assertArrayEquals(frame(0x90), link.next());
        feed(frame(0xE0, 0, 0, 0, 1, 0));
        assertArrayEquals(frame(0x97, 4), link.next());
    }

    @Test
    public void recordListEndsAtItsListener() throws InterruptedException {
        Lists heard = new Lists();
        session.eventListener = heard;
        // pendingCommand picks the flow that the replies below feed.
        session.pendingCommand = 4;
        byte[] entry = frame(0xE7, 1, 0, 24, 5, 6, 7, 8, 9, 72, 0, 9, 0, 0, 0, 0, 0, 12, 0);
        startList();
        feed(entry);
        assertEquals("1 records", heard.poll(3, TimeUnit.SECONDS));
        // Index 19 is the checksum byte of the 20-byte entry, so incrementing it breaks only the
        // check.
        entry[19]++; // a bad checksum
        startList();
        feed(entry);
        // The corrupted entry ends at onError with 256 instead of onRecords.
        assertEquals(256, heard.poll(3, TimeUnit.SECONDS));
        startList(); // no answer
        // No entry is fed this time, so the error comes only after the session stops waiting; the
        // poll allows seven seconds for it.
        assertEquals(0x970100, heard.poll(7, TimeUnit.SECONDS));
    }

    @Test
    public void valuesAndAnOldVersionEndAtTheirListener() throws InterruptedException {
        Lists heard = new Lists();
        session.errorListener = heard;
        session.pendingCommand = 5;
        feed(frame(0xF2, 0, 0, 1, 0, 0, 0));
        // This version reply stops the flow with 255 before anything is written; the next link
        // read would otherwise return that write instead of the 0x98 frame.
        assertEquals(255, heard.poll(3, TimeUnit.SECONDS));
        feed(frame(0xF2, 1, 1, 2, 0, 0, 0));
        assertArrayEquals(frame(0x98, 0, 0), link.next());
        feed(frame(0xE8, 0x40, 0, 0, 5, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals("[5, 6]", heard.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void ecgDeviceEndsEmptyAndUnevenDownloads() throws InterruptedException {
        // Driven the same way as the session, but replies arrive as 64-byte blocks.
        EcgDevice device = new EcgDevice();
        device.connection = link;
        device.downloadData(chain.downloadDeviceDataCallback);
        assertEquals((byte) 0x82, link.next()[0]);
        byte[] block = new byte[64];
        block[0] = (byte) 0xE0; // no records
        device.onDataReceived(block);
        assertEquals("complete " + BlueChain.ERROR_TYPE_NO_UNDOWNLOAD_REPORT, screen.next());

        // 30 samples end with the second block of 25.
        EcgData record = new EcgData();
        record.sampleCount = 30;
        record.tags = new ArrayList<>();
        // Record state is set directly, so the data blocks below count as samples of this one
        // record.
        device.records = new ArrayList<>(asList(record));
        device.recordCount = 1;
        device.recordSamples = new int[30];
        block[0] = (byte) 0xD0;
        // The first block brings 25 of the 30 samples; the second brings 25 more, of which only 5
        // are needed, and completes the record.
        device.onDataReceived(block);
        device.onDataReceived(block);
        assertTrue(screen.next() instanceof HashMap);
        assertEquals("record 1/1", screen.next());
        assertEquals("complete 0", screen.next());
        // Disconnected here as well, since tearDown disconnects only session.
        device.disconnect();
    }

    @Test
    public void paramReadWithoutALiveSessionFailsOnAFreshWorker() throws InterruptedException {
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        chain.mEcgGetDeviceParamCallback = new BlueChain.EcgGetDeviceParamCallback() {
            public void onDidScannedDevice(String name, String macAddress) {
            }

            public void onComplete(HashMap<String, String> ret, int errorType, String errorMessage) {
                codes.add(errorType);
            }
        };
        // With no live session and no shared worker, the connect callback has to create a fresh
        // ThreadHelper.
        session.connected = false;
        ThreadHelper.instance = null;
        chain.mGetDeviceParamConnectCallback.onStateChanged(3);
        // The failure is posted, so the main looper is advanced 1.5 s before the error code is
        // checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(BlueChain.ERROR_TYPE_BLUETOOTH_DISCONNECTED, (int) codes.poll(3, TimeUnit.SECONDS));
    }

    /**
     * Makes every socket creation fail, so connect goes straight into its failure path.
     */
    @Implements(BluetoothDevice.class)
    public static class NoSocket extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    @Test
    @Config(shadows = NoSocket.class)
    public void linkFailuresEndTheLinkAndReachTheListener() throws Exception {
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        CommunicateManager manager = new CommunicateManager(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), session);
        manager.connect(states::add);
        assertEquals(7, (int) states.poll(3, TimeUnit.SECONDS));
        manager.connect(null);
        // The second call passes no listener, yet 7 still reaches the queue given to the first
        // call.
        assertEquals(7, (int) states.poll(3, TimeUnit.SECONDS));

        // A read error, then a write error, on a link that is up.
        manager = new CommunicateManager(null, session);
        manager.statusListener = states::add;
        CommunicateManager.ReadThread reader = manager.new ReadThread(Shadow.newInstanceOf(BluetoothSocket.class));
        reader.inputStream = new InputStream() {
            public int read() throws IOException {
                throw new IOException();
            }

            public int available() throws IOException {
                throw new IOException();
            }
        };
        reader.filteredOutput = new FilterOutputStream(new ByteArrayOutputStream()) {
            public void write(int b) throws IOException {
                throw new IOException();
            }
        };
        // The same checks run for the reader and for a writer that shares it: each failure must
        // clear session.connected and report 4.
        for (Runnable failing : new Runnable[] {reader, new WriteThread(reader, manager, frame(0x84))}) {
            // Both flags are set again before each run, so the second case also starts from a live
            // link.
            manager.connected = session.connected = true;
            failing.run();
            assertFalse(session.connected);
            assertEquals(4, (int) states.poll());
        }
    }

    @Test
    public void writesAtOnceGoOutWhole() throws InterruptedException {
        CommunicateManager manager = new CommunicateManager(null, session);
        CommunicateManager.ReadThread reader = manager.new ReadThread(Shadow.newInstanceOf(BluetoothSocket.class));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Each byte parks for 1 ms so the two writers overlap in time and any interleaving would
        // show in the output.
        reader.filteredOutput = new FilterOutputStream(sent) {
            public void write(int b) throws IOException {
                super.write(b);
                LockSupport.parkNanos(1000000);
            }
        };
        Thread first = new WriteThread(reader, manager, "111111".getBytes());
        Thread second = new WriteThread(reader, manager, "222222".getBytes());
        first.start();
        second.start();
        first.join();
        second.join();
        // Either order passes; a mixed string would mean one write was split by the other.
        assertTrue(sent.toString(), asList("111111222222", "222222111111").contains(sent.toString()));
    }
}
