/*
 * Holds an inventory's reader settings in one object whose private fields are written only through
 * its nested Builder. A Builder starts either from the field defaults or from a copy of an
 * existing configuration, and its with-methods overwrite fields one at a time. build returns a
 * fresh copy, so the builder can go on being changed or built again without touching
 * configurations already handed out. The select mask array is cloned on every copy, on set and on
 * get, so no two configurations and no caller share it. Five preset configurations are built from
 * the defaults when the class is initialized.
 */
package com.nordalio.api;

import java.util.Arrays;

/**
 * An inventory's reader configuration: power, Q, session, sensitivity, what is read from each tag, the
 * select mask that decides which tags answer, the read history and the sound. Immutable; made with the
 * {@link Builder}, from scratch or from one of the presets.
 */
public class UgiRfidConfiguration {

    /**
     * NONE is the default; the inventory presets use FIRST_FIND and the locate presets
     * GEIGER_COUNTER.
     */
    public enum SoundTypes { NONE, GEIGER_COUNTER, FIRST_FIND, FIRST_FIND_AND_LAST }

    /**
     * Used both for the bank read with each find (detailedPerReadMemoryBank1) and for the bank the
     * select mask is compared against (selectBank); UgiRfMicron reads the Reserved bank.
     */
    public enum MemoryBank { Reserved, Epc, Tid, User }

    /**
     * These initializers are the values a new Builder() starts from; each preset overrides power,
     * Q, session, sensitivity and sound and keeps the rest, and the locate presets also turn on
     * subsequent finds.
     */
    private double initialPowerLevel = 30;
    private double minPowerLevel = 25;
    private double maxPowerLevel = 30;
    /**
     * Initial, min and max Q are stored as given with no check, so keeping min <= initial <= max
     * is up to the caller; the same holds for the power levels.
     */
    private int initialQValue = 4;
    private int minQValue = 3;
    private int maxQValue = 8;
    private int session = 0;
    private int sensitivity = -85;
    /**
     * Separate power and sensitivity settings apply to writes, leaving the inventory's own values
     * unchanged.
     */
    private double powerLevelWrite = 30;
    private int sensitivityWrite = -70;
    private int roundsWithNoFindsToToggleAB = 4;
    private boolean setListenBeforeTalk = false;
    private boolean listenBeforeTalk = false;
    /**
     * A min and max of 0 mean no user, TID or reserved bytes are requested; UgiRfMicron sets user
     * bytes to 8..8 to get the calibration.
     */
    private int minUserBytes = 0;
    private int maxUserBytes = 0;
    private int minTidBytes = 0;
    private int maxTidBytes = 0;
    private int minReservedBytes = 0;
    private int maxReservedBytes = 0;
    private boolean continual = true;
    private boolean reportRssi = false;
    /**
     * With this off the per-read bank, word offset and read count below have no effect on what a
     * find carries; UgiRfMicron turns it on and points bank 1 at Reserved.
     */
    private boolean detailedPerReadData = false;
    private int detailedPerReadNumReads = 1;
    private MemoryBank detailedPerReadMemoryBank1 = MemoryBank.Epc;
    private int detailedPerReadWordOffset1 = 0;
    private UgiRfMicron.RssiLimitTypes rssiLimitType = UgiRfMicron.RssiLimitTypes.None;
    private int rssiLimit = 0;
    /**
     * With the defaults, 20 intervals of 500 ms each cover 10 seconds of history per tag.
     */
    private int historyIntervalMSec = 500;
    /** The number of history intervals kept per tag; equal to {@link #getHistoryDepth()}. */
    public int historyDepth = 20;
    /**
     * Null means no select mask is set.
     */
    private byte[] selectMask = null;
    private int selectMaskBitLength = 0;
    private int selectOffset = 0;
    private MemoryBank selectBank = MemoryBank.Epc;
    private SoundTypes soundType = SoundTypes.NONE;
    private boolean reportSubsequentFinds = false;
    private int maxRoundsPerSecond = 0;
    private double volume = 1.0;

    /** Finding a room's tags from a distance: full power, session 2 so each tag answers once. */
    public static final UgiRfidConfiguration INVENTORY_DISTANCE = new Builder()
            .withPowerLevels(30, 25, 30).withQValues(5, 3, 8).withSession(2).withSensitivity(-85)
            .withSoundType(SoundTypes.FIRST_FIND).build();

