/*
 * Robolectric tests drive the inventory, locate, locate-item and locate-set screens against a
 * simulated reader whose visible tags come from the GrokkerField rule. Each test opens a screen
 * with the shared Screens helpers and calls idle so the reader can report what is in the field. It
 * then checks list rows, counts, dialogs and the extras of the next started intent. field.write
 * changes the tags in view partway through a test, so each step runs in the order write, idle,
 * assert. The stored database behind these screens holds five items, and Apple and Cherry are in
 * FIELD from the start.
 */
package com.nordalio.discovergrok.ui.inventory;

import static com.nordalio.discovergrok.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.GrokkerField;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.data.ObjectSet;
import com.nordalio.discovergrok.ui.locate.LocateActivity;
import com.nordalio.discovergrok.ui.locate.item.LocateItemActivity;
import com.nordalio.discovergrok.ui.locate.set.LocateSetActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InventoryLocateTest {

    /**
     * These EPCs belong to the stored items titled Apple, Banana and Cherry; the tests compare
     * them with the epcValue extras the screens send.
     */
    private static final String APPLE = "300833B2DDD9014000000001";
    private static final String BANANA = "300833B2DDD9014000000002";
    private static final String CHERRY = "300833B2DDD9014000000003";
    /**
     * FIELD shows APPLE, CHERRY and one EPC that has no stored item, so only two of the three tags
     * count as found. Later tests edit this exact text with String.replace, either swapping that
     * third EPC for BANANA or adding tags before the closing "]}".
     */
    private static final String FIELD = "{'tags': [{'epc': '" + APPLE + "'}, {'epc': '" + CHERRY + "'}, {'epc': 'E2003412013AFB0000000042'}]}";

    /**
     * The rule starts each test's simulated reader from FIELD; write replaces that state and read
     * returns it as text.
     */
    @Rule
    public final GrokkerField field = new GrokkerField(FIELD);

    /**
     * The view under id is cast to TextView, so the id must name a text view on the screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void inventoryMovesTheItemsInTheFieldFromMissingToFound() throws Exception {
        // One inventory screen is opened and left before the screen under test, so the counts
        // below must come from the second screen as a fresh inventory.
        openAndLeave(InventoryActivity.class, new Intent());
        InventoryActivity activity = open(InventoryActivity.class, new Intent());
        // One simulated second lets the reader report the tags in FIELD.
        idle(1);
        // "of 5" is the total of stored items; the big number is 2 because APPLE and CHERRY are
        // found and the unknown third EPC is not counted.
        assertEquals("of 5", text(activity, R.id.inventoryOfCountText));
        assertEquals(Arrays.asList("Apple", "Cherry"), rows(activity, R.id.inventoryItemList));
        assertEquals("2", text(activity, R.id.inventoryBigNumberText));
        // The Missing tab shows the stored items not yet seen: 5 - 2 = 3 rows.
        activity.findViewById(R.id.inventoryMissingButton).performClick();
        assertEquals(Arrays.asList("Banana", "Dog", "Elephant"), rows(activity, R.id.inventoryItemList));

        // Swapping the unknown EPC for BANANA and appending two more tags puts all five stored
        // items in view, which is the condition for the completion dialog.
        field.write(FIELD.replace("E2003412013AFB0000000042", BANANA).replace("]}",
                ", {'epc': '300833B2DDD9014000000004'}, {'epc': '300833B2DDD9014000000005'}]}"));
        idle(1);
        assertEquals("All items found!", dialogText(R.id.textEditDialogMessage));
        // When every item is found the inventory is stopped, so the library no longer reports an
        // active one.
        assertNull(Ugi.getSingleton().getActiveInventory());
        // The completion dialog's left button closes the inventory screen.
        click(ShadowDialog.getLatestDialog(), R.id.textEditDialogLeftButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inventoryWithoutAReaderAsksForItAndItsCancelGoesBack() throws Exception {
        // The disconnect is written and given 1.5 s to take effect before the screen opens, so the
        // screen starts in its disconnected state and shows the dialog at once.
        field.write("{'connected': false}");
        idle(1.5);
        InventoryActivity activity = open(InventoryActivity.class, new Intent());
        assertEquals("disconnected", dialogText(R.id.textEditDialogTitle));
        click(ShadowDialog.getLatestDialog(), R.id.textEditDialogLeftButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSetIsMadeOfTheFoundItemsUnlessItsNameIsTaken() throws Exception {
        // With an empty field nothing is found, so Make set shows the "No items found" dialog
        // instead of the naming dialog.
        field.write("{'tags': []}");
        InventoryActivity activity = open(InventoryActivity.class, new Intent());
        activity.findViewById(R.id.inventoryMakesetButton).performClick();
        assertEquals("No items found", dialogText(R.id.textEditDialogTitle));
        click(ShadowDialog.getLatestDialog(), R.id.textEditDialogLeftButton);

        // Restoring FIELD lets the inventory find Apple and Cherry, and the naming dialog title
        // counts those 2.
        field.write(FIELD);
        idle(1);
        activity.findViewById(R.id.inventoryMakesetButton).performClick();
        Dialog naming = ShadowDialog.getLatestDialog();
        assertEquals("Make a set of 2 found items", dialogText(R.id.textEditDialogTitle));
        EditText name = naming.findViewById(R.id.textEditContents);
        assertFalse("an empty name is refused", naming.findViewById(R.id.textEditDialogRightButton).isEnabled());
        // "Fruit" already names a stored set. The right button is refused with a toast and the
        // naming dialog stays open for another name.
        name.setText("Fruit");
        click(naming, R.id.textEditDialogRightButton);
        assertEquals("A set with that name already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(naming.isShowing());

        name.setText("In the field");
        click(naming, R.id.textEditDialogRightButton);
        assertEquals("Created the set \"In the field\".", dialogText(R.id.textEditDialogMessage));
        // The new set lists the database ids of the found items, APPLE then CHERRY. It is also
        // saved into the FlashCards data.json under the app's files folder.
        ObjectSet made = DiscoverGrokSingleton.getTagDb().getObjectSet("In the field");
        assertEquals(Arrays.asList(DiscoverGrokSingleton.getTagDb().getTag(APPLE).get_id(),
                DiscoverGrokSingleton.getTagDb().getTag(CHERRY).get_id()), made.getObjects());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(activity.getFilesDir(),
                "db/tags/FlashCards/data.json").toPath())).contains("In the field"));
    }

    @Test
    public void locateListsItemsAndSetsAndSearches() {
        // The item tab lists all five stored items.
        LocateActivity activity = open(LocateActivity.class, new Intent());
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry", "Dog", "Elephant"), rows(activity, R.id.locateItemList));
        ((EditText) activity.findViewById(R.id.locate_search_text)).setText("ch");
        idle(0.5);
        assertEquals(Arrays.asList("Cherry"), rows(activity, R.id.locateItemList));
        assertFalse("the tab shown takes no tap, so the search stays", activity.findViewById(R.id.locateItemsButton).isClickable());
        ListView list = activity.findViewById(R.id.locateItemList);
        // Tapping a row starts another screen, and the row's EPC travels under the epcValue extra
        // key.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(CHERRY, shadowOf(activity).getNextStartedActivity()
                .getStringExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.epcValue"));

        // The Sets tab lists the stored sets, here only Fruit, and tapping one passes its name
        // under the setName extra key.
        activity.findViewById(R.id.locateSetsButton).performClick();
        idle(0.5);
        assertEquals(Arrays.asList("Fruit"), rows(activity, R.id.locateItemList));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Fruit", shadowOf(activity).getNextStartedActivity()
                .getStringExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.setName"));
    }

    @Test
    public void locatingAnItemTurnsGreenWhileItsTagIsInTheField() throws Exception {
        // A locate-item screen for CHERRY is opened and left first; the screen under test then
        // looks for APPLE.
        openAndLeave(LocateItemActivity.class,
                new Intent().putExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.epcValue", CHERRY));
        LocateItemActivity activity = open(LocateItemActivity.class,
                new Intent().putExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.epcValue", APPLE));
        idle(1.5);
        assertEquals("Apple", text(activity, R.id.locateItemName));
        assertEquals("Found!", text(activity, R.id.locateItemStatusText));
        // The history text must be one or more digits from 1 to 9, so it cannot be empty or
        // contain a zero.
        assertTrue(text(activity, R.id.locateItemHistory).matches("[1-9]+"));

        // With the field emptied, 12 simulated seconds let the tag drop out of view, so the status
        // returns to Searching... and the history to Not visible.
        field.write("{'tags': []}");
        idle(12);
        assertEquals("Searching...", text(activity, R.id.locateItemStatusText));
        assertEquals("Not visible", text(activity, R.id.locateItemHistory));
        // A finishing screen is not resumed, as on a device
        assertTrue("an EPC that is not stored closes the screen", Robolectric.buildActivity(LocateItemActivity.class,
                new Intent().putExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.epcValue", "E2003412013AFB0000000042"))
                .create().start().get().isFinishing());
    }

    @Test
    public void locatingASetDropsTheItemsFoundUntilAllAre() throws Exception {
        // Only APPLE is in view. Fruit holds Apple, Banana and Cherry, so the set list drops Apple
        // and keeps Banana and Cherry.
        field.write("{'tags': [{'epc': '" + APPLE + "'}]}");
        openAndLeave(LocateSetActivity.class,
                new Intent().putExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.setName", "Fruit"));
        LocateSetActivity activity = open(LocateSetActivity.class,
                new Intent().putExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.setName", "Fruit"));
        idle(1);
        assertEquals(Arrays.asList("Banana", "Cherry"), rows(activity, R.id.locateSetList));

        ListView list = activity.findViewById(R.id.locateSetList);
        // Position 1 is Cherry, and the item id is passed as the adapter reports it.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle(0.5);
        assertEquals(CHERRY, shadowOf(activity).getNextStartedActivity()
                .getStringExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.epcValue"));

        // A new set screen is opened. The field then shows APPLE, CHERRY and BANANA, so every item
        // of Fruit is found and the dialog is titled with the set's name.
        activity = open(LocateSetActivity.class,
                new Intent().putExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.setName", "Fruit"));
        field.write(FIELD.replace("E2003412013AFB0000000042", BANANA));
        idle(1);
        assertEquals("All items found!", dialogText(R.id.textEditDialogMessage));
        assertEquals("Fruit", dialogText(R.id.textEditDialogTitle));
    }
}
