/*
 * Drives the Basic RFID screen with its configuration and tag-detail screens against a field of
 * two tags, one holding four bytes of user memory. openBasicRfid keeps the activity controller in
 * screen, so comeBackWith can pause it, hand it a result and resume it, as when a started screen
 * returns; openDetailOfRow keeps the detail intent in toDetail for the same use. Settings pass
 * between screens as intent extras whose keys share one prefix. Tests change the field, including
 * unplugging the reader, by writing JSON and idling, and read the field file back to see what the
 * screens wrote to tags.
 */
package com.nordalio.discovergrok.ui.basicRfid;

import static com.nordalio.discovergrok.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.discovergrok.GrokkerField;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.ui.basicRfid.config.BasicRfidConfigureActivity;
import com.nordalio.discovergrok.ui.basicRfid.tagDetail.BasicRfidTagDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasicRfidTest {

    /**
     * Every extra key the screens exchange starts with this prefix; a wrong key reads as an absent
     * extra, so booleans come back false and strings null.
     */
    private static final String PREFIX = "com.nordalio.discovergrok.BasicRfidFragment.";
    /**
     * Two tags: E2003412013AFB0000000042 at -55 with four bytes of user memory, and
     * 300833B2DDD9014000000001 at -45 with none; the screen lists the second one first.
     */
    private static final String FIELD = "{'tags': ["
            + "{'epc': 'E2003412013AFB0000000042', 'rssi': -55, 'user': '48690000'},"
            + "{'epc': '300833B2DDD9014000000001', 'rssi': -45}]}";

    @Rule
    public final GrokkerField field = new GrokkerField(FIELD);
    /**
     * The intent that opened the latest detail screen, kept so its result can be matched to that
     * request.
     */
    private Intent toDetail;
    /**
     * Controller of the current Basic RFID screen, replaced by each openBasicRfid call.
     */
    private ActivityController<BasicRfidActivity> screen;

    private BasicRfidActivity openBasicRfid(Intent intent) {
        // setClassName changes the caller's intent in place, giving it the Basic RFID component.
        screen = Robolectric.buildActivity(BasicRfidActivity.class,
                intent.setClassName("com.nordalio.discovergrok", BasicRfidActivity.class.getName())).setup();
        idle(0.5);
        return screen.get();
    }

    /** Basic RFID, paused while another screen was in front, gets that screen's result and comes back. */
    private void comeBackWith(Intent request, Intent result) {
        // The result arrives between pause and resume, as when a screen started from here
        // finishes; afterwards Start must show and Stop be hidden, so no scan is running.
        screen.pause();
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, result);
        screen.resume();
        idle(0.5);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.basicRfidStartButtonLayout).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.basicRfidStopButtonLayout).getVisibility());
    }

    private static String row(Activity activity, int position, int textId) {
        ListView list = activity.findViewById(R.id.basicRfidTagList);
        list.measure(0, 0);
        // Lays the list out at 480 by 2000 so its rows exist; position must be a row created by
        // that layout.
        list.layout(0, 0, 480, 2000);
        return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
    }

    @Test
    public void startListsTheFieldSortedWithHistoryAndStopStops() throws Exception {
        BasicRfidActivity activity = openBasicRfid(new Intent());
        TextView startText = activity.findViewById(R.id.basicRfidStartButtonText);
        int[] at = new int[2];
        // The start text's right edge plus a 4-pixel margin must fit within the window width.
        startText.getLocationInWindow(at);
        assertTrue("the start text fits on the screen, clear of its edge",
                at[0] + startText.getWidth() + 4 <= activity.getWindow().getDecorView().getWidth());
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        // 1.2 seconds lets the scan report both tags, so the count reads 2.
        idle(1.2);

        assertEquals("2", ((TextView) activity.findViewById(R.id.basicRfidCountValue)).getText().toString());
        assertEquals("300833B2DDD9014000000001", row(activity, 0, R.id.listItemText));
        assertEquals("E2003412013AFB0000000042", row(activity, 1, R.id.listItemText));
        // A tag in view shows a detail made only of the digits 1 to 9.
        assertTrue(row(activity, 0, R.id.listItemDetail).matches("[1-9]+"));

        // The E2 tag leaves the field; after 11 seconds its row stays in the list marked Not
        // visible, while the tag still in view keeps a number.
        field.write("{'tags': [{'epc': '300833B2DDD9014000000001', 'rssi': -45}]}");
        idle(11);
        assertEquals("Not visible", row(activity, 1, R.id.listItemDetail));
        assertTrue(row(activity, 0, R.id.listItemDetail).matches("[1-9]+"));

        activity.findViewById(R.id.basicRfidStopButton).performClick();
        idle(1);
        // Stop leaves no active inventory.
        assertNull(Ugi.getSingleton().getActiveInventory());
    }

    @Test
    public void anUnpluggedReaderAsksForItAndTheScanStartsWhenPlugged() throws Exception {
        // The reader is unplugged 1.5 seconds before the screen opens, so Start shows the
        // disconnected dialog and starts no scan.
        field.write("{'connected': false}");
        idle(1.5);
        BasicRfidActivity activity = openBasicRfid(new Intent());
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("disconnected", ((TextView) dialog.findViewById(R.id.textEditDialogTitle)).getText().toString());
        assertNull(Ugi.getSingleton().getActiveInventory());

        // When the reader is back, the dialog closes and the scan starts without another tap,
        // counting both tags.
        field.write(FIELD);
        idle(2);
        assertFalse(dialog.isShowing());
        assertNotNull(Ugi.getSingleton().getActiveInventory());
        assertEquals("2", ((TextView) activity.findViewById(R.id.basicRfidCountValue)).getText().toString());
    }

    @Test
    public void theNotConnectedDialogLeftWithBackNoLongerFollowsTheReader() throws Exception {
        field.write("{'connected': false}");
        idle(1.5);
        openBasicRfid(new Intent()).findViewById(R.id.basicRfidStartButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Once Back dismisses the dialog, the reader's return no longer changes it, so its title
        // still reads disconnected.
        dialog.onBackPressed();
        field.write(FIELD);
        idle(2);
        assertEquals("disconnected", ((TextView) dialog.findViewById(R.id.textEditDialogTitle)).getText().toString());
    }

    @Test
    public void aChangedConfigurationComesBackAndIsUsedByTheNextScan() throws Exception {
        BasicRfidActivity activity = openBasicRfid(new Intent());
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(1);
        // The configuration button, pressed during a scan, starts the configure screen.
        activity.findViewById(R.id.basicRfidConfigButton).performClick();
        Intent toConfig = shadowOf(activity).getNextStartedActivity();
        assertEquals(BasicRfidConfigureActivity.class.getName(), toConfig.getComponent().getClassName());

        // The configure screen is opened with the very intent Basic RFID sent, so it starts from
        // the current configuration.
        BasicRfidConfigureActivity config = open(BasicRfidConfigureActivity.class, toConfig);
        android.widget.Spinner spinner = config.findViewById(R.id.basicRfidConfigureTypeSpinner);
        spinner.setSelection(3);   // Inventory distance
        idle(0.5);
        config.findViewById(R.id.basicRfidConfigureBackButton).performClick();
        // Back on the configure screen sets a result carrying the changed flag.
        Intent result = shadowOf(config).getResultIntent();
        assertTrue(result.getBooleanExtra(PREFIX + "configChangedFlag", false));

        // Coming back with a changed configuration stops the scan; the next Start uses session 2
        // and no reports of later finds.
        comeBackWith(toConfig, result);
        assertNull(Ugi.getSingleton().getActiveInventory());
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(0.5);
        UgiRfidConfiguration used = Ugi.getSingleton().getActiveInventory().getRfidConfiguration();
        assertEquals(2, used.getSession());
        assertFalse(used.wantsReportSubsequentFinds());

        activity.findViewById(R.id.basicRfidStopButton).performClick();
        idle(0.5);
        TextView time = activity.findViewById(R.id.basicRfidTimeValue);
        String stoppedAt = time.getText().toString();
        // The clock reads the wall clock, which the host's idling does not move
        Thread.sleep(1100);
        // Then 1.1 seconds of looper time run, so a clock still ticking would have changed its
        // text.
        idle(1.1);
        assertEquals("the clock stops with the scan", stoppedAt, time.getText().toString());
    }

    @Test
    public void presetsComeBackUnchangedWhenNothingIsEdited() {
        BasicRfidActivity activity = openBasicRfid(new Intent());
        // The default configuration, opened and left without an edit
        activity.findViewById(R.id.basicRfidConfigButton).performClick();
        // The default configuration left unedited returns a result without the changed flag.
        BasicRfidConfigureActivity unedited = open(BasicRfidConfigureActivity.class, shadowOf(activity).getNextStartedActivity());
        unedited.findViewById(R.id.basicRfidConfigureBackButton).performClick();
        assertFalse(shadowOf(unedited).getResultIntent().hasExtra(PREFIX + "configChangedFlag"));
        // Spinner positions 1 to 5 are each chosen, handed back to Basic RFID, then reopened and
        // left unedited; each preset must come back from its intent without reading as changed.
        for (int type = 1; type < 6; type++) {
            activity.findViewById(R.id.basicRfidConfigButton).performClick();
            Intent toConfig = shadowOf(activity).getNextStartedActivity();
            BasicRfidConfigureActivity config = open(BasicRfidConfigureActivity.class, toConfig);
            ((android.widget.Spinner) config.findViewById(R.id.basicRfidConfigureTypeSpinner)).setSelection(type);
            idle(0.5);
            config.findViewById(R.id.basicRfidConfigureBackButton).performClick();
            Intent result = shadowOf(config).getResultIntent();
            // Delivered without pause and resume, straight to the running screen.
            shadowOf(activity).receiveResult(toConfig, Activity.RESULT_OK, result);

            // Opened again with that preset and left without an edit: no change
            activity.findViewById(R.id.basicRfidConfigButton).performClick();
            toConfig = shadowOf(activity).getNextStartedActivity();
            config = open(BasicRfidConfigureActivity.class, toConfig);
            config.findViewById(R.id.basicRfidConfigureBackButton).performClick();
            assertFalse("preset " + type, shadowOf(config).getResultIntent().hasExtra(PREFIX + "configChangedFlag"));
        }
    }

    private BasicRfidTagDetailActivity openDetailOfRow(BasicRfidActivity activity, int position) {
        ListView list = activity.findViewById(R.id.basicRfidTagList);
        // Called only for its layout, so the list has a child at position before the click.
        row(activity, position, R.id.listItemText);
        // An item click starts the detail screen, whose intent is kept in toDetail and then
        // opened.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        toDetail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BasicRfidTagDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        return open(BasicRfidTagDetailActivity.class, toDetail);
    }

    private static String readUserMemoryConfig() {
        // A locate-distance configuration with user-memory reading on, serialized as the screens
        // pass it under the serializedConfig extra.
        return new com.nordalio.discovergrok.ui.basicRfid.config.BasicRfidConfiguration.Builder(
                com.nordalio.discovergrok.ui.basicRfid.config.LocalizedInventoryTypes.LOCATE_DISTANCE,
                UgiRfidConfiguration.LOCATE_DISTANCE).withReadUserMemory(true).build().serialize();
    }

    @Test
    public void aTagsDetailShowsItsEpcAndUserMemory() {
        // The screen starts scanning with the user-memory configuration given in its intent.
        BasicRfidActivity activity = openBasicRfid(new Intent().putExtra(PREFIX + "serializedConfig", readUserMemoryConfig()));
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(1);
        BasicRfidTagDetailActivity detail = openDetailOfRow(activity, 1);
        // The detail screen runs no scan of its own, so the searching animation is invisible.
        assertEquals("nothing scans, so no searching dots", View.INVISIBLE,
                detail.findViewById(R.id.basicRfidTagSearchingAnimation).getVisibility());

        assertEquals("E2003412013AFB0000000042", ((TextView) detail.findViewById(R.id.basicRfidTagEpcText)).getText().toString());
        // The four bytes show as hex, and the ASCII toggle shows the same memory as Hi.
        assertEquals("User Memory (4 bytes)", ((TextView) detail.findViewById(R.id.basicRfidTagUserMemoryTitle)).getText().toString());
        assertEquals("48690000", ((TextView) detail.findViewById(R.id.basicRfidTagUserMemoryText)).getText().toString());
        detail.findViewById(R.id.basicRfidTagUserMemoryAsciiToggle).performClick();
        assertEquals("Hi", ((TextView) detail.findViewById(R.id.basicRfidTagUserMemoryText)).getText().toString());

        BasicRfidTagDetailActivity none = openDetailOfRow(activity, 0);
        assertEquals("User Memory (0 bytes)", ((TextView) none.findViewById(R.id.basicRfidTagUserMemoryTitle)).getText().toString());
        // With reading already on and zero bytes of user memory, the change button opens no dialog
        // at all.
        none.findViewById(R.id.basicRfidTagChangeUserMemoryButton).performClick();
        assertNull("no user memory, so no editor", ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewEpcIsWrittenToTheTagAndTheListShowsIt() throws Exception {
        BasicRfidActivity activity = openBasicRfid(new Intent());
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(1);
        BasicRfidTagDetailActivity detail = openDetailOfRow(activity, 1);

        detail.findViewById(R.id.basicRfidTagChangeEpcButton).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText text = editor.findViewById(R.id.textEditContents);
        // Non-hex input disables the right button.
        text.setText("12xz");
        assertFalse("non-hex is refused", editor.findViewById(R.id.textEditDialogRightButton).isEnabled());
        text.setText("ABCD");
        // ABCD is padded on the left with zeros to 24 hex digits and replaces the old EPC in the
        // field file, and a Success! dialog follows.
        click(editor, R.id.textEditDialogRightButton);

        assertTrue(field.read().contains("00000000000000000000ABCD"));
        assertFalse(field.read().contains("E2003412013AFB0000000042"));
        assertEquals("Success!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textEditDialogTitle)).getText().toString());
        assertEquals("00000000000000000000ABCD", ((TextView) detail.findViewById(R.id.basicRfidTagEpcText)).getText().toString());

        detail.findViewById(R.id.basicRfidTagBackButton).performClick();
        Intent result = shadowOf(detail).getResultIntent();
        // Back returns the new EPC under newEpcValue; once Basic RFID gets the result, that EPC is
        // in the list's first row.
        assertEquals("00000000000000000000ABCD", result.getStringExtra(PREFIX + "newEpcValue"));
        shadowOf(activity).receiveResult(toDetail, Activity.RESULT_OK, result);
        idle(1);
        assertEquals("00000000000000000000ABCD", row(activity, 0, R.id.listItemText));
    }

    @Test
    public void userMemoryIsWrittenAndReadBack() throws Exception {
        // The tag's user memory is changed so that one of its bytes has no ASCII form.
        field.write(FIELD.replace("48690000", "48FF0000"));
        BasicRfidActivity activity = openBasicRfid(new Intent().putExtra(PREFIX + "serializedConfig", readUserMemoryConfig()));
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(1);
        BasicRfidTagDetailActivity detail = openDetailOfRow(activity, 1);

        // 0xFF has no ASCII form, so with ASCII on the memory still shows, and is edited, as hex
        detail.findViewById(R.id.basicRfidTagUserMemoryAsciiToggle).performClick();
        detail.findViewById(R.id.basicRfidTagChangeUserMemoryButton).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.textEditContents)).setText("4F6B0000");
        // The hex value is written to the field, and the detail shows it in ASCII as Ok.
        click(editor, R.id.textEditDialogRightButton);
        assertTrue(field.read(), field.read().contains("\"user\": \"4F6B0000\""));
        assertEquals("Ok", ((TextView) detail.findViewById(R.id.basicRfidTagUserMemoryText)).getText().toString());

        detail.findViewById(R.id.basicRfidTagChangeUserMemoryButton).performClick();
        editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.textEditContents)).setText("Hi");
        click(editor, R.id.textEditDialogRightButton);

        assertTrue(field.read(), field.read().contains("\"user\": \"48690000\""));
        assertEquals("Updated User Memory!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textEditDialogMessage)).getText().toString());
        assertEquals("Hi", ((TextView) detail.findViewById(R.id.basicRfidTagUserMemoryText)).getText().toString());
    }

    @Test
    public void readingUserMemoryIsTurnedOnAndTheListCleared() {
        BasicRfidActivity activity = openBasicRfid(new Intent());
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(1);
        BasicRfidTagDetailActivity detail = openDetailOfRow(activity, 0);

        detail.findViewById(R.id.basicRfidTagChangeUserMemoryButton).performClick();
        // For a tag with no user memory while reading is off, the dialog's left button turns
        // reading on; the result carries the changed flag and a serialized configuration that
        // reads user memory.
        click(ShadowDialog.getLatestDialog(), R.id.textEditDialogLeftButton);
        Intent result = shadowOf(detail).getResultIntent();
        assertTrue(result.getBooleanExtra(PREFIX + "configChangedFlag", false));
        assertTrue(com.nordalio.discovergrok.ui.basicRfid.config.BasicRfidConfiguration
                .deserialize(result.getStringExtra(PREFIX + "serializedConfig")).wantsReadUserMemory());

        comeBackWith(toDetail, result);
        // Coming back with that result empties the list, and the next scan asks for user bytes.
        assertEquals(0, ((ListView) activity.findViewById(R.id.basicRfidTagList)).getAdapter().getCount());
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(1);
        assertTrue(Ugi.getSingleton().getActiveInventory().getRfidConfiguration().getMaxUserBytes() > 0);
    }

    @Test
    public void readingUserMemoryIsTurnedOnOnceAnUnpluggedReaderIsBack() throws Exception {
        BasicRfidActivity activity = openBasicRfid(new Intent());
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(1);
        BasicRfidTagDetailActivity detail = openDetailOfRow(activity, 0);
        // The reader is unplugged while the detail screen is open.
        field.write("{'connected': false}");
        idle(1.5);

        detail.findViewById(R.id.basicRfidTagChangeUserMemoryButton).performClick();
        // The change button then shows the disconnected dialog, and the reader's return lets the
        // change finish with Success!.
        assertEquals("disconnected", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textEditDialogTitle)).getText().toString());
        field.write(FIELD);
        idle(2);
        assertEquals("Success!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textEditDialogTitle)).getText().toString());
    }

    private static String[] menuItems() {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the item titles of the latest alert dialog as strings.
        CharSequence[] items = shadowOf(menu).getItems();
        String[] titles = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            titles[i] = items[i].toString();
        }
        return titles;
    }

    @Test
    public void theSpecialMenuStopsTheScanAndOpensEachScreen() {
        BasicRfidActivity activity = openBasicRfid(new Intent());
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(1);
        // The special button stops the running scan and offers three tag screens.
        activity.findViewById(R.id.special_button).performClick();
        idle(1);
        assertNull(Ugi.getSingleton().getActiveInventory());
        assertEquals("[Farsens, RF Micron, Xminnov]", java.util.Arrays.toString(menuItems()));
        // Item 1 opens the RF Micron screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(RFMicronTagActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The scan starts again with the first tap on Start
        activity.findViewById(R.id.basicRfidStartButton).performClick();
        idle(0.5);
        // Start must begin a new scan after the special menu stopped the last one.
        assertNotNull(Ugi.getSingleton().getActiveInventory());
    }

    @Test
    public void theLongPressMenuAlsoOffersTheTemplateScreen() {
        // With showExtraUi set the menu gains Template as its fourth item, index 3.
        BasicRfidActivity activity = openBasicRfid(new Intent().putExtra(PREFIX + "showExtraUi", true));
        activity.findViewById(R.id.special_button).performClick();
        assertEquals("[Farsens, RF Micron, Xminnov, Template]", java.util.Arrays.toString(menuItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(SpecialTemplateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
