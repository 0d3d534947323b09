package com.nordalio.discovergrok.ui.locate.set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiEpc;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.Tags;
import com.nordalio.discovergrok.db.data.ObjectSet;
import com.nordalio.discovergrok.db.data.TagDb;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.ui.locate.item.LocateItemActivity;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the items of one ObjectSet not yet found. Inventory runs only for the missing EPCs, and
 * each first find removes a row. When the list empties, the reader is stopped and a final dialog
 * ends the screen.
 */
public class LocateSetFragment extends DiscoverGrokFragment implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagChangedListener
{
    public static final int START_COLOR = Color.parseColor("#FFEEAD6F");
    public static final int END_COLOR = Color.parseColor("#00FFFFFF");
    /**
     * Row tints use alpha 0x0d, which is 13/255, about 5% opacity over the dynamic background.
     */
    private static final int ROW_COLOR_MAIN = Color.parseColor("#0dffffff");
    private static final int ROW_COLOR_ALTERNATE = Color.parseColor("#0dee7e18");
    private static final String TAG = "LocateSetFragment";
    private static final String REMAINING_IDS_SAVE_KEY = "com.nordalio.discovergrok.ui.locate.set.LocateSetFragment.remainingIds";
    private static final String LIST_STATE_INDEX = "com.nordalio.discovergrok.ui.locate.set.LocateSetFragment.listStateIndex";
    private static final String LIST_STATE_TOP = "com.nordalio.discovergrok.ui.locate.set.LocateSetFragment.listStateTop";

    private View mRootView;
    private ListView mDataListView;
    private ObjectSet mObjectSet;
    private ItemListAdapter mListAdapter;
    private UgiRfidConfiguration mRfidConfiguration = new UgiRfidConfiguration.Builder(UgiRfidConfiguration.INVENTORY_DISTANCE).withSoundType(UgiRfidConfiguration.SoundTypes.FIRST_FIND_AND_LAST).build();
    private DiscoverGrokDialog mDialog;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        mRootView = layoutInflater.inflate(R.layout.locate_set_fragment, parent, false);
        super.setDynamicBackground(mRootView);

        // Gather info we need
        Intent launchIntent = getActivity().getIntent();
        List<Integer> previouslyUnfoundItems = null;
        Integer firstVisibleIndex = null;
        Integer firstVisibleTop = null;
        if (launchIntent != null) {
            String setName = launchIntent.getStringExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.setName");
            mObjectSet = ObjectSet.identicalCopyOf(DiscoverGrokSingleton.getTagDb().getObjectSet(setName));
        }
        // Gather info from screen orientation, if appropriate
        if (savedInstanceState != null) {
            // Saved ids are the items still unfound at save time, so rows already found stay gone
            // after recreation. Without saved state this stays null and the adapter uses the whole
            // set.
            previouslyUnfoundItems = savedInstanceState.getIntegerArrayList(LocateSetFragment.REMAINING_IDS_SAVE_KEY);
            // getInt yields 0 for a missing key, so with any saved state both values are non-null.
            firstVisibleIndex = savedInstanceState.getInt(LocateSetFragment.LIST_STATE_INDEX);
            firstVisibleTop = savedInstanceState.getInt(LocateSetFragment.LIST_STATE_TOP);
        }

        // Must have an ObjectSet to work off of
        if (mObjectSet == null) {
            // Execution continues after this call. With no set and no saved ids the adapter ends
            // up empty, so allTagsFound() is true and onResume starts no inventory.
            returnToCallingActivity();
        }

        // Set up the screen
        buildBackButton(mRootView);

        // Build the list of tagged items
        mDataListView = (ListView)mRootView.findViewById(R.id.locateSetList);
        mListAdapter = new ItemListAdapter(previouslyUnfoundItems);
        mDataListView.setAdapter(mListAdapter);
        if (firstVisibleIndex != null) {
            mDataListView.setSelectionFromTop(firstVisibleIndex, firstVisibleTop);
        }

