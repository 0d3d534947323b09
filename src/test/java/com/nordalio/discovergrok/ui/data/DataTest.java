/*
 * Robolectric tests of the data screens that list, edit and delete the items and sets of the
 * FlashCards tag database. Results are checked through the screens, the TagDb singleton, and the
 * data.json and image files under db/tags/FlashCards in the app's files directory. The data these
 * tests start from holds five items, Apple to Elephant, and a set Fruit of three of them. Apple
 * has an image file and Dog has none. Helpers open an item or set screen by passing its EPC or set
 * name as an intent extra, and read back the saved JSON or a row thumbnail's colour.
 */
package com.nordalio.discovergrok.ui.data;

import static com.nordalio.discovergrok.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.FileSystem;
import com.nordalio.discovergrok.db.data.ObjectSet;
import com.nordalio.discovergrok.db.data.TagDb;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.ui.data.item.DataItemActivity;
import com.nordalio.discovergrok.ui.data.set.DataSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode gives bitmaps real pixels, which the colour checks on thumbnails and saved
 * photos read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataTest {

    private static final String APPLE = "300833B2DDD9014000000001";
    private static final String DOG = "300833B2DDD9014000000004";

    /**
     * Reads the pixel at the horizontal middle, four pixels from the top, of one row's thumbnail.
     * It expects that row to exist as a child view of the list and its image to be a
     * BitmapDrawable.
     */
    static int thumbnailColor(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        ImageView image = list.getChildAt(position).findViewById(R.id.tagDbListItemImage);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, 4);
    }

    /**
     * Reads the saved database file as UTF-8 text, so tests can look for names and EPCs as written
     * to disk.
     */
    private static String dataJson() throws Exception {
        return new String(Files.readAllBytes(new File(DiscoverGrokSingleton.getContext().getFilesDir(),
                "db/tags/FlashCards/data.json").toPath()), StandardCharsets.UTF_8);
    }

    private static DataItemActivity openItem(String epc) {
        return open(DataItemActivity.class, new Intent().putExtra("com.nordalio.discovergrok.ui.data.DataFragment.epcValue", epc));
    }

    private static DataSetActivity openSet(String name) {
        return open(DataSetActivity.class, new Intent().putExtra("com.nordalio.discovergrok.ui.data.DataFragment.setName", name));
    }

    private static String dialogMessage() {
        return dialogText(R.id.textEditDialogMessage);
    }

    @Test
    public void itemsAndSetsAreListedSortedWithThumbnailsAndSearched() {
        DataActivity activity = open(DataActivity.class, new Intent());
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry", "Dog", "Elephant"), rows(activity, R.id.dataItemList));
        assertTrue("Apple's photo is red", Color.red(thumbnailColor(activity, R.id.dataItemList, 0)) > 150);
        assertEquals("Dog has the grey no-photo icon", Color.red(thumbnailColor(activity, R.id.dataItemList, 3)),
                Color.green(thumbnailColor(activity, R.id.dataItemList, 3)));

        EditText search = activity.findViewById(R.id.data_search_text);
        // ELE finds Elephant, so matching ignores case.
        search.setText("ELE");
        idle(0.5);
        assertEquals(Arrays.asList("Elephant"), rows(activity, R.id.dataItemList));
        assertFalse("the tab shown takes no tap, so the search stays", activity.findViewById(R.id.dataItemsButton).isClickable());
        // The text an appears inside Banana and Elephant but starts no word, so nothing matches.
        search.setText("an");
        idle(0.5);
        assertEquals("a word must start with the text", Arrays.asList(), rows(activity, R.id.dataItemList));

        // The sets tab lists the one set, and tapping it starts the set screen with the set's name
        // as the extra.
        activity.findViewById(R.id.dataSetsButton).performClick();
        idle(0.5);
        assertEquals(Arrays.asList("Fruit"), rows(activity, R.id.dataItemList));
        ListView list = activity.findViewById(R.id.dataItemList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent toSet = shadowOf(activity).getNextStartedActivity();
        assertEquals("Fruit", toSet.getStringExtra("com.nordalio.discovergrok.ui.data.DataFragment.setName"));

        // Back on the items tab, row 1 carries EPC ending 0002, so the list shows every item again
        // rather than the empty result of the earlier search.
        activity.findViewById(R.id.dataItemsButton).performClick();
        idle(0.5);
        // The result is unused; the call is made so the list holds its current rows before one is
        // clicked.
        rows(activity, R.id.dataItemList);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("300833B2DDD9014000000002", shadowOf(activity).getNextStartedActivity()
                .getStringExtra("com.nordalio.discovergrok.ui.data.DataFragment.epcValue"));
    }

    @Test
    public void aRenamedItemIsSavedAndBackAsksFirst() throws Exception {
        // Saving a new name writes it to data.json and closes the screen.
        DataItemActivity item = openItem(DOG);
        ((EditText) item.findViewById(R.id.dataItemNameText)).setText("Puppy");
        item.findViewById(R.id.dataItemEditSaveButton).performClick();
        idle(0.5);
        assertTrue(dataJson().contains("\"Puppy\""));
        assertTrue(item.isFinishing());

        // Reopened after the rename, Back with an unsaved name opens a dialog offering Cancel,
        // Discard and Save.
        item = openItem(DOG);
        ((EditText) item.findViewById(R.id.dataItemNameText)).setText("Hound");
        item.findViewById(R.id.dataItemEditBackButton).performClick();
        click(dialog(), R.id.dataItemDialogCancelButton);
        assertTrue("Cancel keeps editing, and Back works again", item.findViewById(R.id.dataItemEditBackButton).isEnabled());
        item.findViewById(R.id.dataItemEditBackButton).performClick();
        Dialog ask = dialog();
        assertTrue(ask.findViewById(R.id.dataItemDialogDiscardButton) != null);
        // Save from that dialog stores the edited name, as both the TagDb and a freshly opened
        // list show.
        click(ask, R.id.dataItemDialogSaveButton);
        assertEquals("Hound", DiscoverGrokSingleton.getTagDb().getTag(DOG).getViewableTitle());

        DataActivity list = open(DataActivity.class, new Intent());
        assertTrue(rows(list, R.id.dataItemList).contains("Hound"));
    }

    @Test
    public void aPhotoTakenOrChosenBecomesTheItemsImage() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // A db without its images folder gets one for the photo
        FileSystem.DeleteRecursive(new File(DiscoverGrokSingleton.getContext().getFilesDir(), "db/tags/FlashCards/images"));
        DataItemActivity item = openItem(DOG);
        item.findViewById(R.id.dataItemTakePhotoButton).performClick();
        // The take-photo button starts an image-capture intent whose EXTRA_OUTPUT names the file
        // the photo must be written to.
        Intent camera = shadowOf(item).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera's part by writing a blue JPEG to that file before the OK result
        // arrives. The result carries no data, so the screen has to take the photo from the output
        // file.
        jpeg(new File(output.getPath()), Color.BLUE);
        shadowOf(item).receiveResult(camera, Activity.RESULT_OK, null);
        idle(0.5);
        item.findViewById(R.id.dataItemEditSaveButton).performClick();
        idle(0.5);

        TaggedObject dog = DiscoverGrokSingleton.getTagDb().getTag(DOG);
        assertTrue(dog.hasImage());
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(new File(DiscoverGrokSingleton.getContext().getFilesDir(),
                "db/tags/FlashCards/images/to_" + dog.get_id()).getPath());
        // The stored photo is 320 pixels wide, so (160, 160) lies on its middle column.
        assertEquals(320, saved.getWidth());
        assertTrue(Color.blue(saved.getPixel(160, 160)) > 200);
        DataActivity list = open(DataActivity.class, new Intent());
        rows(list, R.id.dataItemList);
        // Row 3 is Dog in the name-sorted list, so its thumbnail turns blue once the photo is
        // saved.
        assertTrue(Color.blue(thumbnailColor(list, R.id.dataItemList, 3)) > 200);

        item = openItem(DOG);
        item.findViewById(R.id.dataItemChooseButton).performClick();
        // Choosing goes through a chooser intent, and the result hands back the picked image's URI
        // as its data.
        Intent gallery = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(item).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        idle(0.5);
        item.findViewById(R.id.dataItemEditSaveButton).performClick();
        idle(0.5);
        // The host's media store hands back a blank stand-in bitmap for any URI, so the chosen photo
        // shows as the blue one replaced
        saved = android.graphics.BitmapFactory.decodeFile(new File(DiscoverGrokSingleton.getContext().getFilesDir(),
                "db/tags/FlashCards/images/to_" + dog.get_id()).getPath());
        assertEquals(320, saved.getWidth());
        assertTrue(Color.blue(saved.getPixel(160, 160)) < 100);
    }

    @Test
    public void aDeletedItemLeavesTheDbItsSetsAndItsImage() throws Exception {
        TagDb db = DiscoverGrokSingleton.getTagDb();
        TaggedObject apple = db.getTag(APPLE);
        List<TaggedObject> onlyApple = new ArrayList<>();
        onlyApple.add(apple);
        // Apple alone in a new set Red, so deleting Apple must also drop the set it empties.
        db.addNewSet("Red", onlyApple);
        File image = new File(DiscoverGrokSingleton.getContext().getFilesDir(), "db/tags/FlashCards/images/to_" + apple.get_id());
        // The image file exists before the delete, so its removal can be checked.
        assertTrue(image.isFile());

        DataItemActivity item = openItem(APPLE);
        item.findViewById(R.id.dataItemEditDeleteButton).performClick();
        assertEquals("Delete \"Apple\"?", dialogMessage());
        // The right-hand button of the confirmation dialog confirms the delete.
        click(dialog(), R.id.textEditDialogRightButton);

        String json = dataJson();
        assertFalse(json.contains(APPLE));
        assertFalse("the set it emptied is gone", json.contains("\"Red\""));
        assertFalse(image.exists());
        // Fruit drops from three items to two.
        assertEquals(2, db.getObjectSet("Fruit").getObjects().size());
        assertTrue("the item is gone, so its screen closes", openItem(APPLE).isFinishing());
    }

    /**
     * Types a name into the set editor, saves, then waits half a second with idle.
     */
    private static void renameSet(DataSetActivity set, String name) {
        ((EditText) set.findViewById(R.id.dataSetEditNameEditor)).setText(name);
        set.findViewById(R.id.dataSetEditSaveButton).performClick();
        idle(0.5);
    }

    @Test
    public void aSetIsRenamedUnlessTheNameIsEmptyOrTaken() throws Exception {
        TagDb db = DiscoverGrokSingleton.getTagDb();
        // A second set named Animals makes that name taken for the duplicate check.
        db.addNewSet("Animals", new ArrayList<>(Arrays.asList(db.getTag(DOG))));

        DataSetActivity set = openSet("Fruit");
        renameSet(set, "");
        assertEquals("The set name cannot be empty.", dialogMessage());
        // The left button dismisses the message and leaves the editor open, as the isFinishing
        // check below shows.
        click(dialog(), R.id.textEditDialogLeftButton);
        // A name of only spaces is refused as empty too.
        renameSet(set, "   ");
        assertEquals("The set name cannot be empty.", dialogMessage());
        click(dialog(), R.id.textEditDialogLeftButton);
        renameSet(set, "Animals");
        assertEquals("A set named \"Animals\" already exists.", dialogMessage());
        click(dialog(), R.id.textEditDialogLeftButton);
        assertFalse(set.isFinishing());

        // A valid name is saved, and the old name no longer finds a set.
        renameSet(set, "Fresh Fruit");
        assertTrue(dataJson().contains("\"Fresh Fruit\""));
        assertNull(db.getObjectSet("Fruit"));
    }

    @Test
    public void itemsAreRemovedFromASetButNotTheLast() throws Exception {
        DataSetActivity set = openSet("Fruit");
        ListView list = set.findViewById(R.id.dataSetEditList);
        // Each pass checks the row count, three then two, then removes the first row and confirms
        // with the right-hand button.
        for (int i = 0; i < 2; i++) {
            assertEquals(3 - i, rows(set, R.id.dataSetEditList).size());
            list.performItemClick(list.getChildAt(0), 0, 0);
            click(dialog(), R.id.textEditDialogRightButton);
        }
        assertEquals(Arrays.asList("Cherry"), rows(set, R.id.dataSetEditList));
        // Confirming the removal of the last row brings up a refusal message instead, dismissed
        // with its left button.
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(dialog(), R.id.textEditDialogRightButton);
        assertEquals("\"Cherry\" is the last item in this set and cannot be removed.", dialogMessage());
        click(dialog(), R.id.textEditDialogLeftButton);

        // After Save, Fruit's stored object list is only Cherry's id, the item with EPC ending
        // 0003.
        set.findViewById(R.id.dataSetEditSaveButton).performClick();
        idle(0.5);
        ObjectSet fruit = DiscoverGrokSingleton.getTagDb().getObjectSet("Fruit");
        assertEquals(Arrays.asList(DiscoverGrokSingleton.getTagDb().getTag("300833B2DDD9014000000003").get_id()), fruit.getObjects());
    }

    @Test
    public void aDeletedSetLeavesItsItems() throws Exception {
        DataSetActivity set = openSet("Fruit");
        // Deleting the set removes it from data.json while Apple and all five items remain.
        set.findViewById(R.id.dataSetEditDeleteButton).performClick();
        click(dialog(), R.id.textEditDialogRightButton);
        String json = dataJson();
        assertFalse(json.contains("\"Fruit\""));
        assertTrue(json.contains(APPLE));
        assertEquals(5, DiscoverGrokSingleton.getTagDb().getTaggedObjects().size());
    }
}
