/*
 * Robolectric tests of TagActivity, which binds a new tag in the reader's field to a named item.
 * Each test sets the field's tags through the GrokkerField rule, opens the activity and advances
 * time with idle. It then checks the status box, the tag database and the EPCs left in the field.
 * APPLE is in the rule's starting field and in the database, so only the other EPCs count as new.
 * The tests share the DiscoverGrokSingleton database and the activity's EPC mode.
 */
package com.nordalio.discovergrok.ui.tag;

import static com.nordalio.discovergrok.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.GrokkerField;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.data.TaggedObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * NATIVE graphics mode has Robolectric measure text and decode bitmaps with real graphics code, so
 * the layout height and the photo's pixel colour checked below are actual values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagTest {

    private static final String APPLE = "300833B2DDD9014000000001";
    private static final String NEW_TAG = "E2003412013AFB0000000042";
    private static final String OTHER_TAG = "E2003412013AFB0000000043";

    @Rule
    public final GrokkerField field = new GrokkerField("{'tags': [{'epc': '" + APPLE + "'}]}");

    /**
     * Joins the title and message as "title / message". When the message view is not VISIBLE it
     * appends the fixed word "create" instead, so "Tag detected / create" means the message is
     * hidden, not that a view holds that text.
     */
    private static String status(TagActivity activity) {
        TextView message = activity.findViewById(R.id.tagStatusBoxMessage);
        return ((TextView) activity.findViewById(R.id.tagStatusBoxTitle)).getText()
                + (message.getVisibility() == View.VISIBLE ? " / " + message.getText() : " / create");
    }

    /**
     * The prefix is 10 characters long, so the length exceeds 11 only once an entry is in, and
     * every entry but the first gets a leading comma. tags(APPLE, NEW_TAG) gives "{'tags':
     * [{'epc': '<APPLE>'}, {'epc': '<NEW_TAG>'}]}", and no arguments give "{'tags': []}".
     */
    private static String tags(String... epcs) {
        StringBuilder json = new StringBuilder("{'tags': [");
        for (String epc : epcs) {
            json.append(json.length() > 11 ? ", " : "").append("{'epc': '").append(epc).append("'}");
        }
        return json.append("]}").toString();
    }

    /**
     * Takes the last element as the item just created; on an empty list get throws
     * IndexOutOfBoundsException.
     */
    private static TaggedObject newest() {
        List<TaggedObject> objects = DiscoverGrokSingleton.getTagDb().getTaggedObjects();
        return objects.get(objects.size() - 1);
    }

    @Test
    public void theStatusCountsOnlyTheTagsTheDbDoesNotKnow() throws Exception {
        field.write("{'connected': false}");
        idle(1.5);
        TagActivity activity = open(TagActivity.class, new Intent());
        assertEquals("Grokker not connected / Please connect your Grokker.", status(activity));

        field.write(tags(APPLE));
        idle(1.1);
        assertEquals("Connecting... / Waiting for the Grokker to connect.", status(activity));
        idle(1);
        // Apple is in the database, so it does not count
        field.write(tags(APPLE, NEW_TAG, OTHER_TAG));
        idle(0.5);
        // Three EPCs less the known APPLE leave two new ones, hence "Two tags". With four EPCs at
        // the next step, three are new, hence "Multiple".
        assertEquals("Two tags detected / Move the other tags away so only one new tag is near the Grokker.", status(activity));
        field.write(tags(APPLE, NEW_TAG, OTHER_TAG, "E2003412013AFB0000000044"));
        idle(0.5);
        assertEquals("Multiple tags detected / Move the other tags away so only one new tag is near the Grokker.", status(activity));

        field.write(tags(APPLE, NEW_TAG));
        idle(3);
        assertEquals("Tag detected / Enter a name for the item.", status(activity));
        ((EditText) activity.findViewById(R.id.tagNameText)).setText("Pear");
        assertEquals("Tag detected / create", status(activity));

        field.write(tags(APPLE));
        // With NEW_TAG gone, the status is read only after 11 s of idle, when it has gone back to
        // asking for a new tag.
        idle(11);
        assertEquals("No new tag detected / Hold a new tag near the Grokker.", status(activity));
    }

    @Test
    public void createWritesANewEpcAndAddsTheItem() throws Exception {
        field.write(tags(APPLE, NEW_TAG));
        TagActivity activity = open(TagActivity.class, new Intent());
        TextView label = activity.findViewById(R.id.tagNameImage);
        // Each getTop is an offset within the view's parent, so this compares the bottom of the
        // label's text (top plus top padding plus layout height) with the top of tagNameUi.
        assertTrue("the name label shows whole above the name field", label.getTop() + label.getTotalPaddingTop()
                + label.getLayout().getHeight() <= activity.findViewById(R.id.tagNameUi).getTop());
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        activity.findViewById(R.id.tagTakePhotoButton).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // A green JPEG is written at the path the camera intent names in EXTRA_OUTPUT, and the
        // result comes back with null data, so the activity has to take the photo from that path.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle(0.5);
        ((EditText) activity.findViewById(R.id.tagNameText)).setText("Pear");
        activity.findViewById(R.id.tagStatusBoxButton).performClick();
        idle(1);

        TaggedObject pear = newest();
        assertEquals("Pear", pear.getViewableTitle());
        // The item's EPC is not NEW_TAG, and the field holds the item's EPC but no longer NEW_TAG:
        // the tag was rewritten with a new EPC.
        assertFalse(pear.getEpc().equals(NEW_TAG));
        assertTrue(field.read().contains(pear.getEpc()));
        assertFalse(field.read().contains(NEW_TAG));
        // The photo is stored under the item's _id. The pixel at (160, 160) of the decoded file
        // must have a green channel above 200.
        File image = new File(activity.getFilesDir(), "db/tags/FlashCards/images/to_" + pear.get_id());
        assertTrue(Color.green(BitmapFactory.decodeFile(image.getPath()).getPixel(160, 160)) > 200);
        assertEquals("\"Pear\" has been tagged.", dialogText(R.id.textEditDialogMessage));

        // Tag another: the form is cleared and the next tag can be made
        click(dialog(), R.id.textEditDialogRightButton);
        assertEquals("", ((EditText) activity.findViewById(R.id.tagNameText)).getText().toString());
        assertNotNull(DiscoverGrokSingleton.getUgi().getActiveInventory());

        // A photo from the gallery, whose media store has no row for it, becomes the new photo
        activity.findViewById(R.id.tagChoosePhotoButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(new File(activity.getFilesDir(), "temporaryPhotoForTagFragment.jpg").isFile());
    }

    @Test
    public void aFailedWriteIsTriedAgainWithAnotherNewEpc() throws Exception {
        field.write(tags(APPLE, NEW_TAG));
        TagActivity activity = open(TagActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.tagNameText)).setText("Pear");
        // NEW_TAG leaves the field after the name is typed and before create is clicked, so the
        // write to it cannot succeed and the dialog reads "Unsuccessful".
        field.write(tags(APPLE));
        activity.findViewById(R.id.tagStatusBoxButton).performClick();
        idle(1);
        assertEquals("Unsuccessful", dialogText(R.id.textEditDialogTitle));
        assertEquals(5, DiscoverGrokSingleton.getTagDb().getTaggedObjects().size());

        field.write(tags(APPLE, NEW_TAG));
        // With NEW_TAG back in the field, the dialog's right button retries the write. This time
        // the title is "Success!", and the field holds the new item's EPC.
        click(dialog(), R.id.textEditDialogRightButton);
        idle(1);
        assertEquals("Success!", dialogText(R.id.textEditDialogTitle));
        assertEquals("Pear", newest().getViewableTitle());
        assertTrue(field.read().contains(newest().getEpc()));
    }

    @Test
    public void theModeButtonKeepsTheTagsOwnEpc() throws Exception {
        field.write(tags(APPLE, NEW_TAG));
        TagActivity activity = open(TagActivity.class, new Intent());
        // One click switches the mode to keeping the tag's EPC. In this mode the item takes
        // NEW_TAG itself as its EPC, and the field still contains it.
        activity.findViewById(R.id.tagChangeButton).performClick();
        assertEquals("Use the existing EPC", ((TextView) activity.findViewById(R.id.tagCommissionText)).getText().toString());
        ((EditText) activity.findViewById(R.id.tagNameText)).setText("Pear");
        activity.findViewById(R.id.tagStatusBoxButton).performClick();
        idle(1);

        assertEquals(NEW_TAG, newest().getEpc());
        assertEquals("Pear", newest().getViewableTitle());
        assertTrue(field.read().contains(NEW_TAG));
        click(dialog(), R.id.textEditDialogLeftButton);
        assertTrue(activity.isFinishing());
        // The mode is kept for the next visit: back to new EPCs for the other tests
        activity.findViewById(R.id.tagChangeButton).performClick();
    }
}
