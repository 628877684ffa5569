package app.ble.protocol.model;

import java.util.ArrayList;

/**
 * The device's settings, as the settings frame carries them (codes in brackets).
 */
public class DeviceConfig {

    /**
     * The delete request sends the ordinal, so keep ALL first and UPLOAD second.
     */
    public enum Mode {
        ALL, UPLOAD
    }

    public enum Phase {
        FAST, SLOW
    }

    public enum Language {
        CHINESE, ENGLISH, ITALIAN, FRENCH, POLISH, GERMAN, JAPANESE, SPANISH
    }

    public enum Duration {
        TENSECONDS, FIFTEENSECONDS, THIRTYSECONDS
    }

    /**
     * This is declared in the opposite order to SwitchState, so never convert between the two by
     * ordinal.
     */
    public enum ToggleState {
        OPEN, CLOSE
    }

    /**
     * The ordinal is the code: CLOSE 0, OPEN 1.
     */
    public enum SwitchState {
        CLOSE, OPEN
    }

    public enum YesNo {
        NO, YES
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE_OFFSIDE, LANDSCAPE_LEFT_SIDE
    }

    public Language language;
    // The next three default to the values sent before the device has been read (1, 1, 1).
    public SwitchState shield = SwitchState.OPEN;
    public int waveFilter = 1;
    public int measureMode = 1;
    public Duration duration;
    /**
     * Heartbeat sound.
     */
    public ToggleState heartbeatSound;
    /**
     * Confirmation flag (NO 0, YES 85).
     */
    public YesNo flag = YesNo.NO;
    /**
     * Codes of the supported languages.
     */
    public ArrayList<Integer> supportedLanguages;
    public Orientation orientation;
    /**
     * Heart-rate thresholds in bpm.
     */
    public int bradycardiaThreshold;
    public int tachycardiaThreshold;
}
