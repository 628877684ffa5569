/*
 * Decodes ECG device packets into model objects: a measurement summary, a device configuration in
 * a long and a short layout, and blocks of 25, 24 or 6 16-bit samples. Most fields are 7-bit, so
 * each byte is masked with 0x7F, and wider numbers are joined from 7-bit groups. The sample
 * unpackers first rebuild the eighth bit of each data byte from carrier bytes, writing it into the
 * caller's array, then pair bytes into samples. Event codes index the two label tables, and
 * checksum reduces every byte but the last to a 7-bit sum.
 */
package app.ecg;

import app.ble.protocol.model.DeviceConfig;
import app.ble.protocol.model.EcgData;

import java.util.ArrayList;
import java.util.List;

public class EcgParser {

    /**
     * Reads bytes 1 to 23 of a summary packet, so data needs at least 24 bytes; events become
     * English tags, and unknown event codes are kept out of the tags.
     */
    public static EcgData parseSummary(byte[] data) {
        EcgData ecgData = new EcgData();
        // Uptime puts the low group first: data[1]=0x05 and data[2]=0x02 give 5 | 2<<7 = 261.
        int summaryUptime = ((data[1] & 0x7F) | ((data[2] & 0x7F) << 7)) & 0xFFFF;
        // Heart rate puts the high group first: data[3]=0x01 and data[4]=0x0A give 128 + 10 = 138.
        int summaryHeartRate = (((data[3] & 0x7F) << 7) | (data[4] & 0x7F)) & 0xFFFF;
        int summaryHRV = data[5] & 0x7F;
        int summaryQT = data[6] & 0x7F;
        int summaryST = data[7] & 0x7F;
        int summaryPR = data[8] & 0x7F;
        int summaryQRS = data[9] & 0x7F;
        // Four 7-bit groups, highest first; for example bytes 0,0,1,0 give 128.
        int summaryTxNums = (((data[10] & 0x7F) << 21) | ((data[11] & 0x7F) << 14) | ((data[12] & 0x7F) << 7) | (data[13] & 0x7F)) & 0xFFFF;
        int triggerCounts = ((data[14] & 0x7F) << 7 | (data[15] & 0x7F)) & 0xFFFF;

        // Byte 16 is the first event; it is always put in events, but it only gets a label when it
        // is a known code.
        int currentEvent = data[16] & 0x7F;

        List<String> labels = new ArrayList<>();
        ArrayList<String> labelsEnglish = new ArrayList<>();
        List<Integer> events = new ArrayList<>();

        // isKnownEvent keeps codes above 14 from indexing past the label tables.
        if (isKnownEvent(currentEvent)) {
            labels.add(labelsChinese[currentEvent]);
            labelsEnglish.add(EcgParser.labelsEnglish[currentEvent]);
        }
        events.add(currentEvent);

        // Bytes 17 to 20 add further events, skipping a zero byte and a code equal to the last one
        // added, so a run of repeats counts once: 9 then 9,0,10,10 gives events 9 and 10.
        for (int i = 17; i < 21; i++) {
            if ((data[i] & 0x7F) != currentEvent && data[i] != 0) {
                if (isKnownEvent(data[i] & 0x7F)) {
                    labels.add(labelsChinese[data[i] & 0x7F]);
                    labelsEnglish.add(EcgParser.labelsEnglish[data[i] & 0x7F]);
                }
                currentEvent = (data[i] & 0x7F);
                events.add(currentEvent);
            }
        }

        byte rrRest = data[22];
        int bpmRest = data[23] & 0x7F;
        ecgData.uptime = summaryUptime;
        ecgData.pulseRate = summaryHeartRate;
        ecgData.hrv = summaryHRV;
        ecgData.qt = summaryQT;
        ecgData.st = summaryST;
        ecgData.pr = summaryPR;
        ecgData.qrs = summaryQRS;
        ecgData.triggerCount = triggerCounts;
        ecgData.tags = labelsEnglish;
        ecgData.txCount = summaryTxNums;
        ecgData.restBpm = bpmRest;
        return ecgData;
    }

