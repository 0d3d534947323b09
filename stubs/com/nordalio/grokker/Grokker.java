/*
 * STAND-IN for the Grokker RFID reader, a device on the phone's audio jack that can't be had here.
 * Ugi talks to this class instead of the audio link. It holds the reader's state and the tags in its
 * field, read from the JSON file named by the system property "grokker.field" (no property: an empty
 * field with the reader connected, kept in memory). The file is read again at every call, so a run can
 * add or remove tags, or unplug the reader, between steps; writes go back into the file. It answers what
 * a reader answers (tags, memory, battery, region, antenna readings, firmware) and decides nothing for
 * the app.
 */
package com.nordalio.grokker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Grokker {

    public static final String FIELD_PROPERTY = "grokker.field";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The field when no file is named. */
    private JsonObject memoryField = new JsonObject();

    /** One tag that answered an inventory round. */
    public static class Reply {
        public final String epc;
        public final int rssi;

        Reply(String epc, int rssi) {
            this.epc = epc;
            this.rssi = rssi;
        }
    }

    private File fieldFile() {
        String path = System.getProperty(FIELD_PROPERTY);
        return path == null ? null : new File(path);
    }

    private JsonObject load() {
        File file = fieldFile();
        if (file == null) {
            return memoryField;
        }
        try {
            return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            // A missing or unreadable file is an unplugged reader
            JsonObject unplugged = new JsonObject();
            unplugged.addProperty("connected", false);
            return unplugged;
        }
    }

    private void save(JsonObject field) {
        File file = fieldFile();
        if (file == null) {
            memoryField = field;
            return;
        }
        try {
            Files.write(file.toPath(), GSON.toJson(field).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Can't write the Grokker field " + file, e);
        }
    }

    private static String string(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static int integer(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsBoolean();
    }

    public boolean isConnected() { return bool(load(), "connected", true); }

    public int getProtocolVersion() { return integer(load(), "protocolVersion", 25); }

    public String getFirmware() { return string(load(), "firmware", "1.12.4"); }

    public int getBattery() { return integer(load(), "battery", 80); }

    public boolean isCharging() { return bool(load(), "charging", false); }

    public boolean hasExternalPower() { return bool(load(), "externalPower", false); }

    /** normal, warm or hot */
    public String getTemperature() { return string(load(), "temperature", "normal"); }

    public boolean canSetRegion() { return bool(load(), "canSetRegion", true); }

    public String getRegion() { return string(load(), "region", "US"); }

    public void setRegion(String region) {
        JsonObject field = load();
        field.addProperty("region", region);
        save(field);
    }

    public boolean hasHfReader() { return bool(load(), "hf", false); }

    /** Resets the reader; true when it is there to be reset. Each reset is counted in "resets". */
    public boolean reset() {
        JsonObject field = load();
        if (!bool(field, "connected", true)) {
            return false;
        }
        field.addProperty("resets", integer(field, "resets", 0) + 1);
        save(field);
        return true;
    }

    /**
     * The antenna's tuning, one entry per frequency of the region: "freq" in Hz, "cap" the CH810 tuning
     * capacitor setting now (0..31), "best" the setting that matches this antenna. Default: five US
     * frequencies, all detuned.
     */
    private static JsonArray antenna(JsonObject field) {
        JsonArray antenna = field.getAsJsonArray("antenna");
        if (antenna == null) {
            antenna = new JsonArray();
            int[] frequencies = {902750000, 908750000, 915250000, 921250000, 927250000};
            for (int i = 0; i < frequencies.length; i++) {
                JsonObject entry = new JsonObject();
                entry.addProperty("freq", frequencies[i]);
                entry.addProperty("cap", 8);
                entry.addProperty("best", 10 + 2 * i);
                antenna.add(entry);
            }
            field.add("antenna", antenna);
        }
        return antenna;
    }

    public int[] antennaFrequencies() {
        JsonArray antenna = antenna(load());
        int[] frequencies = new int[antenna.size()];
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = integer(antenna.get(i).getAsJsonObject(), "freq", 0);
        }
        return frequencies;
    }

    private static JsonObject antennaEntry(JsonObject field, int freq) {
        for (JsonElement e : antenna(field)) {
            if (integer(e.getAsJsonObject(), "freq", 0) == freq) {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no antenna entry for " + freq);
    }

    public int getAntennaCap(int freq) {
        return integer(antennaEntry(load(), freq), "cap", 0);
    }

    public void setAntennaCap(int freq, int cap) {
        JsonObject field = load();
        antennaEntry(field, freq).addProperty("cap", cap);
        save(field);
    }

    /** The matched power the reader measures at the frequency with the capacitor at cap: 100 when it is the antenna's best, less the further off. */
    public int antennaReading(int freq, int cap) {
        return 100 - 3 * Math.abs(cap - integer(antennaEntry(load(), freq), "best", 0));
    }

    /**
     * Takes a firmware image, whose first line is "GROKKER FIRMWARE <version>"; after it the reader
     * reports that version. False for anything else.
     */
    public boolean takeFirmware(byte[] image) {
        String text = new String(image, StandardCharsets.UTF_8);
        String header = "GROKKER FIRMWARE ";
        int end = text.indexOf('\n');
        if (!isConnected() || !text.startsWith(header) || end < 0) {
            return false;
        }
        JsonObject field = load();
        field.addProperty("firmware", text.substring(header.length(), end).trim());
        save(field);
        return true;
    }

    private static JsonArray tags(JsonObject field) {
        JsonArray tags = field.getAsJsonArray("tags");
        return tags != null ? tags : new JsonArray();
    }

    private static JsonObject findTag(JsonObject field, String epc) {
        for (JsonElement e : tags(field)) {
            if (string(e.getAsJsonObject(), "epc", "").equalsIgnoreCase(epc)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The contents of a bank: "epc" is CRC and PC words followed by the EPC and any "epcExtra" words;
     * "user", "tid" and "reserved" are as the tag gives them, or null when the tag has no such bank.
     */
    private static byte[] bank(JsonObject tag, String bank) {
        if (bank.equals("epc")) {
            byte[] epc = hexToBytes(string(tag, "epc", ""));
            byte[] extra = hexToBytes(string(tag, "epcExtra", ""));
            byte[] all = new byte[4 + epc.length + extra.length];
            int pc = (epc.length / 2) << 11;
            all[2] = (byte) (pc >> 8);
            all[3] = (byte) pc;
            System.arraycopy(epc, 0, all, 4, epc.length);
            System.arraycopy(extra, 0, all, 4 + epc.length, extra.length);
            return all;
        }
        String hex = string(tag, bank, null);
        return hex == null ? null : hexToBytes(hex);
    }

    private static void setBank(JsonObject tag, String bank, byte[] contents) {
        if (bank.equals("epc")) {
            int epcLength = ((contents[2] & 0xff) >> 3) * 2;
            byte[] epc = new byte[epcLength];
            System.arraycopy(contents, 4, epc, 0, epcLength);
            byte[] extra = new byte[contents.length - 4 - epcLength];
            System.arraycopy(contents, 4 + epcLength, extra, 0, extra.length);
            tag.addProperty("epc", bytesToHex(epc));
            if (extra.length > 0 || tag.has("epcExtra")) {
                tag.addProperty("epcExtra", bytesToHex(extra));
            }
        } else {
            tag.addProperty(bank, bytesToHex(contents));
        }
    }

    /**
     * One inventory round: every tag in the field answers, unless a select mask is given, when only the
     * tags whose bank holds the mask's first maskBits bits at bitOffset answer.
     */
    public List<Reply> round(String selectBank, int bitOffset, byte[] mask, int maskBits) {
        List<Reply> replies = new ArrayList<>();
        JsonObject field = load();
        if (!bool(field, "connected", true)) {
            return replies;
        }
        for (JsonElement e : tags(field)) {
            JsonObject tag = e.getAsJsonObject();
            if (mask == null || maskBits == 0 || matches(bank(tag, selectBank), bitOffset, mask, maskBits)) {
                replies.add(new Reply(string(tag, "epc", ""), integer(tag, "rssi", -50)));
            }
        }
        return replies;
    }

    private static boolean matches(byte[] bank, int bitOffset, byte[] mask, int maskBits) {
        if (bank == null || bitOffset + maskBits > bank.length * 8) {
            return false;
        }
        for (int i = 0; i < maskBits; i++) {
            int bit = bitOffset + i;
            boolean inBank = (bank[bit / 8] & (0x80 >> (bit % 8))) != 0;
            boolean inMask = (mask[i / 8] & (0x80 >> (i % 8))) != 0;
            if (inBank != inMask) {
                return false;
            }
        }
        return true;
    }

    /** Reads words from a bank of the tag; null when the tag is not in the field or the words aren't there. */
    public byte[] read(String epc, String bank, int wordOffset, int words) {
        JsonObject field = load();
        JsonObject tag = bool(field, "connected", true) ? findTag(field, epc) : null;
        byte[] contents = tag == null ? null : bank(tag, bank);
        if (contents == null || (wordOffset + words) * 2 > contents.length) {
            return null;
        }
        byte[] data = new byte[words * 2];
        System.arraycopy(contents, wordOffset * 2, data, 0, data.length);
        return data;
    }

    /** Writes the bytes into a bank of the tag at the word offset; false when the tag or the bank isn't there. */
    public boolean write(String epc, String bank, int wordOffset, byte[] data) {
        JsonObject field = load();
        JsonObject tag = bool(field, "connected", true) ? findTag(field, epc) : null;
        byte[] contents = tag == null ? null : bank(tag, bank);
        if (contents == null || data == null || data.length % 2 != 0) {
            return false;
        }
        if (wordOffset * 2 + data.length > contents.length) {
            return false;
        }
        System.arraycopy(data, 0, contents, wordOffset * 2, data.length);
        setBank(tag, bank, contents);
        save(field);
        return true;
    }
}
