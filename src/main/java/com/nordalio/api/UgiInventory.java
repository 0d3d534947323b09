package com.nordalio.api;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.nordalio.grokker.Grokker;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One inventory run, from its start until it stops. It runs in rounds on the main looper: each round asks
 * the reader which tags answer, keeps one UgiTag per EPC, counts its reads per history interval and calls
 * the delegate by the listener interfaces it implements. While the reader is unplugged it waits, and it
 * scans again by itself when the reader is back.
 */
public class UgiInventory {

    /** The rounds per second the reader runs when the configuration sets no cap. */
    private static final int READER_ROUNDS_PER_SECOND = 10;

    /** How long a tag access or a stop takes the reader. */
    private static final long ACCESS_MSEC = 100;

    public interface StopInventoryCompletion {
        void exec();
    }

    public interface TagAccessCompletion {
        void exec(UgiTag tag, TagAccessReturnValues result);
    }

    public enum TagAccessReturnValues { OK, TAG_NOT_FOUND, READER_NOT_CONNECTED, MEMORY_OVERRUN, INVALID_DATA }

    /** What one read of a tag returned beside its EPC: the words read from the detailed per-read bank. */
    public static class DetailedPerReadData {
        private final int readData1;

        DetailedPerReadData(int readData1) {
            this.readData1 = readData1;
        }

        /** The 16-bit word read from the configured bank at the configured word offset. */
        public int getReadData1() {
            return readData1;
        }
    }

    private final Ugi ugi;
    private UgiInventoryDelegate delegate;
    private final UgiRfidConfiguration configuration;
    /** Only these EPCs are reported, or, when ignoring, all but these; null reports every tag. */
    private final List<UgiEpc> epcs;
    private final boolean ignoring;
    private final Map<UgiEpc, UgiTag> tags = new LinkedHashMap<>();
    private final Date startTime = new Date();
    private boolean paused = false;
    private boolean stopped = false;
    private boolean lastSoundPlayed = false;
    private ToneGenerator toneGenerator;

    private final Runnable round = new Runnable() {
        @Override
        public void run() {
            runRound();
            if (!stopped) {
                ugi.handler.postDelayed(this, roundMsec());
            }
        }
    };

    private final Runnable historyInterval = new Runnable() {
        @Override
        public void run() {
            endHistoryInterval();
            if (!stopped) {
                ugi.handler.postDelayed(this, configuration.getHistoryIntervalMSec());
            }
        }
    };

    UgiInventory(Ugi ugi, UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcs, boolean ignoring) {
        this.ugi = ugi;
        this.delegate = delegate;
        this.configuration = configuration != null ? configuration : UgiRfidConfiguration.INVENTORY_DISTANCE;
        this.epcs = epcs;
        this.ignoring = ignoring;
    }

    void begin() {
        ugi.handler.post(round);
        ugi.handler.postDelayed(historyInterval, configuration.getHistoryIntervalMSec());
    }

    /** Ends the run at once, without telling the delegate. */
    void end() {
        stopped = true;
        ugi.handler.removeCallbacks(round);
        ugi.handler.removeCallbacks(historyInterval);
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        ugi.inventoryEnded(this);
    }

    private long roundMsec() {
        int cap = configuration.getMaxRoundsPerSecond();
        return 1000 / (cap != 0 ? Math.min(cap, READER_ROUNDS_PER_SECOND) : READER_ROUNDS_PER_SECOND);
    }

    private boolean wanted(UgiEpc epc) {
        return epcs == null || epcs.contains(epc) != ignoring;
    }

    private void runRound() {
        if (paused || !ugi.isConnected()) {
            return;
        }
        UgiRfidConfiguration.MemoryBank bank = configuration.getSelectBank();
        List<Grokker.Reply> replies = ugi.grokker.round(bankName(bank), configuration.getSelectOffset(),
                configuration.getSelectMask(), configuration.getSelectMaskBitLength());
        for (Grokker.Reply reply : replies) {
            if (reply.rssi < configuration.getSensitivity()) {
                continue;
            }
            UgiEpc epc = new UgiEpc(reply.epc);
            if (!wanted(epc) || !passesOnChipRssiLimit(reply.epc)) {
                continue;
            }
            UgiTag tag = tags.get(epc);
            DetailedPerReadData[] detailed = readDetailedPerReadData(epc);
            if (tag == null) {
                tag = new UgiTag(epc, this, readUserBytes(epc));
                tags.put(epc, tag);
                tag.read(reply.rssi);
                firstFind(tag, detailed);
            } else {
                boolean wasVisible = tag.isVisible();
                tag.read(reply.rssi);
                if (configuration.getSoundType() == UgiRfidConfiguration.SoundTypes.GEIGER_COUNTER) {
                    play(ToneGenerator.TONE_PROP_BEEP, 20);
                }
                if (!wasVisible && delegate instanceof UgiInventoryDelegate.InventoryTagChangedListener) {
                    ((UgiInventoryDelegate.InventoryTagChangedListener) delegate).inventoryTagChanged(tag, false);
                }
                if (configuration.wantsReportSubsequentFinds() && delegate instanceof UgiInventoryDelegate.InventoryTagSubsequentFindsListener) {
                    ((UgiInventoryDelegate.InventoryTagSubsequentFindsListener) delegate).inventoryTagSubsequentFinds(tag, 1, detailed);
                }
            }
            if (stopped || paused) {
                return;
            }
        }
    }

