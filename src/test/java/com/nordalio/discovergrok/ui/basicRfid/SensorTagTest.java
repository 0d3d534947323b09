/*
 * Robolectric tests that drive the sensor-tag screens against the simulated reader field of the
 * GrokkerField rule, which starts with an empty tag list. Each test rewrites the field's tags with
 * tags(), opens a screen and reads through scan(), which picks a read type, starts the read and
 * returns the newest alert dialog's message. The field is read back to check writes to tag memory,
 * and the singleton's active inventory shows whether a scan is still running.
 */
package com.nordalio.discovergrok.ui.basicRfid;

import static com.nordalio.discovergrok.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.discovergrok.GrokkerField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SensorTagTest {

    /**
     * User memory is written as quoted pieces joined by ' + ' only to keep the words apart; tags()
     * strips that separator so the field gets one hex string. The relay test expects the last
     * word, 0001, to become 0002 after a write.
     */
    private static final String FARSENS = "{'epc': 'FA0000000000000000000001', 'user': '00EB' + '0190' + '01F4FE0C03E8' + '0001'}";
    /**
     * 48 hex digits, or 12 sixteen-bit words of zeros, sliced and repeated below to pad memory up
     * to the word under test.
     */
    private static final String ZEROS = "000000000000000000000000000000000000000000000000";

    @Rule
    public final GrokkerField field = new GrokkerField("{'tags': []}");

    /**
     * Replaces the whole field with the given tag objects in one list; the replace call joins
     * split memory strings such as FARSENS into one value.
     */
    private void tags(String... tags) throws Exception {
        field.write(("{'tags': [" + String.join(", ", tags) + "]}").replace("' + '", ""));
    }

    /**
     * In scan() child 2 opens the read-type list and child 1 starts the read.
     */
    private static Button footer(UgiUiActivity activity, int index) {
        return (Button) ((ViewGroup) activity.getFooterView()).getChildAt(index);
    }

    /**
     * Order matters: the read type is picked from the list that footer button 2 opens, and only
     * then does button 1 start the read. After idle(1) the newest alert dialog holds the result or
     * an error, and its message is returned. type is the row index in that list.
     */
    private static String scan(UgiUiActivity activity, int type) {
        footer(activity, 2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        footer(activity, 1).performClick();
        idle(1);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void farsensTagsShowTheirValuesAndAFailedReadItsError() throws Exception {
        tags(FARSENS);
        FarsensTagActivity activity = open(FarsensTagActivity.class, new Intent());
        assertEquals("EPC: FA0000000000000000000001\n\ntemperature: 23.5 C", scan(activity, 0));
        // Once a result is shown no inventory is left active, so each scan() call starts a fresh
        // one.
        assertNull(Ugi.getSingleton().getActiveInventory());
        assertEquals("EPC: FA0000000000000000000001\n\npressure: 4.00", scan(activity, 1));
        assertEquals("EPC: FA0000000000000000000001\n\nX: 0.50, Y: -0.50, Z: 1.00", scan(activity, 2));
        assertEquals("EPC: FA0000000000000000000001\n\nrelay position: 1", scan(activity, 3));

        // This tag has no user memory, so the same temperature read now fails and an error dialog
        // takes the result's place.
        tags("{'epc': 'FA0000000000000000000002'}");
        assertEquals("the tag has no memory there", scan(activity, 0));
        assertEquals("error reading tag", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theTitanRelayIsSetAndReadBack() throws Exception {
        tags(FARSENS);
        FarsensTagActivity activity = open(FarsensTagActivity.class, new Intent());
        assertEquals("EPC: FA0000000000000000000001\n\nSet relay position: 2", scan(activity, 5));
        // The words before the relay word are unchanged and the relay word now reads 0002.
        assertTrue(field.read().contains("01F4FE0C03E80002"));
        assertEquals("EPC: FA0000000000000000000001\n\nrelay position: 2", scan(activity, 3));
        // Run only for its effect; the read that follows shows type 4 puts the relay back to
        // position 1.
        scan(activity, 4);
        assertEquals("EPC: FA0000000000000000000001\n\nrelay position: 1", scan(activity, 3));
    }

    @Test
    public void magnusTemperatureAndSensorCodesComeFromTheTagsWords() throws Exception {
        // Calibration: code 1000 is 20.0 C, code 2000 is 40.0 C; reserved words 11..14: sensor 18,
        // sensor 21, on-chip RSSI 10, temperature code 1500
        String reserved = "'reserved': '" + ZEROS.substring(0, 44) + "0012" + "0015" + "000A" + "05DC'";
        tags("{'epc': 'AA0000000000000000000001', 'user': '03E800C807D00190', " + reserved + "}");
        RFMicronTagActivity activity = open(RFMicronTagActivity.class, new Intent());
        // Code 1500 lies halfway between calibration codes 1000 and 2000, and the expected 30.0 C
        // lies halfway between 20.0 and 40.0.
        assertEquals("EPC: AA0000000000000000000001\n\nTemperature: 30.0 C", scan(activity, 0));
        // Types 1 and 3 report reserved words 11 and 12 as decimal codes: 0012 hex is 18 and 0015
        // hex is 21.
        assertEquals("EPC: AA0000000000000000000001\n\nCode: 18", scan(activity, 1));
        assertEquals("EPC: AA0000000000000000000001\n\nCode: 21", scan(activity, 3));
    }

    @Test
    public void xminnovTellsTamperedFromIntactByBit15OfWord32() throws Exception {
        // 96 zero digits, 24 words, so the four digits appended after them form the word checked.
        // 8000 sets only bit 15 and reads as not tampered; 7FFF clears bit 15, sets every other
        // bit, and reads as TAMPERED.
        String extra = ZEROS + ZEROS.substring(0, 48);
        tags("{'epc': 'BB0000000000000000000001', 'epcExtra': '" + extra + "8000'}");
        XminnovTagActivity activity = open(XminnovTagActivity.class, new Intent());
        // This screen has no read-type list, so footer button 1 starts the read directly.
        footer(activity, 1).performClick();
        idle(1);
        assertEquals("EPC: BB0000000000000000000001\n\nnot tampered", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tags("{'epc': 'BB0000000000000000000001', 'epcExtra': '" + extra + "7FFF'}");
        footer(activity, 1).performClick();
        idle(1);
        assertEquals("EPC: BB0000000000000000000001\n\nTAMPERED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backStopsTheScanAndAnUnpluggedReaderAsksForIt() throws Exception {
        // The field still holds the rule's empty tag list, so the scan finds nothing and is still
        // active half a second later.
        FarsensTagActivity activity = open(FarsensTagActivity.class, new Intent());
        footer(activity, 1).performClick();
        idle(0.5);
        assertNotNull(Ugi.getSingleton().getActiveInventory());
        activity.onBackPressed();
        idle(0.5);
        assertNull(Ugi.getSingleton().getActiveInventory());
        assertTrue(activity.isFinishing());

        XminnovTagActivity xminnov = open(XminnovTagActivity.class, new Intent());
        footer(xminnov, 1).performClick();
        // Marking the field disconnected mid-scan acts as an unplugged reader; after idle(1.5) a
        // dialog asks about it, and its negative button ends the inventory.
        field.write("{'connected': false}");
        idle(1.5);
        AlertDialog notConnected = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Grokker not connected", shadowOf(notConnected).getTitle().toString());
        notConnected.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0.5);
        assertNull(Ugi.getSingleton().getActiveInventory());
    }
}