        // When an item is clicked, open the screen that locates that single item
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Animation and inventory are stopped first. The next screen is started only
                    // from the stop completion, once this screen's inventory has ended. The item
                    // is taken now, as a find during the stop can shift the rows.
                    final TaggedObject item = (TaggedObject) mListAdapter.getItem(position);
                    showAnimation(false);
                    stopInventory(new UgiInventory.StopInventoryCompletion() {

                        @Override
                        public void exec() {
                    Activity activity = getActivity();
                            Intent intent = new Intent(activity, LocateItemActivity.class);
                            intent.putExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.epcValue", item.getEpc());
                            startActivity(intent);
                            // Use our custom animation rather than stock
                            activity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
                    }
                    });
            }
        };
        mDataListView.setOnItemClickListener(listener);

        return mRootView;
    }

    @Override
    public View getRootView() {return mRootView;}

    @Override
    public int getBlobStartColor() { return START_COLOR; }

    @Override
    public int getBlobEndColor() {
        return END_COLOR;
    }

    @Override
    public Point getUpperLeftBlobLocation(int screenWidth, int screenHeight) { return new Point(0, 50); }

    /**
     * Placed at 75% width and 86% height. On a 1080x1920 screen that is (810, 1651), the cast
     * truncating 1651.2.
     */
    @Override
    public Point getLowerRightBlobLocation(int screenWidth, int screenHeight) { return new Point((int)(screenWidth * 0.75F), (int)(screenHeight * 0.86F)); }


    @Override
    public void onResume() {
        super.onResume();

        // Inventory is started even when disconnected. The animation only runs once connected, and
        // showAnimation itself refuses to start when nothing is missing.
        startInventoryIfNotDone();
        if (!getUgi().isConnected()) {
            showNotConnectedDialog();
        } else {
            showAnimation(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The first child is the first visible row. Its top, negative when scrolled part way, lets
        // setSelectionFromTop restore the exact pixel offset. An empty list saves 0.
        View v = mDataListView.getChildAt(0);
        int listStateTop = (v == null) ? 0 : v.getTop();
        outState.putInt(LocateSetFragment.LIST_STATE_INDEX, mDataListView.getFirstVisiblePosition());
        outState.putInt(LocateSetFragment.LIST_STATE_TOP, listStateTop);
        outState.putIntegerArrayList(LocateSetFragment.REMAINING_IDS_SAVE_KEY, mListAdapter.getMissingIds());
    }

    private void buildBackButton(View rootView) {
        final ImageButton backButton = (ImageButton)rootView.findViewById(R.id.locateSetBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Don't show animation, if we happen to have one going
                showAnimation(false);
                // Don't allow presses until inventory has stopped
                backButton.setEnabled(false);
                stopInventory(new UgiInventory.StopInventoryCompletion() {

                    @Override
                    public void exec() {
                        returnToCallingActivity(backButton);
                    }
                });
            }
        });
    }

    public void showAnimation(boolean show) {
        ImageView movingLoudspeakerImage;
        movingLoudspeakerImage = (ImageView)mRootView.findViewById(R.id.locateSetSearchingAnimation);
        // The view's background must be an AnimationDrawable in the layout, or this cast throws.
        final AnimationDrawable animationResource = (AnimationDrawable) movingLoudspeakerImage.getBackground();
        // Don't start the animation if we've already found everything
        if (show && mListAdapter.allTagsFound()) {
            Log.i(TAG, "All tags found, so not starting animation.");
            show = false;
        }
        movingLoudspeakerImage.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) movingLoudspeakerImage.post(new Runnable() {

            @Override
            public void run() {
                animationResource.start();
            }
        });
        else {
            movingLoudspeakerImage.post(new Runnable() {

                @Override
                public void run() {
                    animationResource.stop();
                }
            });
        }
    }

    protected void startInventoryIfNotDone() {
        if (mListAdapter.allTagsFound()) {
            Log.i(TAG, "All tags found, so not starting inventory.");
            return;
        }
        startInventory();
    }

    private void startInventory() {
        // Only one inventory may run at a time. A resume while one is still running keeps the
        // existing one and its EPC list.
        if (getUgi().getActiveInventory() != null) {
            Log.w(TAG, "Attempted to restart inventory when one is already going. Ignoring.");
            return;
        }
        Log.i(TAG, "Starting inventory.");
        // Filters to the EPCs missing right now. The list is a snapshot: tags removed from the
        // adapter later stay in this inventory until the next start.
        getUgi().startInventory(this, mRfidConfiguration, mListAdapter.getMissingUgiEpcs());
    }

    /**
     * Tell user they're done. End.
     */
    private void showAllTagsFoundDialog() {
        showOkDialog(mObjectSet.getName(), getString(R.string.inventory_dialog_all_items_found));
    }

    /**
     * Shows a dialog with just an OK button.
     */
    private void showOkDialog(String title, String message) {
        // Any current dialog is closed first, so mDialog never loses track of one still on screen.
        dismissDialog();
        mDialog = new DiscoverGrokDialog.Builder()
                .withContext(getActivity())
                .withColor(DiscoverGrokDialog.Color.Orange)
                .withEditTextEnabled(false)
                .withTitle(title)
                .withMessage(message)
                .withLeftButtonStringId(R.string.ok)
                .withLeftButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // User said OK, so end
                        dismissDialog();
                        returnToCallingActivity();
                    }
                })
                .build();
    }

    public void dismissDialog() {
        // The field is cleared before dismiss(), so a nested call made during dismissal sees null
        // and does nothing.
        DiscoverGrokDialog temp = mDialog;
        // Allow things to proceed even if API calls are slow to return
        mDialog = null;
        if (temp != null) {
            temp.dismiss();
        }
    }

    /**
     * Pop up a Dialog informing the user they're not connected
     */
    private void showNotConnectedDialog() {
        dismissDialog();
        mDialog = DiscoverGrokDialog.showNotConnectedDialog(getActivity(), new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                stopInventory(new UgiInventory.StopInventoryCompletion() {
                    @Override
                    public void exec() {
                        returnToCallingActivity();
                    }
                });
            }
        });
    }

    /**
     * Called by the activity when the reader's connection state changes.
     */
    public void connectionStateChanged(Ugi.ConnectionStates newConnectionState) {
        // Captured first so the CONNECTED branch dismisses only if a dialog was already showing.
        DiscoverGrokDialog temp = mDialog;
        Log.i(TAG, "New connection state: " + newConnectionState);
        switch (newConnectionState) {
            case CONNECTED:
                // When everything is found, any dialog, such as the all-found one, is left up.
                if (mListAdapter.allTagsFound()) {
                    break;
                }
                // Only the animation resumes here. This method does not start or restart
                // inventory.
                showAnimation(true);
                // Get rid of any dialogs that might be showing
                if (temp != null) {
                    dismissDialog();
                }
                break;
            // Every state other than CONNECTED counts as lost and prompts the user, unless the set
            // is already complete.
            default:
                showAnimation(false);
                if (!mListAdapter.allTagsFound()) {
                    showNotConnectedDialog();
                }
                break;
        }
    }

    @Override
    public void inventoryTagChanged(UgiTag changedTag, boolean firstFind) {
        // Only the first sighting of a tag removes a row. Later reads just refresh the list.
        if (firstFind) {
            mListAdapter.addFoundTag(changedTag);
        }
        mListAdapter.notifyDataSetChanged();
        // The all-found dialog is shown from the stop completion, so it appears only after the
        // reader has stopped.
        if (mListAdapter.allTagsFound()) {
            // Stop animation and inventory while we're showing our dialog
            showAnimation(false);
            stopInventory(new UgiInventory.StopInventoryCompletion() {

                @Override
                public void exec() {
                    showAllTagsFoundDialog();
                }
            });
        }
    }

    /**
     * Represents the list in which the items contained in an ObjectSet are displayed.
     */
    private class ItemListAdapter extends BaseAdapter {

        /**********
         * Class members
         **********/

        private List<TaggedObject> mMissingTags;
        private Map<String, TaggedObject> mAllTags;

        /**********
         * Constructors
         **********/

        /**
         * Constructor.
         *
         * @param incomingIds If specified, only the list of IDs in this object is shown.
         */
        public ItemListAdapter(List<Integer> incomingIds) {
            // If no list specified, use the ObjectSet
            final List<Integer> ids = (incomingIds != null || mObjectSet == null) ? incomingIds : mObjectSet.getObjects();
            final TagDb db = DiscoverGrokSingleton.getTagDb();
            final List<TaggedObject> all = (db == null ? Collections.<TaggedObject>emptyList() : db.getTaggedObjects());

            // If there's nothing, make some empty lists
            if ((db == null) || (ids == null)) {
                mMissingTags = Collections.emptyList();
            }
            // If we have something to work with, build list of objects and ids
            else {
                // The list we'll return
                mMissingTags = new ArrayList<TaggedObject>();
                // Add the tagged objects specified in the incoming array
                for(Integer id : ids) {
                    mMissingTags.add(db.getTagFromId(id));
                }
                // Build map of all tags for faster look-up
                mAllTags = new HashMap<String, TaggedObject>();
                // Populate the set of all tags we're interested in
                for(TaggedObject tag : all) {
                    // Keys are lowercased with Locale.US so EPC hex matches regardless of case and
                    // device locale. The map holds every object in the db, not only this set, so a
                    // found tag outside the set finds no row to remove.
                    mAllTags.put(tag.getEpc().toLowerCase(Locale.US), tag);
                }
            }
        }

        /**********
         * Other
         **********/

        /**
         * @return true if all tags spanning this list have been found
         */
        public boolean allTagsFound() {
            return mMissingTags.isEmpty();
        }

        /**
         * @return All missing EPC values, in proper UgiEpc form
         */
        public List<UgiEpc> getMissingUgiEpcs() {
            List<UgiEpc> retVal = Lists.newArrayList();
            for(TaggedObject item : mMissingTags) {
                retVal.add(new UgiEpc(item.getEpc()));
            }
            return retVal;
        }

        /**
         * @return All missing IDs as an ArrayList
         */
        public ArrayList<Integer> getMissingIds() {
            ArrayList<Integer> retVal = Lists.newArrayList();
            for(TaggedObject item : mMissingTags) {
                retVal.add(item.get_id());
            }
            return retVal;
        }

        /**
         * Marks an item in the list as found by removing it, and notifies the observer
         *
         * @param foundTag to remove from mMissingTags list
         */
        public void addFoundTag(UgiTag foundTag) {
            TaggedObject taggedObject = mAllTags.get(foundTag.getEpc().toString().toLowerCase(Locale.US));
            if (taggedObject != null) {
                mMissingTags.remove(taggedObject);
                notifyDataSetChanged();
            }
        }

        /**********
         * Required implementations
         **********/

        // Returns the number of items NOT yet found. This will count down throughout the session.
        @Override
        public int getCount() {
            return mMissingTags.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the shrinking list give null rather than an exception.
            if (position >= getCount()) {return null;}
            return mMissingTags.get(position);
        }

        @Override
        public long getItemId(int position) {
            TaggedObject object = (TaggedObject)getItem(position);
            if (object == null) {
                return 0;
            }
            // The id comes from the EPC, so a row keeps its id as rows above it are removed, which
            // hasStableIds() promises.
            return object.getEpc().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Pull out layout inflater to use when creating new view
            View v = convertView;
            if (v == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.tag_list_item, parent, false);
            }
            ImageView imageView = (ImageView)v.findViewById(R.id.tagDbListItemImage);
            imageView.setVisibility(View.VISIBLE);

            TextView text = (TextView)v.findViewById(R.id.tagDbListItemText);
            if (position < getCount()) {
                TaggedObject obj = (TaggedObject)getItem(position);
                // Put contents in view
                text.setText(obj.getViewableTitle());
                // Display thumbnail image
                imageView.setImageBitmap(Tags.getThumbnail(obj));
            }

            // Alternate odd and even items
            v.setBackgroundColor((position % 2 == 0) ? ROW_COLOR_MAIN : ROW_COLOR_ALTERNATE);

            // Send out the newly-styled view
            return v;
        }
    }
}