    /**
     * With an on-chip RSSI limit, a read counts only when the RSSI code the tag measured itself (reserved
     * memory word 13, low 5 bits) passes the limit.
     */
    private boolean passesOnChipRssiLimit(String epc) {
        if (configuration.getRssiLimitType() == UgiRfMicron.RssiLimitTypes.None) {
            return true;
        }
        byte[] word = ugi.grokker.read(epc, "reserved", 13, 1);
        if (word == null) {
            return false;
        }
        int code = word[1] & 0x1F;
        return configuration.getRssiLimitType() == UgiRfMicron.RssiLimitTypes.LessThanOrEqual
                ? code <= configuration.getRssiLimit() : code >= configuration.getRssiLimit();
    }

    private void firstFind(UgiTag tag, DetailedPerReadData[] detailed) {
        switch (configuration.getSoundType()) {
            case GEIGER_COUNTER:
                play(ToneGenerator.TONE_PROP_BEEP, 20);
                break;
            case FIRST_FIND:
            case FIRST_FIND_AND_LAST:
                play(ToneGenerator.TONE_PROP_ACK, 150);
                break;
            default:
                break;
        }
        if (configuration.getSoundType() == UgiRfidConfiguration.SoundTypes.FIRST_FIND_AND_LAST && !ignoring
                && epcs != null && !lastSoundPlayed && tags.keySet().containsAll(epcs)) {
            // The last of the EPCs looked for is found
            lastSoundPlayed = true;
            play(ToneGenerator.TONE_PROP_BEEP2, 500);
        }
        if (delegate instanceof UgiInventoryDelegate.InventoryTagFoundListener) {
            ((UgiInventoryDelegate.InventoryTagFoundListener) delegate).inventoryTagFound(tag, detailed);
        }
        if (!stopped && delegate instanceof UgiInventoryDelegate.InventoryTagChangedListener) {
            ((UgiInventoryDelegate.InventoryTagChangedListener) delegate).inventoryTagChanged(tag, true);
        }
    }

    private void endHistoryInterval() {
        if (paused) {
            return;
        }
        for (UgiTag tag : tags.values()) {
            boolean wasVisible = tag.isVisible();
            tag.nextInterval(configuration.getHistoryDepth());
            if (wasVisible && !tag.isVisible() && delegate instanceof UgiInventoryDelegate.InventoryTagChangedListener) {
                ((UgiInventoryDelegate.InventoryTagChangedListener) delegate).inventoryTagChanged(tag, false);
                if (stopped) {
                    return;
                }
            }
        }
        if (delegate instanceof UgiInventoryDelegate.InventoryHistoryIntervalListener) {
            ((UgiInventoryDelegate.InventoryHistoryIntervalListener) delegate).inventoryHistoryInterval();
        }
    }

