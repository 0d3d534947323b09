/*
 * Robolectric tests cover the plain settings screen: version information, screen rotation,
 * connection troubleshooting, databases, e-mailing the database as CSV, and clipboard import. The
 * simulated reader starts at firmware 1.12.4 in region EU. Each test taps SettingsActivity rows
 * and checks the results in dialogs, in the current database held by DiscoverGrokSingleton, and in
 * the db/tags folders under the app's files directory. The e-mail test points ugi.server at a
 * local VendorServer that writes each mail into an outbox folder; tearDown clears the property
 * afterwards.
 */
package com.nordalio.discovergrok.ui.settings;

import static com.nordalio.discovergrok.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.GrokkerField;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.ui.DiscoverGrokActivity;
import com.nordalio.server.VendorServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final GrokkerField field = new GrokkerField("{'firmware': '1.12.4', 'region': 'EU'}");

    @After
    public void tearDown() {
        System.clearProperty("ugi.server");
    }

    private static SettingsActivity settings(boolean advanced) {
        return open(SettingsActivity.class, new Intent().putExtra("com.nordalio.discovergrok.ui.settings.extraUiKey", advanced));
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * After the click, 0.5 s lets its result appear before the caller asserts.
     */
    private static void alertButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0.5);
    }

    private static String header(SettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.settingsDatabaseHeader)).getText().toString();
    }

    /**
     * Each database lives in a folder named after it under db/tags, holding data.json and an
     * images folder.
     */
    private static File dbFolder(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "db/tags/" + name);
    }

    @Test
    public void versionInformationShowsTheReaderAndMoreWhenAdvanced() {
        // Without the advanced extra, version information lists app, library and firmware versions
        // but no region; with it, the region is added.
        settings(false).findViewById(R.id.versionInformationRow).performClick();
        String basic = alertMessage();
        assertTrue(basic, basic.contains("app: 1.0") && basic.contains("library: 1.0") && basic.contains("Grokker firmware: 1.12.4"));
        assertFalse(basic.contains("region"));

        settings(true).findViewById(R.id.versionInformationRow).performClick();
        assertTrue(alertMessage().contains("region: EU"));
    }

    @Test
    public void theJackLocationIsKeptAndTurnsTheScreens() {
        // The dashboard is built, then paused and stopped so it sits behind the settings screen.
        // Restarting it later checks that it picks up the changed orientation.
        ActivityController<DiscoverGrokActivity> dashboard = Robolectric.buildActivity(DiscoverGrokActivity.class).setup();
        dashboard.pause().stop();
        SettingsActivity activity = settings(false);
        // The default orientation is reverse portrait; item 1 of the rotation list switches to
        // portrait, and a new settings screen keeps it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        activity.findViewById(R.id.screenRotationsRow).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings(false).getRequestedOrientation());
        dashboard.restart().resume();
        assertEquals("the dashboard, back in front, turns too",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dashboard.get().getRequestedOrientation());
    }

    @Test
    public void troubleshootingReconnectsTheReader() {
        SettingsActivity activity = settings(false);
        // Troubleshooting drops the connection at once. Draining the main looper starts
        // reconnecting, and one simulated second completes it.
        activity.findViewById(R.id.settingsConnectionTroubleshooting).performClick();
        assertEquals(Ugi.ConnectionStates.NOT_CONNECTED, Ugi.getSingleton().getConnectionState());
        ShadowLooper.idleMainLooper();
        assertEquals(Ugi.ConnectionStates.CONNECTING, Ugi.getSingleton().getConnectionState());
        idle(1);
        assertEquals(Ugi.ConnectionStates.CONNECTED, Ugi.getSingleton().getConnectionState());
    }

    /**
     * The create dialog opens, the name is typed into its text field, and the right button
     * confirms.
     */
    private static void createDb(SettingsActivity activity, String name) {
        activity.findViewById(R.id.settingsCreateNewDatabaseRow).performClick();
        ((EditText) dialog().findViewById(R.id.textEditContents)).setText(name);
        click(dialog(), R.id.textEditDialogRightButton);
    }

    @Test
    public void databasesAreCreatedSwitchedResetAndDeleted() throws Exception {
        SettingsActivity activity = settings(false);
        // Switching is disabled at first and becomes available once Tools has been created.
        assertFalse(activity.findViewById(R.id.settingsSwitchDatabaseRow).isEnabled());
        createDb(activity, "Tools");
        assertEquals("Created database \"Tools\".", dialogText(R.id.textEditDialogMessage));
        assertEquals("Database: Tools", header(activity));
        // The JSON may be written with or without a space after the colon, so both forms are
        // accepted.
        String json = new String(Files.readAllBytes(new File(dbFolder("Tools"), "data.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"name\": \"Tools\"") || json.contains("\"name\":\"Tools\""));
        assertTrue(new File(dbFolder("Tools"), "images").isDirectory());
        click(dialog(), R.id.textEditDialogLeftButton);

        // A second database named Tools is refused with a message.
        createDb(activity, "Tools");
        assertEquals("A database named \"Tools\" already exists.", dialogText(R.id.textEditDialogMessage));
        click(dialog(), R.id.textEditDialogLeftButton);

        // Switch back to the default, and the choice survives a restart
        activity.findViewById(R.id.settingsSwitchDatabaseRow).performClick();
        ListView list = dialog().findViewById(R.id.selectDbList);
        // The ListView makes no row views until it is measured and laid out, so getChildAt(0)
        // would be null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1000);
        assertEquals("FlashCards", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        click(dialog(), R.id.selectDbChangeButton);
        assertEquals("Database: FlashCards", header(activity));
        // Running the application's onCreate again stands in for a restart; the chosen database
        // must be read back as FlashCards.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("FlashCards", DiscoverGrokSingleton.getTagDbName());

        // Reset the default: a change to it is gone
        DiscoverGrokSingleton.getTagDb().getTaggedObjects().clear();
        com.nordalio.discovergrok.db.Tags.saveCurrentDb();
        activity = settings(false);
        activity.findViewById(R.id.settingsResetDatabaseRow).performClick();
        click(dialog(), R.id.textEditDialogRightButton);
        assertEquals("The default database has been reset.", dialogText(R.id.textEditDialogMessage));
        assertEquals(5, DiscoverGrokSingleton.getTagDb().getTaggedObjects().size());
        click(dialog(), R.id.textEditDialogLeftButton);

        // Delete the current one (not the default)
        DiscoverGrokSingleton.setTagDb("Tools");
        activity = settings(false);
        activity.findViewById(R.id.settingsDeleteDatabaseRow).performClick();
        click(dialog(), R.id.textEditDialogRightButton);
        assertEquals("The database has been deleted.", dialogText(R.id.textEditDialogMessage));
        assertFalse(dbFolder("Tools").exists());
        assertEquals("FlashCards", DiscoverGrokSingleton.getTagDbName());
        assertFalse(activity.findViewById(R.id.settingsDeleteDatabaseRow).isEnabled());
    }

    /**
     * The address prompt's view is the EditText itself, and its positive button sends the mail.
     */
    private static void email(SettingsActivity activity, String address) {
        activity.findViewById(R.id.settingsEmailDatabaseRow).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(input).getView();
        text.setText(address);
        alertButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The wait runs about 10 s, until a text dialog is showing. It does not assert, so the
     * caller's dialogText check reports a timeout.
     */
    private static void waitForServer() throws InterruptedException {
        for (int i = 0; i < 100 && dialogOrNull() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The latest dialog counts only if it is showing and has a message view, so the address prompt
     * is not taken for the result dialog.
     */
    private static android.app.Dialog dialogOrNull() {
        android.app.Dialog d = dialog();
        return d != null && d.isShowing() && d.findViewById(R.id.textEditDialogMessage) != null ? d : null;
    }

    @Test
    public void theDatabaseIsEmailedAsCsv() throws Exception {
        File outbox = Files.createTempDirectory("outbox").toFile();
        VendorServer server = new VendorServer(0, outbox, outbox);
        System.setProperty("ugi.server", server.getBaseUrl());
        try {
            // A title with a comma and quotes checks CSV quoting: the field is wrapped in quotes
            // and each inner quote is doubled, so Dog, "Rex" becomes "Dog, ""Rex""".
            DiscoverGrokSingleton.getTagDb().getTag("300833B2DDD9014000000004").setViewableTitle("Dog, \"Rex\"");
            SettingsActivity activity = settings(false);
            // A malformed address is refused with an alert, and its positive button dismisses it.
            email(activity, "not an address");
            assertEquals("please enter a valid email address", alertMessage());
            alertButton(DialogInterface.BUTTON_POSITIVE);
            email(activity, "me@example.com");
            waitForServer();
            assertEquals("Database emailed to me@example.com", dialogText(R.id.textEditDialogMessage));

            // Only one mail is sent before this read, so the outbox's first file is that mail.
            String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), StandardCharsets.UTF_8);
            // The mail has To and Subject lines and a blank line, then the CSV. Its header row is
            // the name column's spec followed by epc, and Apple is the first row.
            assertTrue(mail, mail.startsWith("To: me@example.com\nSubject: U Grok It database\n\n"
                    + "name=Name;type=Text;required=true,epc\nApple,300833B2DDD9014000000001\n"));
            assertTrue(mail, mail.contains("\n\"Dog, \"\"Rex\"\"\",300833B2DDD9014000000004\n"));
        } finally {
            server.stop();
        }
        // The server is stopped by now, so a second attempt ends in a dialog titled Failure.
        click(dialog(), R.id.textEditDialogLeftButton);
        email(settings(false), "me@example.com");
        waitForServer();
        assertEquals("Failure", dialogText(R.id.textEditDialogTitle));
    }

    /**
     * The text is put on the clipboard as plain text, and a new settings screen's import row is
     * tapped.
     */
    private static void importClip(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("csv", text));
        settings(false).findViewById(R.id.settingsImportDatabaseRow).performClick();
    }

    @Test
    public void importingTheClipboardReplacesTheItemsAndClearsTheSets() {
        // The first line has no comma, so the data is refused and the database keeps its 5 items.
        importClip("no comma here\nname,epc\nbad,XYZ");
        assertEquals("Can't import clipboard data", alertMessage());
        assertEquals(5, DiscoverGrokSingleton.getTagDb().getTaggedObjects().size());

        // CRLF line ends, a quoted name holding a comma, and a lowercase EPC are accepted. The
        // lowercase EPC is found again as written, the import replaces all items so 2 remain, and
        // every set is removed.
        importClip("name=Name;type=Text;required=true,epc\r\n\"Hammer, big\",E2003412013AFB0000000042\r\nSaw,e2003412013afb0000000043");
        assertEquals("Imported 2 tags", alertMessage());
        assertEquals("Hammer, big", DiscoverGrokSingleton.getTagDb().getTag("E2003412013AFB0000000042").getViewableTitle());
        assertEquals("Saw", DiscoverGrokSingleton.getTagDb().getTag("e2003412013afb0000000043").getViewableTitle());
        assertEquals(2, DiscoverGrokSingleton.getTagDb().getTaggedObjects().size());
        assertTrue(DiscoverGrokSingleton.getTagDb().getObjectSets().isEmpty());
    }
}
