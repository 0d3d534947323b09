/*
 * Runs an RFID inventory screen that checks the tags the reader reports against every tagged
 * object in the tag database, and lists either the objects found or those still missing.
 * ItemListAdapter holds the found list, the missing list and a lookup keyed by EPC; reader
 * callbacks feed addFoundTag, and the list and counts are then refreshed on the UI thread.
 * Inventory starts or resumes when the view is created and again after most dialogs close, unless
 * every object is already found; finding the last object stops the inventory and opens a
 * completion dialog. mDialog and mDialogType track the one open dialog, and its type decides what
 * a reconnect does. The found objects can also be saved as a new named set in the tag database.
 */
package com.nordalio.discovergrok.ui.inventory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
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
import com.nordalio.discovergrok.db.data.TagDb;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.util.android.AtomicToast;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InventoryFragment extends DiscoverGrokFragment implements UgiInventoryDelegate,
      UgiInventoryDelegate.InventoryHistoryIntervalListener, UgiInventoryDelegate.InventoryTagChangedListener,
      UgiInventoryDelegate.InventoryDidStopListener {

   private static final String TAG = "Inventory";

   /**
    * Color.parseColor reads these as #AARRGGBB, so the first two hex digits are the alpha.
    */
   public static final int UNSELECTED_TEXT_COLOR = Color.parseColor("#962a1f45");
   public static final int SELECTED_TEXT_COLOR = Color.parseColor("#ffffffff");
   /**
    * Rows alternate between these two backgrounds according to their position in getView.
    */
   private static final int ROW_COLOR_MAIN = Color.parseColor("#77ffffff");
   private static final int ROW_COLOR_ALTERNATE = Color.parseColor("#0f8e7ecf");

   /**
    * The one open dialog, or null. dismissDialog clears it together with mDialogType, and the
    * not-connected dialog is opened only while it is null, so that dialog never replaces another.
    */
   private DiscoverGrokDialog mDialog;
   /**
    * Built once per fragment and passed to each new inventory that startOrResumeInventory starts.
    */
   private UgiRfidConfiguration mRfidConfiguration = new UgiRfidConfiguration.Builder(UgiRfidConfiguration.INVENTORY_DISTANCE).withSoundType(UgiRfidConfiguration.SoundTypes.FIRST_FIND_AND_LAST).build();
   /**
    * Records which kind of dialog mDialog holds, so that a reconnect can decide whether to dismiss
    * it and whether to restart the animation.
    */
   private DialogType mDialogType = DialogType.NoDialog;

   private View mRootView;
   /**
    * Must be created in onCreateView before setSearchType runs, since setSearchType calls into it.
    */
   ItemListAdapter mListAdapter;

   /**
    * Orders objects by viewable title, ignoring case. It sorts the adapter's initial list and each
    * copy returned by getFoundItems.
    */
   private final Comparator<TaggedObject> TAG_SORTER = new Comparator<TaggedObject>() {

      @Override
      public int compare(TaggedObject object1, TaggedObject object2) {
         return object1.getViewableTitle().compareToIgnoreCase(object2.getViewableTitle());
      }

   };

   /**
    * Each dialog kind carries two reconnect rules. NotConnected is dismissed and the animation
    * restarts. MakeSet stays open with the animation off, because inventory is paused while the
    * user names the set. MakeSetResults stays open but the animation restarts. NoDialog only
    * restarts the animation.
    */
   public enum DialogType {
      NotConnected(true, true), MakeSet(false, false), MakeSetResults(true, false), NoDialog(true, false);

      private final boolean mShowAnimationOnReconnect;
      private final boolean mDismissOnReconnect;

      private DialogType(boolean showAnimationOnReconnect, boolean dismissOnReconnect) {
         mShowAnimationOnReconnect = showAnimationOnReconnect;
         mDismissOnReconnect = dismissOnReconnect;
      }

      public boolean showAnimationOnReconnect() {
         return (mShowAnimationOnReconnect);
      }

      public boolean dismissOnReconnect() {
         return (mDismissOnReconnect);
      }
   }

   /**
    * Selects which of the adapter's two lists is shown and counted.
    */
   public enum SearchType {
      Found, Missing,
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

      final View view = inflater.inflate(R.layout.inventory_fragment, parent, false);
      mRootView = view;

      super.setDynamicBackground(view);

      final ImageButton backButton = (ImageButton) view.findViewById(R.id.inventoryBackButton);
      backButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // The dialog is dismissed and the button disabled first, so a second tap cannot start
            // another stop while the first is pending. The screen is left only in the stop
            // completion.
            dismissDialog();
            backButton.setEnabled(false);
            stopInventory(new UgiInventory.StopInventoryCompletion() {
               @Override
               public void exec() {
                  returnToCallingActivity(backButton);
               }
            });
         }
      });

      final ImageButton makeNewSetButton = (ImageButton) view.findViewById(R.id.inventoryMakesetButton);
      makeNewSetButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            showMakeNewSetDialog();
         }
      });

      final ImageButton foundButton = (ImageButton) view.findViewById(R.id.inventoryFoundButton);
      final ImageButton missingButton = (ImageButton) view.findViewById(R.id.inventoryMissingButton);

      foundButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            setSearchType(SearchType.Found);
         }
      });

      missingButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            setSearchType(SearchType.Missing);
         }
      });

      final ListView itemList = (ListView) view.findViewById(R.id.inventoryItemList);

      mListAdapter = new ItemListAdapter();

      itemList.setAdapter(mListAdapter);

      // This must follow the adapter's creation because it forwards to the adapter and refreshes
      // the counts. It also puts the toggle buttons in their initial Found state.
      setSearchType(SearchType.Found);
      updateCount();

      // At this point every object is still missing, so a newly started inventory searches for all
      // of them.
      startOrResumeInventory();

      return (view);
   }

   @Override
   public View getRootView() {
      return (mRootView);
   }

   @Override
   public int getBlobStartColor() {
      return (Color.parseColor("#ffA396D7"));
   }

   @Override
   public int getBlobEndColor() {
      return (Color.parseColor("#00FFFFFF"));
   }

   @Override
   public Point getUpperLeftBlobLocation(int rootWidth, int rootHeight) {
      return (new Point(0, 100));
   }

   @Override
   public Point getLowerRightBlobLocation(int rootWidth, int rootHeight) {
      // For a root 1000 wide and 2000 high, this gives the point (750, 1720).
      return (new Point((int) (rootWidth * 0.75f), (int) (rootHeight * 0.86f)));
   }

   protected void showMakeNewSetDialog() {
      // Pausing first keeps the found list from changing while the user names the set. Both the
      // cancel path and the empty-list path later call startInventoryIfNotDone to carry on.
      this.pauseInventory();

      final List<TaggedObject> foundTags = mListAdapter.getFoundItems();
      if (foundTags.isEmpty()) {
         showCannotMakeSetDialog();
         return;
      }
      // For example, four found objects fill the format with 4.
      String title =
            String.format(getString(R.string.inventory_dialog_make_set_format), foundTags.size());
      String message = getString(R.string.inventory_dialog_make_set_message);
      mDialogType = DialogType.MakeSet;
      // The edit text is enabled so the user can type the set name, which makeNewSetFromDialog
      // reads back through getText.
      mDialog =
            new DiscoverGrokDialog.Builder().withContext(getActivity())
                  .withColor(DiscoverGrokDialog.Color.Purple).withEditTextEnabled(true)
                  .withTitle(title).withMessage(message).withLeftButtonStringId(R.string.cancel)
                  .withLeftButtonListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        dismissDialog();

                        // Go back and try again.
                        startInventoryIfNotDone();
                     }
                  }).withRightButtonStringId(R.string.inventory_dialog_make_set)
                  .withRightButtonListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        // This button does not close the dialog itself; makeNewSetFromDialog
                        // dismisses it only when the name is accepted.
                        makeNewSetFromDialog();
                     }
                  }).build();
   }

   protected void makeNewSetFromDialog() {
      final FragmentActivity context = getActivity();
      String name = mDialog.getText();
      // An empty or null name shows a toast and leaves the naming dialog open, so the user can
      // retype.
      if (Strings.isNullOrEmpty(name)) {
         AtomicToast.shortToast(context, R.string.inventory_make_new_set_illegal_name);
         return;
      } else {
         TagDb db = DiscoverGrokSingleton.getTagDb();
         // Only an unused name creates a set; a name that matches an existing set gets the
         // collision toast and keeps the dialog open.
         if (db.getObjectSet(name) == null) {
            dismissDialog();
            // The new set receives a sorted copy of the found objects, and the database is saved
            // right afterwards.
            Log.i(TAG, "Created new ObjectSet, _id=" + db.addNewSet(name, mListAdapter.getFoundItems()).get_id());
            Tags.saveCurrentDb();

            // The naming dialog is replaced by an OK dialog of type MakeSetResults, which stays
            // open across a reconnect.
            showOkDialogAndStayHere(getString(R.string.inventory_dialog_make_set_message),
                  String.format(getString(R.string.inventory_created_new_set_format), name));

            // Go back and try again.
            startInventoryIfNotDone();
         } else {
            AtomicToast.shortToast(context, R.string.inventory_make_new_set_name_collision);
         }
      }
   }

   private void showCannotMakeSetDialog() {
      showOkDialogAndStayHere(R.string.inventory_dialog_no_set_title,
            R.string.inventory_dialog_no_set_message);

      // Go back and try again.
      startInventoryIfNotDone();
   }

   /**
    * The two buttons work as a toggle. The selected one is not clickable and shows its arrow and
    * white text; the other is clickable and dimmed. For example, choosing Missing leaves only the
    * Found button clickable.
    */
   private void setSearchType(SearchType searchType) {
      final ImageButton foundButton = (ImageButton) mRootView.findViewById(R.id.inventoryFoundButton);
      final ImageButton missingButton =
            (ImageButton) mRootView.findViewById(R.id.inventoryMissingButton);

      final ImageView foundButtonArrow =
            (ImageView) mRootView.findViewById(R.id.inventoryFoundButtonArrow);
      final ImageView missingButtonArrow =
            (ImageView) mRootView.findViewById(R.id.inventoryMissingButtonArrow);

      final TextView foundButtonText =
            (TextView) mRootView.findViewById(R.id.inventoryFoundButtonText);
      final TextView missingButtonText =
            (TextView) mRootView.findViewById(R.id.inventoryMissingButtonText);

      final boolean isFound = searchType.equals(SearchType.Found);

      foundButton.setClickable(!isFound);
      foundButton.setSelected(isFound);
      foundButtonText.setTextColor(isFound ? SELECTED_TEXT_COLOR : UNSELECTED_TEXT_COLOR);

      foundButtonArrow.setVisibility(isFound ? View.VISIBLE : View.INVISIBLE);

      missingButton.setClickable(isFound);
      missingButton.setSelected(!isFound);
      missingButtonText.setTextColor(isFound ? UNSELECTED_TEXT_COLOR : SELECTED_TEXT_COLOR);

      missingButtonArrow.setVisibility(isFound ? View.INVISIBLE : View.VISIBLE);

      // The adapter switches lists and notifies the ListView, and updateCount then shows the size
      // of the newly selected list.
      mListAdapter.setSearchType(searchType);
      updateCount();
   }

   /**
    * Shows or hides the searching animation, whose background must be an AnimationDrawable.
    */
   public void showAnimation(boolean show) {
      final ImageView animation =
            (ImageView) mRootView.findViewById(R.id.inventorySearchingAnimation);

      final AnimationDrawable ad = (AnimationDrawable) animation.getBackground();

      // Without a connection the animation is always hidden, whatever the caller asked for.
      if (!getUgi().isConnected()) {
         show = false;
      }

      animation.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

      if (show) {
         // Start and stop are queued with post, so they run on the view's UI thread after the
         // visibility change.
         animation.post(new Runnable() {
            @Override
            public void run() {
               ad.start();
            }
         });
      } else {
         animation.post(new Runnable() {
            @Override
            public void run() {
               ad.stop();
            }
         });
      }
   }

   /**
    * The active inventory is kept, so startOrResumeInventory can resume it later instead of
    * starting a new one. If none is active, only a warning is logged.
    */
   public void pauseInventory() {
      showAnimation(false);
      final UgiInventory activeInventory = getUgi().getActiveInventory();
      if (activeInventory != null) {
         activeInventory.pauseInventory();
      } else {
         Log.w(TAG, "No active inventory, so not pausing.");
      }
   }

   @Override
   public boolean stopInventory(UgiInventory.StopInventoryCompletion completion) {
      showAnimation(false);
      return (super.stopInventory(completion));
   }

   /**
    * Once every object is found, inventoryTagChanged has already stopped the inventory and opened
    * the all-found dialog, so the inventory is not restarted.
    */
   protected void startInventoryIfNotDone() {
      if (mListAdapter.allTagsFound()) {
         Log.i(TAG, "All tags found, so not starting inventory.");
         return;
      } else {
         startOrResumeInventory();
      }
   }

   /**
    * A new inventory receives only the EPCs still missing at that moment, so objects already found
    * are not searched for again.
    */
   private void startOrResumeInventory() {
      final UgiInventory activeInventory = getUgi().getActiveInventory();
      if (activeInventory != null) {
         activeInventory.resumeInventory();
      } else {
         getUgi().startInventory(this, mRfidConfiguration, mListAdapter.getMissingUgiEpcs());
      }
      // With no connection, the not-connected dialog opens only if no other dialog is showing.
      if (getUgi().isConnected()) {
         showAnimation(true);
      } else {
         showAnimation(false);
         if (mDialog == null) {
            showNotConnectedDialog();
         }
      }
   }

   /**
    * Called by the activity on each state change. CONNECTED applies the open dialog type's
    * reconnect rules, and CONNECTING changes nothing. Every other state hides the animation and
    * opens the not-connected dialog if no dialog was open when the call began.
    */
   public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
      final DiscoverGrokDialog dialog = mDialog;

      Log.i(TAG, "New connection state: " + connectionState);

      switch (connectionState) {
         case CONNECTED:
            if (mDialogType.dismissOnReconnect()) {
               dismissDialog();
            }
            if (mDialogType.showAnimationOnReconnect()) {
               showAnimation(true);
            }
            break;

         case CONNECTING:
            // Do nothing.
            break;

         default:
            showAnimation(false);
            if (dialog == null) {
               showNotConnectedDialog();
            }
            break;
      }
   }

   /**
    * The dialog's one action dismisses it, stops the inventory and returns to the calling activity
    * once the stop completes.
    */
   private void showNotConnectedDialog() {
      mDialogType = DialogType.NotConnected;
      mDialog =
            DiscoverGrokDialog.showNotConnectedDialog(getActivity(), new Runnable() {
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
    * Reached only from the stop completion after the last missing object is found; its OK button
    * leaves the screen.
    */
   private void showAllTagsFoundDialog() {
      showOkDialogAndReturnHome(R.string.inventory_title, R.string.inventory_dialog_all_items_found);
   }

   private void showOkDialogAndStayHere(int titleId, int messageId) {
      showOkDialogAndStayHere(getString(titleId), getString(messageId));
   }

   /**
    * After OK, a lost connection is reported at once, because connectionStateChanged does not open
    * its dialog while this one is open.
    */
   private void showOkDialogAndStayHere(String title, String message) {
      showOkDialog(title, message, new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            dismissDialog();
            if (!isConnected()) {
               showNotConnectedDialog();
            }
         }
      });
   }

   private void showOkDialogAndReturnHome(int titleId, int messageId) {
      showOkDialog(getString(titleId), getString(messageId), new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismissDialog();
            returnToCallingActivity();
         }
      });
   }

   /**
    * Every OK dialog is tagged MakeSetResults, so a reconnect leaves it open but restarts the
    * animation.
    */
   private void showOkDialog(String title, String message, View.OnClickListener listener) {
      mDialogType = DialogType.MakeSetResults;
      mDialog =
            new DiscoverGrokDialog.Builder().withContext(getActivity())
                  .withColor(DiscoverGrokDialog.Color.Purple).withEditTextEnabled(false)
                  .withTitle(title).withMessage(message).withLeftButtonStringId(R.string.ok)
                  .withLeftButtonListener(listener).build();
   }

   /**
    * Clears mDialog and resets mDialogType to NoDialog before dismissing. With no dialog open,
    * only the reset happens.
    */
   public void dismissDialog() {
      DiscoverGrokDialog dialog = mDialog;
      mDialog = null;
      mDialogType = DialogType.NoDialog;
      if (dialog != null) {
         dialog.dismiss();
      }
   }

   @Override
   public void inventoryHistoryInterval() {
      updateTable();
   }

   @Override
   public void inventoryTagChanged(UgiTag tag, boolean added) {
      if (added) {
         mListAdapter.addFoundTag(tag);
      }
      // View.post runs the refresh and the completion check on the UI thread. When the last
      // missing object turns up, the inventory is stopped and the all-found dialog opens in the
      // stop completion.
      mRootView.post(new Runnable() {
         @Override
         public void run() {
            updateTable();
            if (mListAdapter.allTagsFound()) {
               stopInventory(new UgiInventory.StopInventoryCompletion() {
                  @Override
                  public void exec() {
                     showAllTagsFoundDialog();
                  }
               });
            }
         }
      });
   }

   @Override
   public void inventoryDidStop(int stopInventoryReason) {

      // Reasons 0 and 99 are normal stops and need no error dialog.
      if (stopInventoryReason != 99 && stopInventoryReason != 0) {

         String title = "Inventory Error";
         String message = null;

         switch (stopInventoryReason) {
            case 7:
               message = "Battery level too low\nPlease charge the Grokker";
               break;
            case 8:
               message = "Temperature too high\nAllow the Grokker to cool down";
               break;
            case 9:
               message = "Grokker is not provisioned";
               break;
            case 10:
               message = "Region is not set";
               break;
            case 98:
               message = "Error communicating with Grokker";
               break;
            default:
               message = "Grokker error: " + stopInventoryReason;

         }

         showOkDialog(title, message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismissDialog();
               returnToCallingActivity();
            }
         });

      }

   }

   /**
    * The large number is the size of the list currently shown, and the second text gives the total
    * of all objects. With 3 of 10 found, Found shows 3 and Missing shows 7, each beside 10. Lookup
    * or format failures are logged rather than thrown.
    */
   private void updateCount() {
      try {
         final TextView bigNumberText = (TextView) mRootView.findViewById(R.id.inventoryBigNumberText);
         bigNumberText.setText(String.format("%d", mListAdapter.getCount()));

         final TextView totalNumberText =
               (TextView) mRootView.findViewById(R.id.inventoryOfCountText);
         totalNumberText.setText(String.format(getString(R.string.inventory_of_count_format),
               mListAdapter.getTotal()));
      } catch (Exception e) {
         Log.e(TAG, "While updating count/totals in the UI:", e);
      }
   }

   /**
    * Used after every reader callback, so the ListView and both counters stay in step with the
    * adapter's lists.
    */
   private void updateTable() {
      mListAdapter.notifyDataSetChanged();
      updateCount();
   }

   /**
    * Splits the database's tagged objects into a found list and a missing list, with a map for
    * lookup by lowercased EPC. An object moves from missing to found when its tag is reported.
    * getCount and getItem read whichever list the search type selects.
    */
   private class ItemListAdapter extends BaseAdapter {

      private SearchType mSearchType = SearchType.Found;

      private List<TaggedObject> mFoundTags;
      private List<TaggedObject> mMissingTags;
      private Map<String, TaggedObject> mAllTags;

      public ItemListAdapter() {

         final TagDb db = DiscoverGrokSingleton.getTagDb();
         final List<TaggedObject> objects =
               (db == null) ? Collections.<TaggedObject> emptyList() : db.getTaggedObjects();
         Collections.sort(objects, TAG_SORTER);

         mFoundTags = new ArrayList<TaggedObject>();
         // At first every object is missing, in title order.
         mMissingTags = new ArrayList<TaggedObject>(objects);

         mAllTags = new HashMap<String, TaggedObject>();
         for (TaggedObject object : objects) {
            // Keys are lowercased with Locale.US, so reported EPCs match regardless of case: a
            // stored ABC1 and a reported abc1 find the same object. If two objects share an EPC,
            // the map keeps only the later one.
            mAllTags.put(object.getEpc().toLowerCase(Locale.US), object);
         }
      }

      public void setSearchType(SearchType searchType) {
         mSearchType = searchType;
         notifyDataSetChanged();
      }

      /**
       * Returns a newly sorted copy, so callers see title order whatever order the tags were found
       * in. When nothing is found, an immutable empty list is returned instead.
       */
      public List<TaggedObject> getFoundItems() {
         if (mFoundTags.isEmpty()) {
            return (Collections.<TaggedObject> emptyList());
         } else {
            List<TaggedObject> tags = new ArrayList<TaggedObject>(mFoundTags);
            Collections.sort(tags, TAG_SORTER);
            return (tags);
         }
      }

      public boolean allTagsFound() {
         return mMissingTags.isEmpty();
      }

      /**
       * Builds a new UgiEpc for each missing object, in the missing list's order.
       */
      public List<UgiEpc> getMissingUgiEpcs() {
         final List<UgiEpc> ugiEpcs = Lists.newArrayList();
         for (final TaggedObject tag : mMissingTags) {
            ugiEpcs.add(new UgiEpc(tag.getEpc()));
         }
         return (ugiEpcs);
      }

      public void addFoundTag(UgiTag tag) {
         TaggedObject found = mAllTags.get(tag.getEpc().toString().toLowerCase(Locale.US));
         if (found != null) {
            // A tag can be reported more than once. The contains check keeps duplicates out of the
            // found list, and removing an object already gone from the missing list changes
            // nothing.
            boolean alreadyAdded = mFoundTags.contains(found);
            if (!alreadyAdded) {
               mFoundTags.add(found);
            }
            mMissingTags.remove(found);
            Log.d(TAG, "Found " + found.getViewableTitle());
            notifyDataSetChanged();
         } else {
            // EPCs that are not in the database are logged and otherwise ignored.
            Log.w(TAG, "Ignored " + tag.getEpc());
         }
      }

      /**
       * Counts the distinct lowercased EPCs rather than the lists, so the total stays fixed while
       * objects move between lists.
       */
      public int getTotal() {
         return mAllTags.size();
      }

      @Override
      public int getCount() {
         return (mSearchType.equals(SearchType.Found) ? mFoundTags : mMissingTags).size();
      }

      @Override
      public Object getItem(int location) {
         // A position past the current list returns null instead of throwing.
         if (location >= getCount()) {
            return (null);
         } else {
            switch (mSearchType) {
               case Missing:
                  return (mMissingTags.get(location));
               case Found:
               default:
                  return (mFoundTags.get(location));
            }
         }
      }

      @Override
      public long getItemId(int location) {
         TaggedObject object = (TaggedObject) getItem(location);
         return ((object == null) ? 0 : object.getEpc().hashCode());
      }

      @Override
      public boolean hasStableIds() {
         return true;
      }

      @Override
      public View getView(int location, View convertView, ViewGroup parent) {
         View view = convertView;
         if (view == null) {
            LayoutInflater inflater =
                  (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.tag_list_item, parent, false);
         }

         ImageView thumbnail = (ImageView) view.findViewById(R.id.tagDbListItemImage);
         thumbnail.setVisibility(View.VISIBLE);

         TextView text = (TextView) view.findViewById(R.id.tagDbListItemText);

         if (location < getCount()) {
            TaggedObject tag = (TaggedObject) getItem(location);
            text.setText(tag.getViewableTitle());
            thumbnail.setImageBitmap(Tags.getThumbnail(tag));
         }

         view.setBackgroundColor((location % 2) == 0 ? ROW_COLOR_MAIN : ROW_COLOR_ALTERNATE);

         return (view);
      }

   }

}