    private void play(int tone, int msec) {
        if (configuration.getVolume() <= 0) {
            return;
        }
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, (int) Math.round(configuration.getVolume() * ToneGenerator.MAX_VOLUME));
        }
        toneGenerator.startTone(tone, msec);
    }

    private static String bankName(UgiRfidConfiguration.MemoryBank bank) {
        return bank.name().toLowerCase(Locale.ROOT);
    }

    /** The user memory of a new tag: as many bytes as it has, up to the maximum, at least the minimum. */
    private byte[] readUserBytes(UgiEpc epc) {
        if (configuration.getMinUserBytes() <= 0) {
            return null;
        }
        for (int words = configuration.getMaxUserBytes() / 2; words >= (configuration.getMinUserBytes() + 1) / 2; words--) {
            byte[] bytes = ugi.grokker.read(epc.toString(), "user", 0, words);
            if (bytes != null) {
                return bytes;
            }
        }
        return null;
    }

    private DetailedPerReadData[] readDetailedPerReadData(UgiEpc epc) {
        if (!configuration.wantsDetailedPerReadData()) {
            return null;
        }
        DetailedPerReadData[] data = new DetailedPerReadData[configuration.getDetailedPerReadNumReads()];
        for (int i = 0; i < data.length; i++) {
            byte[] word = ugi.grokker.read(epc.toString(), bankName(configuration.getDetailedPerReadMemoryBank1()),
                    configuration.getDetailedPerReadWordOffset1(), 1);
            data[i] = new DetailedPerReadData(word == null ? 0 : ((word[0] & 0xff) << 8) | (word[1] & 0xff));
        }
        return data;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Running, not paused, with the reader connected. */
    public boolean isScanning() {
        return !stopped && !paused && ugi.isConnected();
    }

    public void pauseInventory() {
        paused = true;
        ugi.inventoryStateChanged();
    }

    public void resumeInventory() {
        paused = false;
        ugi.inventoryStateChanged();
    }

    /** Resumes with another delegate, which from now on gets the events. */
    public void resumeInventory(UgiInventoryDelegate newDelegate) {
        delegate = newDelegate;
        resumeInventory();
    }

    public void stopInventory() {
        stopInventory(null);
    }

    /** Stops the run; once the reader has stopped, the delegate hears of it and then the completion runs. */
    public void stopInventory(final StopInventoryCompletion completion) {
        final UgiInventoryDelegate stoppedDelegate = stopped ? null : delegate;
        end();
        ugi.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stoppedDelegate instanceof UgiInventoryDelegate.InventoryDidStopListener) {
                    ((UgiInventoryDelegate.InventoryDidStopListener) stoppedDelegate).inventoryDidStop(0);
                }
                if (completion != null) {
                    completion.exec();
                }
            }
        }, ACCESS_MSEC);
    }

    /** Every tag found in this run, in the order found, including the ones no longer visible. */
    public List<UgiTag> getTags() {
        return new ArrayList<>(tags.values());
    }

    public UgiTag getTagByEpc(UgiEpc epc) {
        return tags.get(epc);
    }

    public Date getStartTime() {
        return startTime;
    }

    public UgiRfidConfiguration getRfidConfiguration() {
        return configuration;
    }

    /** Writes a new EPC into the tag that has oldEpc; on OK the completion gets the tag with its new EPC. */
    public void programTag(final UgiEpc oldEpc, final UgiEpc newEpc, int password, final TagAccessCompletion completion) {
        byte[] epcBytes = newEpc.toBytes();
        byte[] pcAndEpc = new byte[2 + epcBytes.length];
        int pc = (epcBytes.length / 2) << 11;
        pcAndEpc[0] = (byte) (pc >> 8);
        pcAndEpc[1] = (byte) pc;
        System.arraycopy(epcBytes, 0, pcAndEpc, 2, epcBytes.length);
        // Word 1 of the EPC bank is the PC word, which holds the EPC's length; the EPC follows it
        access(oldEpc, UgiRfidConfiguration.MemoryBank.Epc, 1, pcAndEpc, new TagAccessCompletion() {
            @Override
            public void exec(UgiTag tag, TagAccessReturnValues result) {
                if (result == TagAccessReturnValues.OK) {
                    tags.remove(oldEpc);
                    tag.setEpc(newEpc);
                    tags.put(newEpc, tag);
                }
                completion.exec(tag, result);
            }
        });
    }

    /** Writes the bytes into the bank of the tag with that EPC, at the word offset. */
    public void writeTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank bank, int offset, byte[] data, byte[] previousData,
                         int password, final TagAccessCompletion completion) {
        access(epc, bank, offset, data, completion);
    }

    interface TagReadCompletion {
        void exec(TagAccessReturnValues result, byte[] data);
    }

    /** Reads words from a bank of the tag with that EPC; the data is null unless the result is OK. */
    void readTag(final UgiEpc epc, final UgiRfidConfiguration.MemoryBank bank, final int wordOffset, final int words,
                 final TagReadCompletion completion) {
        ugi.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] data = ugi.isConnected() ? ugi.grokker.read(epc.toString(), bankName(bank), wordOffset, words) : null;
                if (!ugi.isConnected()) {
                    completion.exec(TagAccessReturnValues.READER_NOT_CONNECTED, null);
                } else if (ugi.grokker.read(epc.toString(), "epc", 0, 0) == null) {
                    completion.exec(TagAccessReturnValues.TAG_NOT_FOUND, null);
                } else {
                    completion.exec(data == null ? TagAccessReturnValues.MEMORY_OVERRUN : TagAccessReturnValues.OK, data);
                }
            }
        }, ACCESS_MSEC);
    }

    private void access(final UgiEpc epc, final UgiRfidConfiguration.MemoryBank bank, final int offset, final byte[] data,
                        final TagAccessCompletion completion) {
        ugi.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UgiTag tag = tags.get(epc);
                TagAccessReturnValues result;
                if (!ugi.isConnected()) {
                    result = TagAccessReturnValues.READER_NOT_CONNECTED;
                } else if (data == null || data.length % 2 != 0) {
                    result = TagAccessReturnValues.INVALID_DATA;
                } else if (ugi.grokker.read(epc.toString(), "epc", 0, 0) == null) {
                    result = TagAccessReturnValues.TAG_NOT_FOUND;
                } else if (!ugi.grokker.write(epc.toString(), bankName(bank), offset, data)) {
                    result = TagAccessReturnValues.MEMORY_OVERRUN;
                } else {
                    result = TagAccessReturnValues.OK;
                    if (tag == null) {
                        tag = new UgiTag(epc, UgiInventory.this, null);
                    }
                    if (bank == UgiRfidConfiguration.MemoryBank.User && tag.getUserBytes() != null) {
                        System.arraycopy(data, 0, tag.getUserBytes(), offset * 2,
                                Math.min(data.length, tag.getUserBytes().length - offset * 2));
                    }
                }
                completion.exec(tag, result);
            }
        }, ACCESS_MSEC);
    }
}
