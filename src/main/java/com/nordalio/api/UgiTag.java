package com.nordalio.api;

import java.util.Arrays;

/**
 * A tag found by an inventory: one object per EPC for the whole run. It counts its reads per history
 * interval; it is visible while the interval running now or any of the last historyDepth ones holds a read.
 */
public class UgiTag {

    private UgiEpc epc;
    private final UgiInventory inventory;
    private final byte[] userBytes;
    private int totalReads;
    private long mostRecentRead;
    private double rssi;
    /** Reads in the history interval running now. */
    private int currentReads;
    /** Read counts of the finished history intervals, oldest first, at most historyDepth. */
    private int[] readHistory = new int[0];

    UgiTag(UgiEpc epc, UgiInventory inventory, byte[] userBytes) {
        this.epc = epc;
        this.inventory = inventory;
        this.userBytes = userBytes;
    }

    public UgiEpc getEpc() {
        return epc;
    }

    void setEpc(UgiEpc epc) {
        this.epc = epc;
    }

    public UgiInventory getInventory() {
        return inventory;
    }

    /** The user memory read when the tag was found, or null when the configuration reads none. */
    public byte[] getUserBytes() {
        return userBytes;
    }

    public boolean isVisible() {
        if (currentReads > 0) {
            return true;
        }
        for (int reads : readHistory) {
            if (reads > 0) {
                return true;
            }
        }
        return false;
    }

    public UgiTagReadState getTagReadState() {
        boolean rssiWanted = inventory.getRfidConfiguration().wantsReportRssi();
        return new UgiTagReadState(this, isVisible(), totalReads, mostRecentRead,
                rssiWanted ? rssi : 0, rssiWanted ? rssi : 0, readHistory.clone());
    }

    void read(double rssi) {
        totalReads++;
        mostRecentRead = System.currentTimeMillis();
        this.rssi = rssi;
        currentReads++;
    }

    /** Ends the history interval running now, dropping the oldest beyond historyDepth. */
    void nextInterval(int historyDepth) {
        int keep = Math.min(readHistory.length, Math.max(historyDepth - 1, 0));
        readHistory = Arrays.copyOfRange(readHistory, readHistory.length - keep, readHistory.length + 1);
        readHistory[keep] = currentReads;
        currentReads = 0;
    }

    @Override
    public String toString() {
        return "UgiTag{" + epc + "}";
    }
}
