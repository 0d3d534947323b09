/*
 * Exercises the dashboard activity under Robolectric against the reader field held by the
 * GrokkerField rule, which writes half battery before each test. start() builds the activity,
 * reports its window visible and lets two seconds of main-looper time pass; most tests begin with
 * it. Tests then change the field by writing JSON and idling, and check the loaded tag database,
 * saved preferences, started intents, alert dialogs and the resource id behind an ImageView's
 * drawable. Branding goes through enterBranding, which taps the logo seven times and submits a
 * password in the text dialog.
 */
package com.nordalio.discovergrok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.ui.DiscoverGrokActivity;
import com.nordalio.discovergrok.ui.basicRfid.BasicRfidActivity;
import com.nordalio.discovergrok.ui.data.DataActivity;
import com.nordalio.discovergrok.ui.inventory.InventoryActivity;
import com.nordalio.discovergrok.ui.locate.LocateActivity;
import com.nordalio.discovergrok.ui.settings.SettingsActivity;
import com.nordalio.discovergrok.ui.tag.TagActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Before each test the rule writes this JSON to a temporary file, names it in the
     * grokker.field system property and idles two seconds; after the test it clears the property
     * and deletes the file.
     */
    @Rule
    public final GrokkerField field = new GrokkerField("{'battery': 50}");

    /**
     * Robolectric runs main-looper tasks only when its clock is moved, so posted and delayed work
     * in the app happens only inside calls like this one.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static DiscoverGrokActivity start() {
        DiscoverGrokActivity activity = Robolectric.buildActivity(DiscoverGrokActivity.class).setup().get();
        // The system tells the window it is shown, as a device does
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Lets startup work posted to the main looper run, so callers can assert on a settled
        // screen and connection state.
        idle(2);
        return activity;
    }

    private static int imageResource(ImageView view) {
        // Compares drawables by the resource id Robolectric recorded when the drawable was
        // created, not by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String prefs(String key) {
        // Reads the app's private preference file named after the package; a key never written
        // gives null.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.nordalio.discovergrok", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void startExtractsAndLoadsTheDefaultDbAndConnects() {
        DiscoverGrokActivity activity = start();

        // The first start extracts the bundled FlashCards database under files/db/tags, loads its
        // five objects with Fruit as the first set, saves FlashCards as the selection and ends
        // with the reader connected.
        assertTrue(new File(activity.getFilesDir(), "db/tags/FlashCards/images").isDirectory());
        assertEquals(5, DiscoverGrokSingleton.getTagDb().getTaggedObjects().size());
        assertEquals("Fruit", DiscoverGrokSingleton.getTagDb().getObjectSets().get(0).getName());
        assertEquals("FlashCards", prefs("com.nordalio.discovergrok.db.selection"));
        assertEquals(Ugi.ConnectionStates.CONNECTED, Ugi.getSingleton().getConnectionState());
    }

    @Test
    public void obsoleteNoticeShowsUntilItsOkIsPressed() {
        start();
        // The latest alert stays recorded across starts until reset, so each start is followed by
        // a reset to keep the next lookup to that start's own dialog.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Grok Demo", shadowOf(notice).getTitle().toString());
        ShadowAlertDialog.reset();

        // Without OK being pressed, the notice comes back on the next start.
        start();
        notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("shown again while not acknowledged", notice);
        // Pressing OK acknowledges the notice; the idle lets work posted by the click run before
        // the third start.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        ShadowAlertDialog.reset();

        start();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Passes only when no alert was made; on failure the message shows the title and message
        // of the unexpected dialog.
        assertNull(d == null ? null : shadowOf(d).getTitle() + "/" + shadowOf(d).getMessage(), d);
    }

    @Test
    public void eachButtonStartsItsScreen() {
        DiscoverGrokActivity activity = start();
        // Each row pairs a dashboard button id with the activity class a plain click must start.
        Object[][] buttons = {
                {R.id.dataButton, DataActivity.class}, {R.id.inventoryButton, InventoryActivity.class},
                {R.id.locateButton, LocateActivity.class}, {R.id.tagButton, TagActivity.class},
                {R.id.basicRfidButton, BasicRfidActivity.class}, {R.id.settingsButton, SettingsActivity.class}};
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // button's intent.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
            // A plain click never carries the settings screen's extra-UI flag.
            assertFalse(started.hasExtra("com.nordalio.discovergrok.ui.settings.extraUiKey"));
        }

        // A long press on Basic RFID or Settings starts its screen with an extra-UI boolean set to
        // true, each screen using its own key.
        activity.findViewById(R.id.basicRfidButton).performLongClick();
        assertTrue(shadowOf(activity).getNextStartedActivity()
                .getBooleanExtra("com.nordalio.discovergrok.BasicRfidFragment.showExtraUi", false));
        activity.findViewById(R.id.settingsButton).performLongClick();
        assertTrue(shadowOf(activity).getNextStartedActivity()
                .getBooleanExtra("com.nordalio.discovergrok.ui.settings.extraUiKey", false));
    }

    @Test
    public void statusIconFollowsTheReaderAndShowsVersionsOnTouch() throws Exception {
        // With the reader unplugged from the start, the first status image is the not-connected
        // drawable.
        field.write("{'connected': false}");
        DiscoverGrokActivity activity = start();
        ImageView status = activity.findViewById(R.id.statusImage);
        assertEquals(com.nordalio.api.R.drawable.ugi_battery_not_connected, imageResource(status));

        field.write("{'battery': 50}");
        // Just over a second after the reader is back the icon shows connecting; two seconds later
        // it shows ugi_battery2 for a battery of 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(com.nordalio.api.R.drawable.ugi_battery_connecting, imageResource(status));
        idle(2);
        assertEquals(com.nordalio.api.R.drawable.ugi_battery2, imageResource(status));

        // Battery 90 with a hot temperature maps to ugi_battery4_hot, and external power while
        // charging and warm maps to the charging-warm drawable, each within a second.
        field.write("{'battery': 90, 'temperature': 'hot'}");
        idle(1);
        assertEquals(com.nordalio.api.R.drawable.ugi_battery4_hot, imageResource(status));
        field.write("{'externalPower': true, 'charging': true, 'temperature': 'warm'}");
        idle(1);
        assertEquals(com.nordalio.api.R.drawable.ugi_battery_charging_warm, imageResource(status));

        // A down then up touch on the icon opens an alert whose message lists versions, including
        // the reader firmware.
        status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        String versions = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(versions, versions.contains("Grokker firmware: 1.12.4"));
    }

    @Test
    public void incompatibleReaderIsReported() throws Exception {
        // The reader is unplugged, then comes back reporting a protocol version the app must
        // refuse.
        field.write("{'connected': false}");
        idle(1);
        field.write("{'protocolVersion': 12}");
        DiscoverGrokActivity activity = start();
        assertEquals(Ugi.ConnectionStates.INCOMPATIBLE_READER, Ugi.getSingleton().getConnectionState());
        assertFalse(Ugi.getSingleton().isConnected());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Incompatible Reader", shadowOf(alert).getTitle().toString());
        // The alert's context wraps the dashboard activity itself, so it shows over the screen in
        // front.
        assertEquals("shown on the screen in front", activity, ((android.content.ContextWrapper) alert.getContext()).getBaseContext());
    }

    @Test
    public void onThePd67TheStatusIconShowsTheReaderInItsTint() throws Exception {
        // ShadowBuild.setModel makes Build.MODEL read PD67, and with that model the status image
        // uses the PD67 drawables.
        ShadowBuild.setModel("PD67");
        ImageView status = start().findViewById(R.id.statusImage);
        assertEquals(com.nordalio.api.R.drawable.ugi_pd67_connected, imageResource(status));
        ((com.nordalio.api.UgiStatusImageView) status).setColor(android.graphics.Color.RED);
        // After the color is set to red and the reader is unplugged, the icon switches to the
        // white not-connected drawable and carries a color filter.
        field.write("{'connected': false}");
        idle(2);
        assertEquals(com.nordalio.api.R.drawable.ugi_pd67_white_not_connected, imageResource(status));
        assertNotNull("tinted", status.getColorFilter());
    }

    private static void enterBranding(DiscoverGrokActivity activity, String password) {
        // Seven taps on the logo open the Branding text dialog.
        for (int i = 0; i < 7; i++) {
            activity.findViewById(R.id.logo).performClick();
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Branding", ((TextView) dialog.findViewById(R.id.textEditDialogTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.textEditContents)).setText(password);
        // The right button submits the typed password.
        dialog.findViewById(R.id.textEditDialogRightButton).performClick();
    }

    @Test
    public void brandingSwitchesTheLogoAndSurvivesARestart() {
        DiscoverGrokActivity activity = start();
        ImageView logo = activity.findViewById(R.id.logo);
        assertEquals(R.drawable.home_logo, imageResource(logo));

        // hid switches the logo, selects the HID database and extracts its data.json into
        // files/db/tags/HID.
        enterBranding(activity, "hid");
        assertEquals(R.drawable.custom_logo_hid, imageResource(logo));
        assertEquals("HID", DiscoverGrokSingleton.getTagDbName());
        assertTrue(new File(activity.getFilesDir(), "db/tags/HID/data.json").isFile());

        enterBranding(activity, "anatech");
        assertEquals(R.drawable.custom_logo_anatech, imageResource(logo));

        // A password with no branding restores the default logo.
        enterBranding(activity, "guess");
        assertEquals(R.drawable.home_logo, imageResource(logo));

        enterBranding(activity, "hid");
        // Running the Application's onCreate again reloads saved state as a restart would, so the
        // branding and the HID database, with Badge as its first object, must come from storage.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("hid", DiscoverGrokSingleton.getBranding());
        assertEquals("HID", DiscoverGrokSingleton.getTagDbName());
        assertEquals("Badge", DiscoverGrokSingleton.getTagDb().getTaggedObjects().get(0).getViewableTitle());
    }

}