    /** Finding the tags close to the reader. */
    public static final UgiRfidConfiguration INVENTORY_SHORT_RANGE = new Builder()
            .withPowerLevels(20, 15, 25).withQValues(4, 3, 6).withSession(2).withSensitivity(-65)
            .withSoundType(SoundTypes.FIRST_FIND).build();

    /** Locating tags from a distance: every find is reported and the sound clicks with each read. */
    public static final UgiRfidConfiguration LOCATE_DISTANCE = new Builder()
            .withPowerLevels(30, 25, 30).withQValues(4, 3, 8).withSession(0).withSensitivity(-85)
            .withReportSubsequentFinds(true).withSoundType(SoundTypes.GEIGER_COUNTER).build();

    /** Locating the tags close to the reader. */
    public static final UgiRfidConfiguration LOCATE_SHORT_RANGE = new Builder()
            .withPowerLevels(20, 15, 25).withQValues(4, 3, 6).withSession(0).withSensitivity(-65)
            .withReportSubsequentFinds(true).withSoundType(SoundTypes.GEIGER_COUNTER).build();

    /** Locating only the tags touching the reader. */
    public static final UgiRfidConfiguration LOCATE_VERY_SHORT_RANGE = new Builder()
            .withPowerLevels(10, 5, 15).withQValues(3, 3, 5).withSession(0).withSensitivity(-50)
            .withReportSubsequentFinds(true).withSoundType(SoundTypes.GEIGER_COUNTER).build();

    /**
     * Private, so instances come only from the Builder and from copy.
     */
    private UgiRfidConfiguration() {
    }

    /**
     * Field-by-field copy used by both Builder constructors and by build; any field added to the
     * class must also be added here, or builders and presets silently fall back to its default.
     */
    private UgiRfidConfiguration copy() {
        UgiRfidConfiguration c = new UgiRfidConfiguration();
        c.initialPowerLevel = initialPowerLevel;
        c.minPowerLevel = minPowerLevel;
        c.maxPowerLevel = maxPowerLevel;
        c.initialQValue = initialQValue;
        c.minQValue = minQValue;
        c.maxQValue = maxQValue;
        c.session = session;
        c.sensitivity = sensitivity;
        c.powerLevelWrite = powerLevelWrite;
        c.sensitivityWrite = sensitivityWrite;
        c.roundsWithNoFindsToToggleAB = roundsWithNoFindsToToggleAB;
        c.setListenBeforeTalk = setListenBeforeTalk;
        c.listenBeforeTalk = listenBeforeTalk;
        c.minUserBytes = minUserBytes;
        c.maxUserBytes = maxUserBytes;
        c.minTidBytes = minTidBytes;
        c.maxTidBytes = maxTidBytes;
        c.minReservedBytes = minReservedBytes;
        c.maxReservedBytes = maxReservedBytes;
        c.continual = continual;
        c.reportRssi = reportRssi;
        c.detailedPerReadData = detailedPerReadData;
        c.detailedPerReadNumReads = detailedPerReadNumReads;
        c.detailedPerReadMemoryBank1 = detailedPerReadMemoryBank1;
        c.detailedPerReadWordOffset1 = detailedPerReadWordOffset1;
        c.rssiLimitType = rssiLimitType;
        c.rssiLimit = rssiLimit;
        c.historyIntervalMSec = historyIntervalMSec;
        c.historyDepth = historyDepth;
        // The array is cloned so the copy and the source never share a mutable mask.
        c.selectMask = selectMask == null ? null : selectMask.clone();
        c.selectMaskBitLength = selectMaskBitLength;
        c.selectOffset = selectOffset;
        c.selectBank = selectBank;
        c.soundType = soundType;
        c.reportSubsequentFinds = reportSubsequentFinds;
        c.maxRoundsPerSecond = maxRoundsPerSecond;
        c.volume = volume;
        return c;
    }