    /**
     * Long layout: fields start at byte 2, a 40-byte language list fills bytes 9 to 48 and the
     * thresholds sit at 50 to 53, so data needs at least 54 bytes.
     */
    public static DeviceConfig parseConfigLong(byte[] data) {
        DeviceConfig config = new DeviceConfig();
        // Code 9 maps to SPANISH only in parseConfigShort; here it falls to the default and gives
        // null like any other unlisted code.
        switch (data[2] & 0x7F) {
            case 0:
                config.language = DeviceConfig.Language.CHINESE;
                break;
            case 1:
                config.language = DeviceConfig.Language.ENGLISH;
                break;
            case 2:
                config.language = DeviceConfig.Language.ITALIAN;
                break;
            case 4:
                config.language = DeviceConfig.Language.FRENCH;
                break;
            case 13:
                config.language = DeviceConfig.Language.GERMAN;
                break;
            case 14:
                config.language = DeviceConfig.Language.JAPANESE;
                break;
            case 7:
                config.language = DeviceConfig.Language.POLISH;
                break;
            default:
                config.language = null;
                break;
        }
        // shield and flag have no default, so unknown values leave the DeviceConfig default
        // in place.
        switch (data[3] & 0x7F) {
            case 0:
                config.shield = DeviceConfig.SwitchState.CLOSE;
                break;
            case 1:
                config.shield = DeviceConfig.SwitchState.OPEN;
                break;
        }
        config.waveFilter = data[4] & 0x7F;
        config.measureMode = data[5] & 0x7F;
        switch (data[6] & 0x7F) {
            case 0:
                config.duration = DeviceConfig.Duration.TENSECONDS;
                break;
            case 1:
                config.duration = DeviceConfig.Duration.FIFTEENSECONDS;
                break;
            case 2:
                config.duration = DeviceConfig.Duration.THIRTYSECONDS;
                break;
            default:
                config.duration = null;
                break;
        }
        switch (data[7] & 0x7F) {
            case 0:
                config.heartbeatSound = DeviceConfig.ToggleState.OPEN;
                break;
            case 1:
                config.heartbeatSound = DeviceConfig.ToggleState.CLOSE;
                break;
            default:
                config.heartbeatSound = null;
                break;
        }
        switch (data[8] & 0x7F) {
            case 0:
                config.flag = DeviceConfig.YesNo.NO;
                break;
            case 85:
                config.flag = DeviceConfig.YesNo.YES;
                break;
        }
        ArrayList<Integer> items = new ArrayList<>();
        int zeroCount = 0;
        // The first list byte is kept even when zero, later zeros are dropped: 3,0,5,0,... gives
        // [3,5], and 0,0,2,... gives [0,2].
        for (int i = 9; i < 49; i++) {
            int item = data[i] & 0x7F;
            if (item == 0)
                zeroCount++;
            if (i == 9 || item != 0) {
                items.add(item);
            }
        }

        // Only when all 40 bytes are zero does the list end as [0,1]: the zero kept from byte 9
        // plus the added 1.
        if (zeroCount == 40) {
            items.add(1);
        }
        config.supportedLanguages = items;

        switch (data[49] & 0x7F) {
            case 0:
                config.orientation = DeviceConfig.Orientation.PORTRAIT;
                break;
            case 1:
                config.orientation = DeviceConfig.Orientation.LANDSCAPE_OFFSIDE;
                break;
            case 2:
                config.orientation = DeviceConfig.Orientation.LANDSCAPE_LEFT_SIDE;
                break;
            default:
                config.orientation = null;
                break;
        }
        // Both thresholds are two 7-bit groups, high first: 0x00,0x32 gives 50 and 0x01,0x00 gives
        // 128.
        config.bradycardiaThreshold = (((data[50] & 0x7F) << 7) | (data[51] & 0x7F)) & 0xFFFF;
        config.tachycardiaThreshold = ((data[52] & 0x7F) << 7 | (data[53] & 0x7F)) & 0xFFFF;
        return config;
    }

