package com.nordalio.api;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Represents various tracked state relating to tag read info.
 */
public class UgiTagReadState {

    private final Date timestamp;
    private final Date mostRecentRead;
    private final int totalReads;
    private final double mostRecentRssiI;
    private final double mostRecentRssiQ;
    private final boolean isVisible;
    private final int[] readHistory;
    private final UgiTag tag;

    public UgiTag getTag() {
        return tag;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public int getTotalReads() {
        return totalReads;
    }

    public Date getMostRecentRead() {
        // Date is mutable, so a copy is returned and the stored value never changes.
        return new Date(mostRecentRead.getTime());
    }

    public double getMostRecentRssiI() {
        return mostRecentRssiI;
    }

    public double getMostRecentRssiQ() {
        return mostRecentRssiQ;
    }

    /**
     * Gets a copy of the read history, or null if there is none.
     */
    public int[] getReadHistory() {
        // returns a clone, never gives out reference to original
        return readHistory != null ? readHistory.clone() : null;
    }

    /**
     * "#.##" keeps at most two decimals and drops trailing zeros: 1500 ms prints as 1.5.
     */
    private static final DecimalFormat twoDigitFormatter = new DecimalFormat("#.##");

    @Override
    public String toString() {
        // Calculate seconds elapsed since the most recent read
        double msecsSinceRead = System.currentTimeMillis() - mostRecentRead.getTime();
        String timeText = twoDigitFormatter.format(msecsSinceRead / 1000);
        // Show time, rssi and history if visible
        if (isVisible) {
            String rssiText = mostRecentRssiI == 0 && mostRecentRssiQ == 0 ? "" : "rssi: " + mostRecentRssiI + "dB/" + mostRecentRssiQ + "dB, ";
            return tag + ": most recent " + timeText + " seconds ago, " + rssiText + "history: " + getReadHistoryString();
        }
        // If not visible, just show time
        return tag + ": not seen for " + timeText + " seconds";
    }

    /**
     * Get a string showing the read history as a timeline: '.' for no reads, a digit for 1-9 reads
     * and '*' for 10 or more.
     *
     * @return the history string, or a message if not visible or there is no read history
     */
    public String getReadHistoryString() {
        if (readHistory != null) {
            // Only build a history string if the tag is visible
            if (isVisible) {
                // Build a history list string
                StringBuilder historyList = new StringBuilder();
                for (int historyNode : readHistory) {
                    char nodeChar;
                    if (historyNode == 0) {
                        nodeChar = '.';
                    } else if (historyNode < 10) {
                        // '0' plus 1..9 gives the characters '1'..'9'. Example: history {0, 3, 12}
                        // prints ".3*".
                        nodeChar = (char) ('0' + historyNode);
                    } else {
                        nodeChar = '*';
                    }
                    historyList.append(nodeChar);
                }
                return historyList.toString();
            }
            return "Not visible";
        }
        return "No read history";
    }

    /**
     * mostRecentSuccessfulRead is in epoch milliseconds, as taken by new Date(long).
     */
    UgiTagReadState(UgiTag tag, boolean isVisible, int totalReads, long mostRecentSuccessfulRead, double mostRecentRssiI, double mostRecentRssiQ, int[] readHistory) {
        this.tag = tag;
        // timestamp is when this snapshot was built, not when the tag was last read.
        timestamp = new Date();
        this.totalReads = totalReads;
        mostRecentRead = new Date(mostRecentSuccessfulRead);
        this.mostRecentRssiI = mostRecentRssiI;
        this.mostRecentRssiQ = mostRecentRssiQ;
        this.isVisible = isVisible;
        this.readHistory = readHistory;
    }
}