    public double getInitialPowerLevel() { return initialPowerLevel; }
    public double getMinPowerLevel() { return minPowerLevel; }
    public double getMaxPowerLevel() { return maxPowerLevel; }
    public int getInitialQValue() { return initialQValue; }
    public int getMinQValue() { return minQValue; }
    public int getMaxQValue() { return maxQValue; }
    public int getSession() { return session; }
    /** The weakest RSSI, in dBm, at which a tag's answer is taken. */
    public int getSensitivity() { return sensitivity; }
    public double getPowerLevelWrite() { return powerLevelWrite; }
    public int getSensitivityWrite() { return sensitivityWrite; }
    public int getRoundsWithNoFindsToToggleAB() { return roundsWithNoFindsToToggleAB; }
    public boolean getSetListenBeforeTalk() { return setListenBeforeTalk; }
    public boolean getListenBeforeTalk() { return listenBeforeTalk; }
    public int getMinUserBytes() { return minUserBytes; }
    public int getMaxUserBytes() { return maxUserBytes; }
    public int getMinTidBytes() { return minTidBytes; }
    public int getMaxTidBytes() { return maxTidBytes; }
    public int getMinReservedBytes() { return minReservedBytes; }
    public int getMaxReservedBytes() { return maxReservedBytes; }
    public boolean wantsContinual() { return continual; }
    public boolean wantsReportRssi() { return reportRssi; }
    public boolean wantsDetailedPerReadData() { return detailedPerReadData; }
    public int getDetailedPerReadNumReads() { return detailedPerReadNumReads; }
    public MemoryBank getDetailedPerReadMemoryBank1() { return detailedPerReadMemoryBank1; }
    public int getDetailedPerReadWordOffset1() { return detailedPerReadWordOffset1; }
    /** Reads count only when the tag's own RSSI code passes this limit (RF Micron Magnus tags). */
    UgiRfMicron.RssiLimitTypes getRssiLimitType() { return rssiLimitType; }
    int getRssiLimit() { return rssiLimit; }
    public int getHistoryIntervalMSec() { return historyIntervalMSec; }
    public int getHistoryDepth() { return historyDepth; }
    /**
     * Returns a clone, so changing the returned array does not change this configuration; null
     * when no mask is set.
     */
    public byte[] getSelectMask() { return selectMask == null ? null : selectMask.clone(); }
    public int getSelectMaskBitLength() { return selectMaskBitLength; }
    /** The bit offset in the select bank at which the mask is compared. */
    public int getSelectOffset() { return selectOffset; }
    public MemoryBank getSelectBank() { return selectBank; }
    public SoundTypes getSoundType() { return soundType; }
    public boolean wantsReportSubsequentFinds() { return reportSubsequentFinds; }
    /** 0 means the reader runs rounds as fast as it can. */
    public int getMaxRoundsPerSecond() { return maxRoundsPerSecond; }
    /** 0.0 to 1.0 */
    public double getVolume() { return volume; }

    /**
     * Summarizes power, Q, session, sensitivity, sound, user bytes, history, select and rate
     * settings; Arrays.toString prints null for an unset mask.
     */
    @Override
    public String toString() {
        return "UgiRfidConfiguration{power=" + initialPowerLevel + "/" + minPowerLevel + "/" + maxPowerLevel
                + ", q=" + initialQValue + "/" + minQValue + "/" + maxQValue + ", session=" + session
                + ", sensitivity=" + sensitivity + ", sound=" + soundType + ", subsequentFinds=" + reportSubsequentFinds
                + ", userBytes=" + minUserBytes + ".." + maxUserBytes + ", detailedPerReadData=" + detailedPerReadData
                + ", history=" + historyIntervalMSec + "ms x" + historyDepth
                + ", select=" + selectBank + "@" + selectOffset + ":" + Arrays.toString(selectMask) + "/" + selectMaskBitLength
                + ", maxRoundsPerSecond=" + maxRoundsPerSecond + ", volume=" + volume + "}";
    }

    /**
     * Not thread-safe; every with-method mutates the one working instance it holds.
     */
    public static class Builder {
        /**
         * The builder's own working instance; it is never returned directly, only copies of it.
         */
        private final UgiRfidConfiguration c;

        /**
         * Starts from the field initializers, the same starting point the presets use.
         */
        public Builder() {
            c = new UgiRfidConfiguration();
        }

        /**
         * Copies base, so base itself stays unchanged; UgiRfMicron relies on this to add sensor
         * reads to a caller's configuration.
         */
        public Builder(UgiRfidConfiguration base) {
            c = base.copy();
        }

        /**
         * Private, so only code in this class, such as the presets, calls it; withPowerLevels(20,
         * 15, 25) sets initial 20, min 15 and max 25.
         */
        private Builder withPowerLevels(double initial, double min, double max) {
            return withInitialPowerLevel(initial).withMinPowerLevel(min).withMaxPowerLevel(max);
        }

