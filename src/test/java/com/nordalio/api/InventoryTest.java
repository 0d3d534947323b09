/*
 * Robolectric tests that drive Ugi.getSingleton() against the GrokkerField rule, whose JSON text
 * lists the tags in range and whether the reader is plugged in; writing new JSON mid-test changes
 * what the reader sees. Time passes only through idle, which advances the main looper, so each
 * assertion follows a fixed span of simulated seconds. Recorder turns delegate callbacks into
 * strings, so whole event sequences can be compared as lists.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordalio.discovergrok.GrokkerField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    private static final String A = "E2003412013AFB0000000042";
    private static final String B = "300833B2DDD9014000000001";
    private static final String C = "300833B2DDD9014000000002";
    /**
     * Three tags in the field; only A has an RSSI (-70). The JSON is written with single quotes,
     * and the last test expects it back with double quotes.
     */
    private static final String FIELD = "{'tags': [{'epc': '" + A + "', 'rssi': -70}, {'epc': '" + B + "'}, {'epc': '" + C + "'}]}";

    @Rule
    public final GrokkerField field = new GrokkerField(FIELD);
    private final Ugi ugi = Ugi.getSingleton();

    /** Records the events it is given, in order. */
    static class Recorder implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagChangedListener,
            UgiInventoryDelegate.InventoryDidStopListener, UgiInventoryDelegate.InventoryHistoryIntervalListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void inventoryTagChanged(UgiTag tag, boolean firstFind) {
            // A tag that is no longer visible gets " gone" appended, so losing a tag and its
            // return show up as different changed events.
            events.add((firstFind ? "found " : "changed ") + tag.getEpc() + (tag.isVisible() ? "" : " gone"));
        }

        @Override
        public void inventoryDidStop(int reason) {
            events.add("stopped " + reason);
        }

        @Override
        public void inventoryHistoryInterval() {
        }

        List<String> found() {
            List<String> found = new ArrayList<>();
            for (String e : events) {
                if (e.startsWith("found ")) {
                    // 6 is the length of "found ", which leaves just the EPC text.
                    found.add(e.substring(6));
                }
            }
            return found;
        }
    }

    private static void idle(double seconds) {
        // Advances the main looper's clock by the given seconds and runs every task due in that
        // span; 1.2 becomes 1200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    @Test
    public void epcListsAndIgnoreListsChooseTheTagsReported() {
        Recorder only = new Recorder();
        // B is given in lower case and after A, yet the test expects both reported in upper case
        // and in field order, A then B.
        ugi.startInventory(only, UgiRfidConfiguration.INVENTORY_DISTANCE, Arrays.asList(new UgiEpc(B.toLowerCase()), new UgiEpc(A)));
        idle(1);
        assertEquals(Arrays.asList(A, B), only.found());

        Recorder one = new Recorder();
        ugi.startInventory(one, UgiRfidConfiguration.INVENTORY_DISTANCE, new UgiEpc(C));
        idle(1);
        assertEquals(Arrays.asList(C), one.found());

        Recorder ignoring = new Recorder();
        ugi.startInventoryIgnoringEpcs(ignoring, UgiRfidConfiguration.INVENTORY_DISTANCE, Arrays.asList(new UgiEpc(A)));
        idle(1);
        assertEquals(Arrays.asList(B, C), ignoring.found());
    }

    @Test
    public void theSelectMaskAndTheSensitivityChooseWhoAnswers() {
        Recorder masked = new Recorder();
        // The mask is all of C's EPC bytes over its full bit length, so B, which differs from C
        // only in its last digit, does not match.
        byte[] mask = new UgiEpc(C).toBytes();
        ugi.startInventory(masked, new UgiRfidConfiguration.Builder(UgiRfidConfiguration.LOCATE_DISTANCE)
                .withSelectMask(mask).withSelectMaskBitLength(mask.length * 8).withSelectOffset(32)
                .withSelectBank(UgiRfidConfiguration.MemoryBank.Epc).build());
        idle(1);
        assertEquals(Arrays.asList(C), masked.found());

        Recorder shortRange = new Recorder();
        ugi.startInventory(shortRange, UgiRfidConfiguration.INVENTORY_SHORT_RANGE);
        idle(1);
        assertEquals("the weak -70 dBm tag stays unheard", Arrays.asList(B, C), shortRange.found());
    }

    @Test
    public void aTagLeavingAndComingBackChangesItsVisibilityAndHistory() throws Exception {
        Recorder recorder = new Recorder();
        UgiInventory inventory = ugi.startInventory(recorder, UgiRfidConfiguration.LOCATE_DISTANCE, new UgiEpc(B));
        idle(1.2);
        UgiTag tag = inventory.getTagByEpc(new UgiEpc(B));
        assertEquals("55", tag.getTagReadState().getReadHistoryString());

        // Emptying the field stops new reads. The history string then keeps the earlier counts
        // followed by a nonzero count and dots, and after 9 more seconds the tag reports "Not
        // visible".
        field.write("{'tags': []}");
        idle(2);
        assertTrue(tag.getTagReadState().getReadHistoryString().matches("55[1-9]\\.\\.\\."));
        idle(9);
        assertEquals("Not visible", tag.getTagReadState().getReadHistoryString());
        assertFalse(tag.isVisible());

        field.write(FIELD);
        idle(0.5);
        assertTrue(tag.isVisible());
        // Since one UgiTag serves an EPC for the whole run, coming back is a change with firstFind
        // false, not a second find.
        assertEquals(Arrays.asList("found " + B, "changed " + B + " gone", "changed " + B), recorder.events);
        // By this point the read history holds 20 intervals.
        assertEquals(20, tag.getTagReadState().getReadHistory().length);
    }

    @Test
    public void aPausedInventoryReadsNothingAndResumesWithItsNewDelegate() {
        Recorder first = new Recorder();
        UgiInventory inventory = ugi.startInventory(first, UgiRfidConfiguration.LOCATE_DISTANCE, new UgiEpc(B));
        idle(0.45);
        inventory.pauseInventory();
        assertFalse(inventory.isScanning());
        // The total read count is frozen while paused, so it must still match after one more
        // second.
        int reads = inventory.getTagByEpc(new UgiEpc(B)).getTagReadState().getTotalReads();
        idle(1);
        assertEquals(reads, inventory.getTagByEpc(new UgiEpc(B)).getTagReadState().getTotalReads());

        Recorder second = new Recorder();
        inventory.resumeInventory(second);
        idle(1);
        assertTrue(inventory.getTagByEpc(new UgiEpc(B)).getTagReadState().getTotalReads() > reads);
        inventory.stopInventory();
        idle(0.5);
        // The second delegate gets only the stop event, with reason 0.
        assertEquals(Arrays.asList("stopped 0"), second.events);
    }

    @Test
    public void theStopCompletionRunsOnceTheInventoryIsGone() {
        Recorder recorder = new Recorder();
        UgiInventory inventory = ugi.startInventory(recorder, UgiRfidConfiguration.INVENTORY_DISTANCE);
        final List<Object> atCompletion = new ArrayList<>();
        // The completion records the active inventory and the latest event at the moment it runs,
        // and both must show the stop already done.
        inventory.stopInventory(() -> {
            atCompletion.add(ugi.getActiveInventory());
            atCompletion.add(recorder.events.get(recorder.events.size() - 1));
        });
        idle(0.5);
        assertEquals(Arrays.asList(null, "stopped 0"), atCompletion);
    }

    @Test
    public void anInventoryStoppedFromItsOwnCallbackHearsNothingMore() {
        Recorder recorder = new Recorder() {
            @Override
            public void inventoryTagChanged(UgiTag tag, boolean firstFind) {
                super.inventoryTagChanged(tag, firstFind);
                // Stopping inside the first callback must keep the other two tags from ever being
                // reported.
                tag.getInventory().stopInventory();
            }
        };
        ugi.startInventory(recorder, UgiRfidConfiguration.LOCATE_DISTANCE);
        idle(3);
        assertEquals(Arrays.asList("found " + A, "stopped 0"), recorder.events);
    }

    @Test
    public void anInventoryStartedUnpluggedScansWhenTheReaderIsPluggedIn() throws Exception {
        field.write("{'connected': false}");
        // The extra time lets the disconnection take effect before the inventory is started.
        idle(1.5);
        Recorder recorder = new Recorder();
        UgiInventory inventory = ugi.startInventory(recorder, UgiRfidConfiguration.INVENTORY_DISTANCE);
        idle(2);
        // Started while unplugged, the inventory neither reports nor scans; writing FIELD plugs
        // the reader back in.
        assertTrue(recorder.events.isEmpty());
        assertFalse(inventory.isScanning());

        field.write(FIELD);
        idle(2);
        assertEquals(Arrays.asList(A, B, C), recorder.found());
        assertTrue(inventory.isScanning());
    }

    @Test
    public void programmingATagThatIsNotThereFails() throws Exception {
        UgiInventory inventory = ugi.startInventory(new Recorder(), UgiRfidConfiguration.INVENTORY_DISTANCE);
        final List<Object> result = new ArrayList<>();
        // This EPC matches no tag in the field, so the completion must get a null tag and
        // TAG_NOT_FOUND, and the field's JSON must come back unchanged.
        inventory.programTag(new UgiEpc("0000000000000000DEADBEEF"), new UgiEpc(), 0, (tag, value) -> {
            result.add(tag);
            result.add(value);
        });
        idle(0.5);
        assertEquals(Arrays.asList(null, UgiInventory.TagAccessReturnValues.TAG_NOT_FOUND), result);
        assertEquals(FIELD.replace('\'', '"'), field.read());
    }
}