    /**
     * Short layout: the same fields one byte earlier, with the supported languages packed as bit
     * flags in bytes 8 to 10 and orientation at byte 12; byte 11 is not read, and data needs at
     * least 17 bytes.
     */
    public static DeviceConfig parseConfigShort(byte[] data) {
        DeviceConfig config = new DeviceConfig();
        switch (data[1] & 0x7F) {
            case 0:
                config.language = DeviceConfig.Language.CHINESE;
                break;
            case 1:
                config.language = DeviceConfig.Language.ENGLISH;
                break;
            case 2:
                config.language = DeviceConfig.Language.ITALIAN;
                break;
            case 4:
                config.language = DeviceConfig.Language.FRENCH;
                break;
            case 13:
                config.language = DeviceConfig.Language.GERMAN;
                break;
            case 14:
                config.language = DeviceConfig.Language.JAPANESE;
                break;
            case 7:
                config.language = DeviceConfig.Language.POLISH;
                break;
            case 9:
                config.language = DeviceConfig.Language.SPANISH;
                break;
            default:
                config.language = null;
                break;
        }
        switch (data[2] & 0x7F) {
            case 0:
                config.shield = DeviceConfig.SwitchState.CLOSE;
                break;
            case 1:
                config.shield = DeviceConfig.SwitchState.OPEN;
                break;
        }
        config.waveFilter = data[3] & 0x7F;
        config.measureMode = data[4] & 0x7F;
        switch (data[5] & 0x7F) {
            case 0:
                config.duration = DeviceConfig.Duration.TENSECONDS;
                break;
            case 1:
                config.duration = DeviceConfig.Duration.FIFTEENSECONDS;
                break;
            case 2:
                config.duration = DeviceConfig.Duration.THIRTYSECONDS;
                break;
            default:
                config.duration = null;
                break;
        }
        switch (data[6] & 0x7F) {
            case 0:
                config.heartbeatSound = DeviceConfig.ToggleState.OPEN;
                break;
            case 1:
                config.heartbeatSound = DeviceConfig.ToggleState.CLOSE;
                break;
            default:
                config.heartbeatSound = null;
                break;
        }
        switch (data[7] & 0x7F) {
            case 0:
                config.flag = DeviceConfig.YesNo.NO;
                break;
            case 85:
                config.flag = DeviceConfig.YesNo.YES;
                break;
        }
        ArrayList<Integer> items = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Shifting left by 7-i moves bit i to bit 7, so index i is added when bit i is set:
            // byte 8 = 0x05 adds 0 and 2. Byte 9 adds indexes 7 to 13 the same way, and byte 10
            // only its low four bits, as 14 to 17.
            if (((data[8] & 0x7F) << (7 - i) & 0x80) != 0) {
                items.add(i);
            }
        }
        for (int i = 0; i < 7; i++) {
            if (((data[9] & 0x7F) << (7 - i) & 0x80) != 0) {
                items.add(i + 7);
            }
        }

        for (int i = 0; i < 4; i++) {
            if (((data[10] & 0x7F) << (7 - i) & 0x80) != 0) {
                items.add(i + 14);
            }
        }
        config.supportedLanguages = items;