        /**
         * Same order as the power levels: withQValues(5, 3, 8) sets initial 5, min 3 and max 8.
         */
        private Builder withQValues(int initial, int min, int max) {
            return withInitialQValue(initial).withMinQValue(min).withMaxQValue(max);
        }

        /**
         * Each setter overwrites one field and returns this for chaining; if a field is set twice,
         * the last call wins.
         */
        public Builder withInitialPowerLevel(double v) { c.initialPowerLevel = v; return this; }
        public Builder withMinPowerLevel(double v) { c.minPowerLevel = v; return this; }
        public Builder withMaxPowerLevel(double v) { c.maxPowerLevel = v; return this; }
        public Builder withInitialQValue(int v) { c.initialQValue = v; return this; }
        public Builder withMinQValue(int v) { c.minQValue = v; return this; }
        public Builder withMaxQValue(int v) { c.maxQValue = v; return this; }
        public Builder withSession(int v) { c.session = v; return this; }
        public Builder withSensitivity(int v) { c.sensitivity = v; return this; }
        public Builder withPowerLevelWrite(double v) { c.powerLevelWrite = v; return this; }
        public Builder withSensitivityWrite(int v) { c.sensitivityWrite = v; return this; }
        public Builder withRoundsWithNoFindsToToggleAB(int v) { c.roundsWithNoFindsToToggleAB = v; return this; }
        public Builder withSetListenBeforeTalk(boolean v) { c.setListenBeforeTalk = v; return this; }
        public Builder withListenBeforeTalk(boolean v) { c.listenBeforeTalk = v; return this; }
        public Builder withMinUserBytes(int v) { c.minUserBytes = v; return this; }
        public Builder withMaxUserBytes(int v) { c.maxUserBytes = v; return this; }
        public Builder withMinTidBytes(int v) { c.minTidBytes = v; return this; }
        public Builder withMaxTidBytes(int v) { c.maxTidBytes = v; return this; }
        public Builder withMinReservedBytes(int v) { c.minReservedBytes = v; return this; }
        public Builder withMaxReservedBytes(int v) { c.maxReservedBytes = v; return this; }
        public Builder withContinual(boolean v) { c.continual = v; return this; }
        public Builder withReportRssi(boolean v) { c.reportRssi = v; return this; }
        public Builder withDetailedPerReadData(boolean v) { c.detailedPerReadData = v; return this; }
        public Builder withDetailedPerReadNumReads(int v) { c.detailedPerReadNumReads = v; return this; }
        public Builder withDetailedPerReadMemoryBank1(MemoryBank v) { c.detailedPerReadMemoryBank1 = v; return this; }
        public Builder withDetailedPerReadWordOffset1(int v) { c.detailedPerReadWordOffset1 = v; return this; }
        /**
         * Package-private and sets type and code together, so the two never disagree;
         * UgiRfMicron.configToReadMagnusSensorValue is the caller shown.
         */
        Builder withRssiLimit(UgiRfMicron.RssiLimitTypes type, int code) { c.rssiLimitType = type; c.rssiLimit = code; return this; }
        public Builder withHistoryIntervalMSec(int v) { c.historyIntervalMSec = v; return this; }
        public Builder withHistoryDepth(int v) { c.historyDepth = v; return this; }
        /**
         * The array passed in is cloned, so the caller may reuse it; null clears a previously set
         * mask.
         */
        public Builder withSelectMask(byte[] v) { c.selectMask = v == null ? null : v.clone(); return this; }
        /**
         * Stored independently of the mask array's length; nothing here ties the two together.
         */
        public Builder withSelectMaskBitLength(int v) { c.selectMaskBitLength = v; return this; }
        public Builder withSelectOffset(int v) { c.selectOffset = v; return this; }
        public Builder withSelectBank(MemoryBank v) { c.selectBank = v; return this; }
        public Builder withSoundType(SoundTypes v) { c.soundType = v; return this; }
        public Builder withReportSubsequentFinds(boolean v) { c.reportSubsequentFinds = v; return this; }
        public Builder withMaxRoundsPerSecond(int v) { c.maxRoundsPerSecond = v; return this; }
        public Builder withVolume(double v) { c.volume = v; return this; }

        /**
         * Returns a copy, so later with-calls on this builder do not reach the built
         * configuration, and each build call yields a separate instance.
         */
        public UgiRfidConfiguration build() {
            return c.copy();
        }
    }
}
