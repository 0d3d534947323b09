package com.nordalio.api;

/**
 * Reads and writes Farsens sensor tags through the inventory that found them. Each call reports its
 * progress through the status callback and ends with its completion, once, on the main thread. The tags
 * keep their values in user memory, as each method says.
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

    /** The Titan's relay position word in user memory: 1 or 2. */
    private static final int TITAN_RELAY_WORD = 5;

    private static void readUser(UgiTag tag, int wordOffset, int words, String what, UgiFarsensStatusCallback status,
                                 UgiInventory.TagReadCompletion completion) {
        status.run("reading " + what);
        tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, wordOffset, words, completion);
    }

    private static int word(byte[] data, int index) {
        return ((data[2 * index] & 0xff) << 8) | (data[2 * index + 1] & 0xff);
    }

    /** Fenix-Vortex: the temperature is user memory word 0, signed, in tenths of a degree Celsius. */
    public static void readFenixVortexTemperature(UgiTag tag, UgiFarsensStatusCallback status,
                                                  final UgiFarsensReadFenixVortexTemperatureCompletion completion) {
        readUser(tag, 0, 1, "temperature", status,
                (result, data) -> completion.run(result, data == null ? 0 : (short) word(data, 0) / 10f));
    }

    /** Fenix-Vortex: the pressure is user memory word 1, unsigned, in hundredths of a bar. */
    public static void readFenixVortexPressure(UgiTag tag, UgiFarsensStatusCallback status,
                                               final UgiFarsensReadFenixVortexPressureCompletion completion) {
        readUser(tag, 1, 1, "pressure", status,
                (result, data) -> completion.run(result, data == null ? 0 : word(data, 0) / 100f));
    }

    /** Kineo: the orientation's x, y and z are user memory words 2, 3 and 4, signed, in thousandths of g. */
    public static void readKineo(UgiTag tag, UgiFarsensStatusCallback status, final UgiFarsensReadKineoCompletion completion) {
        readUser(tag, 2, 3, "orientation", status, (result, data) -> {
            if (data == null) {
                completion.run(result, 0, 0, 0);
            } else {
                completion.run(result, (short) word(data, 0) / 1000f, (short) word(data, 1) / 1000f, (short) word(data, 2) / 1000f);
            }
        });
    }

    /** Titan: the relay position is user memory word 5: 1 for relay one, 2 for relay two; anything else is not valid. */
    public static void readTitan(UgiTag tag, UgiFarsensStatusCallback status, final UgiFarsensReadTitanCompletion completion) {
        readUser(tag, TITAN_RELAY_WORD, 1, "relay position", status, (result, data) -> {
            int position = data == null ? 0 : word(data, 0);
            completion.run(result, position == 1 || position == 2, position == 1);
        });
    }

    /** Titan: sets the relay by writing 1 or 2 into user memory word 5. */
    public static void writeTitan(UgiTag tag, boolean setRelayOne, UgiFarsensStatusCallback status,
                                  final UgiFarsensWriteTitanCompletion completion) {
        status.run("setting relay position");
        tag.getInventory().writeTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, TITAN_RELAY_WORD,
                new byte[] {0, (byte) (setRelayOne ? 1 : 2)}, null, 0, (written, result) -> completion.run(result));
    }
}