        switch (data[12] & 0x7F) {
            case 0:
                config.orientation = DeviceConfig.Orientation.PORTRAIT;
                break;
            case 1:
                config.orientation = DeviceConfig.Orientation.LANDSCAPE_OFFSIDE;
                break;
            case 2:
                config.orientation = DeviceConfig.Orientation.LANDSCAPE_LEFT_SIDE;
                break;
            default:
                config.orientation = null;
                break;
        }
        config.bradycardiaThreshold = (((data[13] & 0x7F) << 7) | (data[14] & 0x7F)) & 0xFFFF;
        config.tachycardiaThreshold = ((data[15] & 0x7F) << 7 | (data[16] & 0x7F)) & 0xFFFF;
        return config;
    }

    /**
     * Bytes 3 to 9 each carry the eighth bit for seven data bytes and byte 10 for one, covering
     * data bytes 11 to 60, which pair into 25 samples; payload needs at least 61 bytes.
     */
    public static int[] unpackSamples25(byte[] payload) {
        int[] samples = new int[25];

        // Bytes 3..10 carry the top bit of the data bytes from index 11 on, seven per byte
        for (int i = 11; i < 18; i++) {
            // For i=11 the shift is 7, so bit 0 of byte 3 becomes bit 7 of byte 11; at i=17 the
            // shift is 1, so bit 6 goes to byte 17.
            payload[i] |= payload[3] << (18 - i) & 0x80;
        }
        for (int i = 18; i < 25; i++) {
            payload[i] |= payload[4] << (25 - i) & 0x80;
        }
        for (int i = 25; i < 32; i++) {
            payload[i] |= payload[5] << (32 - i) & 0x80;
        }
        for (int i = 32; i < 39; i++) {
            payload[i] |= payload[6] << (39 - i) & 0x80;
        }
        for (int i = 39; i < 46; i++) {
            payload[i] |= payload[7] << (46 - i) & 0x80;
        }
        for (int i = 46; i < 53; i++) {
            payload[i] |= payload[8] << (53 - i) & 0x80;
        }
        for (int i = 53; i < 60; i++) {
            payload[i] |= payload[9] << (60 - i) & 0x80;
        }
        // Byte 10 carries only one bit, its bit 0, for the last data byte.
        payload[60] |= payload[10] << 7 & 0x80;

        int sampleIndex = 0;
        // Pairs run from (11,12) to (59,60), high byte first: 0x81 and 0x02 give 0x8102 = 33026.
        for (int i = 11; i < 61; i += 2) {
            int h = (payload[i] & 0xFF);
            int l = payload[i + 1] & 0xFF;
            samples[sampleIndex++] = (h << 8 | l) & 0xFFFF;
        }
        return samples;
    }

    /**
     * Same scheme one byte earlier: carriers 3 to 9 cover data bytes 10 to 57, which pair high
     * first into 24 samples, so payload needs at least 58 bytes.
     */
    public static int[] unpackSamples24(byte[] payload) {
        int[] samples = new int[24];

        // Bytes 3..9 carry the top bit of the data bytes from index 10 on, seven per byte
        for (int i = 10; i < 17; i++) {
            payload[i] |= payload[3] << (17 - i) & 0x80;
        }
        for (int i = 17; i < 24; i++) {
            payload[i] |= payload[4] << (24 - i) & 0x80;
        }
        for (int i = 24; i < 31; i++) {
            payload[i] |= payload[5] << (31 - i) & 0x80;
        }
        for (int i = 31; i < 38; i++) {
            payload[i] |= payload[6] << (38 - i) & 0x80;
        }
        for (int i = 38; i < 45; i++) {
            payload[i] |= payload[7] << (45 - i) & 0x80;
        }
        for (int i = 45; i < 52; i++) {
            payload[i] |= payload[8] << (52 - i) & 0x80;
        }
        // The last group has six data bytes; the shift 59-i maps bit 0 of byte 9 to byte 52 and
        // bit 5 to byte 57.
        for (int i = 52; i < 58; i++) {
            payload[i] |= payload[9] << (59 - i) & 0x80;
        }

        int sampleIndex = 0;
        for (int i = 10; i < 58; i += 2) {
            int h = (payload[i] & 0xFF);
            int l = payload[i + 1] & 0xFF;
            samples[sampleIndex++] = (h << 8 | l) & 0xFFFF;
        }
        return samples;
    }

    /**
     * Carriers 2 and 3 cover data bytes 4 to 15, giving 6 samples, and payload needs at least 16
     * bytes.
     */
    public static int[] unpackSamples6(byte[] payload) {
        // Bytes 2 and 3 carry the top bit of the data bytes 4..15
        for (int i = 4; i < 11; i++) {
            payload[i] |= payload[2] << (11 - i) & 0x80;
        }
        // Byte 3 covers only five data bytes: at i=11 the shift is 7 for bit 0, at i=15 it is 3
        // for bit 4.
        for (int i = 11; i < 16; i++) {
            payload[i] |= payload[3] << (18 - i) & 0x80;
        }

        int[] samples = new int[6];
        int sampleIndex = 0;
        for (int i = 4; i < 16; i += 2) {
            int l = payload[i] & 0xFF;
            int h = payload[i + 1] & 0xFF;
            // Unlike the other unpackers, the low byte comes first here: 0x10 then 0x02 gives
            // 0x0210 = 528.
            samples[sampleIndex++] = (l | h << 8) & 0xFFFF;
        }
        return samples;
    }

    private static boolean isKnownEvent(int code) {
        return code >= 0 && code < labelsChinese.length && code < labelsEnglish.length;
    }

    /**
     * The sum is kept in a byte, so it wraps modulo 256 before the top bit is dropped: bytes 0x50,
     * 0x40 and any last byte give 0x90, then 0x10. An empty or one-byte array gives 0.
     */
    public static byte checksum(byte[] data) {
        byte check = 0;
        for (int i = 0; i < data.length - 1; i++) {
            check += (data[i] & 0xFF);
        }
        return (byte) (check & 0x7F);
    }

    /**
     * Indexed by event code 0 to 14; both tables hold 15 entries in the same order, and
     * isKnownEvent checks codes against both lengths.
     */
    public static String[] labelsEnglish = {"No abnormalities", "Missed beat", "Accidental VPB", "VPB trigeminy", "VPB bigeminy", "VPB couple", "VPB runs of 3", "VPB runs of 4", "VPB RonT", "Bradycardia", "Tachycardia", "Arrhythmia", "ST elevation", "ST depression", "Atrial Fibrillation"};

    public static String[] labelsChinese = {"未见异常", "漏搏", "偶发室早", "室早三联律", "室早二联律", "成对室早", "室早三连发", "室早四连发", "室早 RonT", "心动过缓", "心动过速", "心律不齐", "ST 抬高", "T 压低", "房颤"};
}
