package com.nordalio.api;

/**
 * Configurations and conversions for RF Micron Magnus sensor tags. The inventory reads the sensor's
 * word with each find (detailed per-read data); these turn it into the value.
 */
public class UgiRfMicron {

    public enum MagnusModels { Model401, Model402, Model403 }

    public enum RssiLimitTypes { None, LessThanOrEqual, GreaterThanOrEqual }

    /** The temperature code's word in reserved memory. */
    private static final int TEMPERATURE_CODE_WORD = 14;

    /**
     * Reads the temperature code (reserved memory word 14) with each find, and the tag's calibration, its
     * first 8 bytes of user memory.
     */
    public static UgiRfidConfiguration configToReadMagnusTemperature(UgiRfidConfiguration base) {
        return new UgiRfidConfiguration.Builder(base)
                .withDetailedPerReadData(true)
                .withDetailedPerReadNumReads(1)
                .withDetailedPerReadMemoryBank1(UgiRfidConfiguration.MemoryBank.Reserved)
                .withDetailedPerReadWordOffset1(TEMPERATURE_CODE_WORD)
                .withMinUserBytes(8)
                .withMaxUserBytes(8)
                .build();
    }

    /**
     * Reads the sensor code with each find: reserved memory word 11 on the 401 and 402, word 12 on the 403.
     * Only reads whose on-chip RSSI code passes the limit count.
     */
    public static UgiRfidConfiguration configToReadMagnusSensorValue(UgiRfidConfiguration base, MagnusModels model,
                                                                    RssiLimitTypes limitType, int limitRssiCode) {
        return new UgiRfidConfiguration.Builder(base)
                .withDetailedPerReadData(true)
                .withDetailedPerReadNumReads(1)
                .withDetailedPerReadMemoryBank1(UgiRfidConfiguration.MemoryBank.Reserved)
                .withDetailedPerReadWordOffset1(model == MagnusModels.Model403 ? 12 : 11)
                .withRssiLimit(limitType, limitRssiCode)
                .build();
    }

    private static int word(byte[] bytes, int index) {
        return ((bytes[2 * index] & 0xff) << 8) | (bytes[2 * index + 1] & 0xff);
    }

    /**
     * Degrees Celsius from the temperature code (low 12 bits of the word read), by the tag's two-point
     * calibration in user memory: words 0 and 1 are a code and its temperature in tenths of a degree,
     * words 2 and 3 a second pair; the temperature is interpolated between them.
     */
    public static double getMagnusTemperature(UgiTag tag, UgiInventory.DetailedPerReadData data) {
        byte[] calibration = tag.getUserBytes();
        int code = data.getReadData1() & 0x0FFF;
        int code1 = word(calibration, 0);
        int temperature1 = (short) word(calibration, 1);
        int code2 = word(calibration, 2);
        int temperature2 = (short) word(calibration, 3);
        return (temperature1 + (code - code1) * (double) (temperature2 - temperature1) / (code2 - code1)) / 10.0;
    }

    /** The sensor code, the low 5 bits (0 to 31) of the word read. */
    public static int getMagnusSensorCode(UgiInventory.DetailedPerReadData data) {
        return data.getReadData1() & 0x1F;
    }
}
