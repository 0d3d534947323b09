package com.nordalio.api;

/**
 * Reads and writes Farsens sensor tags through the active inventory.
 */
public class UgiFarsens {

    public interface UgiFarsensStatusCallback {
        void run(String statusMessage);
    }

    public interface UgiFarsensReadFenixVortexTemperatureCompletion {
        void run(UgiInventory.TagAccessReturnValues result, float temperature);
    }

    public interface UgiFarsensReadFenixVortexPressureCompletion {
        void run(UgiInventory.TagAccessReturnValues result, float pressure);
    }

    public interface UgiFarsensReadKineoCompletion {
        void run(UgiInventory.TagAccessReturnValues result, float x, float y, float z);
    }

    public interface UgiFarsensReadTitanCompletion {
        void run(UgiInventory.TagAccessReturnValues result, boolean valid, boolean isRelayOne);
    }

    public interface UgiFarsensWriteTitanCompletion {
        void run(UgiInventory.TagAccessReturnValues result);
    }

    public static void readFenixVortexTemperature(UgiTag tag, UgiFarsensStatusCallback status, UgiFarsensReadFenixVortexTemperatureCompletion completion) {
    }

    public static void readFenixVortexPressure(UgiTag tag, UgiFarsensStatusCallback status, UgiFarsensReadFenixVortexPressureCompletion completion) {
    }

    public static void readKineo(UgiTag tag, UgiFarsensStatusCallback status, UgiFarsensReadKineoCompletion completion) {
    }

    public static void readTitan(UgiTag tag, UgiFarsensStatusCallback status, UgiFarsensReadTitanCompletion completion) {
    }

    public static void writeTitan(UgiTag tag, boolean setRelayOne, UgiFarsensStatusCallback status, UgiFarsensWriteTitanCompletion completion) {
    }
}
