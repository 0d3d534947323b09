/*
 * Robolectric tests cover the advanced settings actions: region, reader reset, antenna tuning and
 * firmware update. Each runs on the simulated reader from GrokkerField. SettingsActivity opens
 * with the extraUiKey extra true; each test taps a row, works the AlertDialog or text dialog that
 * follows, and reads the reader's state back with field.read. Most actions are tried on a capable
 * reader, then after field.write removes the capability, then after unplug, so every outcome of a
 * row is checked in one test. The firmware test points the app at a local VendorServer through the
 * ugi.server system property, which tearDown clears.
 */
package com.nordalio.discovergrok.ui.settings;

import static com.nordalio.discovergrok.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.GrokkerField;
import com.nordalio.discovergrok.R;
import com.nordalio.server.VendorServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    /**
     * The reader starts in region US, so the region dialog's title reads "now US".
     */
    @Rule
    public final GrokkerField field = new GrokkerField("{'region': 'US'}");

    /**
     * The firmware test sets this property; clearing it keeps later tests in the same JVM off that
     * server.
     */
    @After
    public void tearDown() {
        System.clearProperty("ugi.server");
    }

    private static SettingsActivity advanced() {
        return open(SettingsActivity.class, new Intent().putExtra("com.nordalio.discovergrok.ui.settings.extraUiKey", true));
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Item labels of the latest alert dialog are returned as strings, so tests can find an entry
     * by its text, as with indexOf("EU").
     */
    private static String[] menu() {
        CharSequence[] items = shadowOf(alert()).getItems();
        String[] titles = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            titles[i] = items[i].toString();
        }
        return titles;
    }

    /**
     * The reader is reported as disconnected, and 1.5 s lets the app notice before the next tap.
     */
    private void unplug() throws Exception {
        field.write("{'connected': false}");
        idle(1.5);
    }

    @Test
    public void theRegionIsSetUnlessTheReaderIsMissingOrCannot() throws Exception {
        SettingsActivity activity = advanced();
        activity.findViewById(R.id.setRegionRow).performClick();
        assertEquals("Region (now US)", shadowOf(alert()).getTitle().toString());
        // Choosing EU from the list writes the region to the reader, which field.read then shows.
        shadowOf(alert()).clickOnItem(Arrays.asList(menu()).indexOf("EU"));
        assertTrue(field.read().contains("\"region\": \"EU\""));

        // Once the reader says it cannot set a region, the row shows a firmware message in place
        // of the region list.
        field.write("{'canSetRegion': false}");
        activity.findViewById(R.id.setRegionRow).performClick();
        assertTrue(dialogText(R.id.textEditDialogMessage).startsWith("This firmware version does not support region setting"));
        click(dialog(), R.id.textEditDialogLeftButton);

        unplug();
        activity.findViewById(R.id.setRegionRow).performClick();
        assertEquals("Connect your Grokker to set its region", dialogText(R.id.textEditDialogMessage));
    }

    @Test
    public void theGrokkerIsResetAfterTheConfirmationIfItsFirmwareCan() throws Exception {
        SettingsActivity activity = advanced();
        activity.findViewById(R.id.settingsResetGrokker).performClick();
        // The positive button confirms the reset, and 1.5 s lets it complete; the reader counts
        // one reset.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1.5);
        assertEquals("Reset Grokker: success", ShadowToast.getTextOfLatestToast());
        assertTrue(field.read().contains("\"resets\": 1"));

        // Protocol version 24 makes the app treat this firmware as unable to reset.
        field.write("{'protocolVersion': 24}");
        activity.findViewById(R.id.settingsResetGrokker).performClick();
        assertEquals("This Grokker's firmware does not support resetting", dialogText(R.id.textEditDialogMessage));
        click(dialog(), R.id.textEditDialogLeftButton);

        unplug();
        activity.findViewById(R.id.settingsResetGrokker).performClick();
        assertEquals("Please connect your Grokker.", dialogText(R.id.textEditDialogMessage));
    }

    @Test
    public void retuningShowsEachFrequencyAndThenTheNewAverages() throws Exception {
        SettingsActivity activity = advanced();
        activity.findViewById(R.id.settingsAntennaTuning).performClick();
        idle(0.5);
        // Capacitors at 8 against best settings 10..18: readings 94, 88, 82, 76, 70
        assertEquals("EPC average: 82\nCH810 average: 8", dialogText(R.id.textEditDialogMessage));
        // The right button starts tuning. After 0.25 s the first of five frequencies is shown, and
        // one more second finishes all five, with averages rising from 82 and 8 to 100 and 14.
        dialog().findViewById(R.id.textEditDialogRightButton).performClick();
        idle(0.25);
        assertEquals("Tuning 1 of 5", dialogText(R.id.textEditDialogTitle));
        assertEquals("902.8 MHz: 100 (average 100)", dialogText(R.id.textEditDialogMessage));
        idle(1);
        assertEquals("Tuning complete.\nEPC average: 100\nCH810 average: 14", dialogText(R.id.textEditDialogMessage));

        // Cancel stops the tuning after the frequency running
        field.write("{}");
        activity.findViewById(R.id.settingsAntennaTuning).performClick();
        idle(0.5);
        dialog().findViewById(R.id.textEditDialogRightButton).performClick();
        idle(0.25);
        // Cancel is pressed while a frequency is running, and 2 s lets that frequency finish
        // before tuning stops.
        click(dialog(), R.id.textEditDialogLeftButton);
        idle(2);
        // The reader state must hold both a cap of 10 and a cap of 8, so tuning changed some
        // values and left others. The state text is the failure message.
        assertTrue(field.read(), field.read().contains("\"cap\": 10"));
        assertTrue(field.read(), field.read().contains("\"cap\": 8"));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void firmwareFromAChannelIsWrittenAndThenReported() throws Exception {
        // The stub update list and image are copied from stubs/firmware into a temporary folder,
        // keeping their relative paths for the server to serve.
        File served = Files.createTempDirectory("firmware").toFile();
        for (String path : new String[] {"release/updates.json", "images/grokker-1.13.0.bin"}) {
            new File(served, path).getParentFile().mkdirs();
            Files.copy(new File("stubs/firmware", path).toPath(), new File(served, path).toPath());
        }
        VendorServer server = new VendorServer(0, served, served);
        // The app finds the server through this property, so it must be set before the settings
        // screen is opened.
        System.setProperty("ugi.server", server.getBaseUrl());
        try {
            SettingsActivity activity = advanced();
            activity.findViewById(R.id.settingsFirmwareUpdate).performClick();
            // Item 0 picks the first channel. The list comes from a real server, so waitFor sleeps
            // and drains the main looper until the progress dialog gives way to the version list.
            shadowOf(alert()).clickOnItem(0);
            waitFor(() -> !(alert() instanceof ProgressDialog));
            assertEquals("[1.13.0]", Arrays.toString(menu()));
            shadowOf(alert()).clickOnItem(0);
            assertEquals("version: 1.13.0\nFaster inventory rounds.", shadowOf(alert()).getMessage().toString());
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Writing starts once the progress dialog shows a percentage, and one more simulated
            // second lets it end with "successful".
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                    && String.valueOf(shadowOf(alert()).getMessage()).contains("%"));
            idle(1);
            assertEquals("successful", shadowOf(alert()).getMessage().toString());
            assertTrue(field.read().contains("\"firmware\": \"1.13.0\""));

            // Version information now reads the new firmware back from the reader.
            activity.findViewById(R.id.versionInformationRow).performClick();
            assertTrue(shadowOf(alert()).getMessage().toString().contains("Grokker firmware: 1.13.0"));

            // The server has no development channel here
            activity.findViewById(R.id.settingsFirmwareUpdate).performClick();
            // Item 1 asks for the second channel, which the server cannot supply, so the dialog
            // ends in "failed".
            shadowOf(alert()).clickOnItem(1);
            waitFor(() -> "failed".equals(String.valueOf(shadowOf(alert()).getMessage())));
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            server.stop();
        }
    }

    /**
     * The condition is polled up to 100 times, sleeping 100 ms and draining the main looper each
     * time, so about 10 s in all. The final assertion makes a timeout fail the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
