/*
 * Holds a device's settings as a plain mutable bean: a language index, several on/off switches and
 * a save duration. There is no validation, so any int is accepted for language and save time. Each
 * field starts at 0 or false until its setter runs. Callers read and write values through the
 * usual getter and setter pairs.
 */
package com.talvalia.emayecgmonitor.emaysysble;

public class DataInfo {
    private int currentLanguage;  // 设备当前语言
    private boolean waveFilter;    // 波形滤波
    private boolean antialias;
    /**
     * Stored as a boolean, so only two measure modes can be represented by this object.
     */
    private  boolean measureMode;
    private int saveTime;          // 保存时长
    private  boolean heartbeatSound; // 心跳声
    private  boolean shieldAnalyseSet;

    public int getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(int currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public boolean isWaveFilter() {
        return waveFilter;
    }

    public void setWaveFilter(boolean waveFilter) {
        this.waveFilter = waveFilter;
    }

    public boolean isAntialias() {
        return antialias;
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    public boolean isMeasureMode() {
        return measureMode;
    }

    public void setMeasureMode(boolean measureMode) {
        this.measureMode = measureMode;
    }

    public int getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(int saveTime) {
        this.saveTime = saveTime;
    }

    public boolean isHeartbeatSound() {
        return heartbeatSound;
    }

    public void setHeartbeatSound(boolean heartbeatSound) {
        this.heartbeatSound = heartbeatSound;
    }

    public boolean isShieldAnalyseSet() {
        return shieldAnalyseSet;
    }

    public void setShieldAnalyseSet(boolean shieldAnalyseSet) {
        this.shieldAnalyseSet = shieldAnalyseSet;
    }
}
