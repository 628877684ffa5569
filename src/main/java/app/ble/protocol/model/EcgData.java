package app.ble.protocol.model;

import java.util.ArrayList;

/**
 * One record from the device: its time, heart rate, event labels and samples.
 */
public class EcgData {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int pulseRate;
    /**
     * This has no initialiser, so it stays null until something sets it.
     */
    public ArrayList<String> tags;
    public int sampleCount;
    /**
     * 0: one value per sample, 1: two.
     */
    public int channelMode;
    public int[] rawData;
    /**
     * The device's index of this record in its list.
     */
    public int index;
    /**
     * Position of this record in the download (from 1) and the number of records it holds.
     */
    public int recordIndex;
    public int recordCount;

    public int uptime;
    public int hrv;
    public int qt;
    public int st;
    public int pr;
    public int qrs;
    public int triggerCount;
    public int txCount;
    public int restBpm;

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * This returns sampleCount, not rawData.length, and the two are set separately.
     */
    public int getSampleLength() {
        return sampleCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public void setRecordIndex(int recordIndex) {
        this.recordIndex = recordIndex;
    }

    public void setSamples(int[] samples) {
        // The caller's array is kept as is, so later writes to it show up here.
        this.rawData = samples;
    }
}
