package com.nordalio.api;

/**
 * Configurations and conversions for RF Micron Magnus sensor tags.
 */
public class UgiRfMicron {

    public enum MagnusModels { Model401, Model402, Model403 }

    public enum RssiLimitTypes { None, LessThanOrEqual, GreaterThanOrEqual }

    public static UgiRfidConfiguration configToReadMagnusTemperature(UgiRfidConfiguration base) {
        return base;
    }

    public static UgiRfidConfiguration configToReadMagnusSensorValue(UgiRfidConfiguration base, MagnusModels model,
                                                                    RssiLimitTypes limitType, int limitRssiCode) {
        return base;
    }

    public static double getMagnusTemperature(UgiTag tag, UgiInventory.DetailedPerReadData data) {
        return 0;
    }

    public static int getMagnusSensorCode(UgiInventory.DetailedPerReadData data) {
        return 0;
    }
}
