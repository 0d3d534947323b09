/*
 * Lets the user edit one object set, named by a string extra in the launching intent: rename it,
 * remove member tags, save it, or delete the whole set. All editing happens on a copy made by
 * ObjectSet.identicalCopyOf. The tag database changes only when saveAndReturn calls
 * updateObjectSet or deleteSetAndReturn calls deleteObjectSet, and each of those is followed by
 * Tags.saveCurrentDb. The mChanged flag is set by name edits and by item removals, and it decides
 * whether the back button asks to save or discard. mDialog holds the confirmation dialog most
 * recently built, and dismissDialog clears it; mLeaving blocks new dialogs once the back button
 * has started a return.
 */
package com.nordalio.discovergrok.ui.data.set;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.Tags;
import com.nordalio.discovergrok.db.data.ObjectSet;
import com.nordalio.discovergrok.db.data.TagDb;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSetFragment extends DiscoverGrokFragment {
    private static final String TAG = "DataSetFragment";

    /**
     * Handed to the base fragment through getBlobStartColor and getBlobEndColor.
     */
    public static final int START_COLOR = Color.parseColor("#FF7A8CB3");
    public static final int END_COLOR = Color.parseColor("#00FFFFFF");

    /**
     * getView alternates list rows between these two colors by position parity.
     */
    private static final int ROW_COLOR_MAIN = Color.parseColor("#77ffffff");
    private static final int ROW_COLOR_ALTERNATE = Color.parseColor("#77ddddff");

    private View mRootView;

    private ListView mDataListView;
    private TagListAdapter mTagListAdapter;

    /**
     * Becomes true on any name edit or item removal, even if the user later types the original
     * name back; it is never reset.
     */
    private boolean mChanged = false;
    /**
     * Only the dialogs built with DiscoverGrokDialog.Builder are stored here; the save/discard
     * Dialog is kept separately.
     */
    private DiscoverGrokDialog mDialog = null;

    /**
     * Set only by the back button's no-changes path, so that a dialog cannot open while the
     * fragment is returning.
     */
    protected boolean mLeaving = false;

    private ObjectSet mObjectSet;
    /**
     * Captured before any rename, because saveAndReturn overwrites the copy's name; the delete
     * confirmation therefore shows the stored name.
     */
    private String mOriginalName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.data_set_edit_fragment, container, false);
        super.setDynamicBackground(mRootView);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            String setName = intent.getStringExtra("com.nordalio.discovergrok.ui.data.DataFragment.setName");
            TagDb tagDb = DiscoverGrokSingleton.getTagDb();
            mObjectSet = ObjectSet.identicalCopyOf(tagDb.getObjectSet(setName));
        }
        // With no intent or no copy to edit, the fragment returns at once and skips building the
        // adapter, the listeners and the name editor.
        if (mObjectSet == null) {
            returnToCallingActivity();
            return mRootView;
        }
        mOriginalName = mObjectSet.getName();

        buildBackButton(mRootView);
        mDataListView = (ListView) mRootView.findViewById(R.id.dataSetEditList);
        mTagListAdapter = new TagListAdapter();
        mDataListView.setAdapter(mTagListAdapter);

        // Position indexes into a snapshot of the adapter's list. When the set has a single
        // member, only a warning is shown, so this screen cannot empty a set.
        OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<TaggedObject> tags = mTagListAdapter.getItems();
                if (tags.size() == 1) {
                    showLastItemDialog(tags.get(position));
                } else {
                    showDeleteItemDialog(tags.get(position));
                }
            }
        };
        mDataListView.setOnItemClickListener(listener);

        buildNameEditor(mRootView);
        buildButtons(mRootView);
        return mRootView;
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public int getBlobStartColor() {
        return START_COLOR;
    }

    @Override
    public int getBlobEndColor() {
        return END_COLOR;
    }

    @Override
    public Point getUpperLeftBlobLocation(int width, int height) {
        // Fixed offset, independent of the view size.
        return new Point(0, 100);
    }

    @Override
    public Point getLowerRightBlobLocation(int width, int height) {
        // Scales with the view; for example, 1000 by 2000 gives (750, 1720).
        return new Point((int) (width * 0.75f), (int) (height * 0.86f));
    }

    private void buildNameEditor(View view) {
        EditText nameEditor = (EditText) view.findViewById(R.id.dataSetEditNameEditor);
        nameEditor.setText(mObjectSet.getName());

        // Only onTextChanged matters; it marks the set dirty without reading the text, which
        // saveAndReturn later reads back from the view.
        nameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void buildBackButton(View view) {
        ImageButton button = (ImageButton) view.findViewById(R.id.dataSetEditBackButton);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unsaved edits trigger the save/discard prompt. Otherwise mLeaving is set before
                // dismissing, so no new dialog can open during the return.
                if (mChanged) {
                    showCancelSaveDiscardDialog();
                } else {
                    mLeaving = true;
                    dismissDialog();
                    returnToCallingActivity();
                }
            }
        });
    }

    private void buildButtons(View view) {
        ImageButton saveButton = (ImageButton) view.findViewById(R.id.dataSetEditSaveButton);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndReturn();
            }
        });
        final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.dataSetEditDeleteButton);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteSetDialog();
            }
        });
    }

    private void showDeleteSetDialog() {
        if (mLeaving) {
            Log.d(TAG, "Leaving, so no dialog.");
            return;
        }
        String title = getString(R.string.confirmation);
        // Uses mOriginalName rather than the copy's name, which may already hold an unsaved or
        // colliding rename.
        String message = String.format(getString(R.string.data_set_delete_message_format), mOriginalName);
        mDialog = new DiscoverGrokDialog.Builder()
                .withContext(getActivity())
                .withColor(DiscoverGrokDialog.Color.Blue)
                .withEditTextEnabled(false)
                .withTitle(title)
                .withMessage(message)
                .withLeftButtonStringId(R.string.cancel)
                .withLeftButtonListener(DISMISS_DIALOG_LISTENER)
                .withRightButtonStringId(R.string.delete)
                .withRightButtonListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing first clears mDialog before the fragment returns.
                        dismissDialog();
                        deleteSetAndReturn();  // Actually does the work.
                    }
                })
                .build();
    }

    public void dismissDialog() {
        // Clearing the field before calling dismiss means a repeated or re-entrant call finds null
        // and does nothing.
        DiscoverGrokDialog temp = mDialog;
        mDialog = null;
        if (temp != null) {
            temp.dismiss();
        }
    }

    /**
     * Deletes by the copy's id and persists at once; any pending rename or item removal on the
     * copy is dropped.
     */
    protected void deleteSetAndReturn() {
        TagDb tagDb = DiscoverGrokSingleton.getTagDb();
        tagDb.deleteObjectSet(mObjectSet.get_id());
        Tags.saveCurrentDb();
        returnToCallingActivity();
    }

    protected void saveAndReturn() {
        // With no edits there is nothing to write, and the method just returns.
        if (mChanged) { // Editor contents might have changed.
            EditText nameEditor = (EditText) mRootView.findViewById(R.id.dataSetEditNameEditor);
            String name = nameEditor.getText().toString();
            if (Strings.isNullOrEmpty(name)) {
                showEmptyNameMessage();
                return;
            }
            // For example, "  my   set " becomes "my set". Only this trimmed form is checked; the
            // untrimmed text is what gets stored.
            String trimmed = CharMatcher.WHITESPACE.trimAndCollapseFrom(name, ' ');
            // Rejects names with no visible character. All-whitespace input trims to an empty
            // string and fails here.
            if (!CharMatcher.INVISIBLE.negate().matchesAnyOf(trimmed)) {
                showEmptyNameMessage();
                return;
            }
            mObjectSet.setName(name);  // Copy to object.
            TagDb tagDb = DiscoverGrokSingleton.getTagDb();
            // The collision check runs after the name is copied in, so on collision the copy keeps
            // the new name, which is the name the message then shows.
            if (tagDb.nameCollision(mObjectSet)) {
                showExistingNameMessage();
                return;
            }
            // The database is updated from the copy and then persisted before leaving.
            tagDb.updateObjectSet(mObjectSet);
            Tags.saveCurrentDb();
        }
        returnToCallingActivity();
    }

    /**
     * Resolves the copy's member ids to TaggedObjects through the tag database, in the set's
     * order, and renders one row per member.
     */
    private class TagListAdapter extends BaseAdapter {
        private List<TaggedObject> mTags;

        public TagListAdapter() {
            refreshTagList();
        }

        public List<TaggedObject> getItems() {
            // Returns a snapshot copy, so the click handler indexes a list that refreshTagList
            // cannot replace during the click.
            return ImmutableList.copyOf(mTags);
        }

        private void refreshTagList() {
            TagDb tagDb = DiscoverGrokSingleton.getTagDb();
            List<Integer> ids = mObjectSet.getObjects();
            // If either the database or the id list is missing, the list is empty and getCount
            // returns 0.
            if (tagDb != null && ids != null) {
                mTags = new ArrayList<TaggedObject>();
                for (Integer id : ids) {
                    mTags.add(tagDb.getTagFromId(id));
                }
            } else {
                mTags = Collections.emptyList();
            }
        }

        @Override
        public int getCount() {
            return mTags.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing; getItemId maps that null to
            // 0.
            if (position >= mTags.size()) {
                return null;
            }
            return mTags.get(position);
        }

        @Override
        public long getItemId(int position) {
            TaggedObject tag = (TaggedObject) getItem(position);
            if (tag == null) {
                return 0;
            }
            // hasStableIds returns true because each id comes from the tag's EPC hash, not from
            // its position.
            return tag.getEpc().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Rebuilds the list if it has not been loaded yet.
            if (mTags == null) {
                refreshTagList();
            }
            // Recycled rows are reused as they are; only new rows are inflated and enabled.
            if (convertView != null) {
                view = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tag_list_item, parent, false);
                view.setEnabled(true);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.tagDbListItemImage);
            imageView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) view.findViewById(R.id.tagDbListItemText);
            // Text and thumbnail are filled only for positions in range. A recycled row past the
            // end would keep its old content.
            if (position < mTags.size()) {
                TaggedObject object = (TaggedObject) getItem(position);
                textView.setText(object.getViewableTitle());
                imageView.setImageBitmap(Tags.getThumbnail(object));
            }
            // Even positions get the main color and odd positions the alternate one, so row 0 is
            // main and row 1 is alternate.
            view.setBackgroundColor((position % 2) == 0 ? ROW_COLOR_MAIN : ROW_COLOR_ALTERNATE);

            return view;
        }
    }

    /**
     * Offers to remove one tag from the set; confirming changes only the copy until it is saved.
     */
    private void showDeleteItemDialog(final TaggedObject tagToDelete) {
        if (mLeaving) {
            Log.d(TAG, "Leaving, so no dialog.");
            return;
        }
        mDialog = new DiscoverGrokDialog.Builder()
                .withContext(getActivity())
                .withColor(DiscoverGrokDialog.Color.Blue)
                .withEditTextEnabled(false)
                .withTitle(getString(R.string.confirmation))
                .withMessage(String.format(getString(R.string.data_set_item_delete_format), tagToDelete.getViewableTitle()))
                .withLeftButtonStringId(R.string.cancel)
                .withLeftButtonListener(DISMISS_DIALOG_LISTENER)
                .withRightButtonStringId(R.string.delete)
                .withRightButtonListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeTagFromSet(tagToDelete);
                        // Marking the set changed makes the back button ask whether to save or
                        // discard this removal.
                        mChanged = true;
                        dismissDialog();
                    }
                })
                .build();
    }

    /**
     * Removes by id from the copy, then rebuilds the adapter's list and notifies the ListView so
     * the row disappears.
     */
    protected void removeTagFromSet(TaggedObject tagToDelete) {
        mObjectSet.removeObject(tagToDelete.get_id());
        mTagListAdapter.refreshTagList();
        mTagListAdapter.notifyDataSetChanged();
    }

    /**
     * Shown instead of the delete dialog when the tapped tag is the set's only member.
     */
    protected void showLastItemDialog(TaggedObject tag) {
        showOkDialog(
                getString(R.string.warning), 
                String.format(getString(R.string.data_set_last_item_warning_format), tag.getViewableTitle()));
    }

    private void showEmptyNameMessage() {
        showOkDialog(getString(R.string.warning), getString(R.string.data_set_empty_name_error));
    }

    private void showExistingNameMessage() {
        showOkDialog(
                getString(R.string.warning),
                String.format(getString(R.string.data_set_collision_format), mObjectSet.getName()));
    }

    /**
     * Builds a dialog with a single OK button on the left that just closes it.
     */
    private void showOkDialog(CharSequence title, CharSequence message) {
        if (mLeaving) {
            Log.d(TAG, "Leaving, so no dialog.");
            return;
        }
        mDialog = new DiscoverGrokDialog.Builder()
                .withContext(getActivity())
                .withColor(DiscoverGrokDialog.Color.Blue)
                .withEditTextEnabled(false)
                .withTitle(title)
                .withMessage(message)
                .withLeftButtonStringId(R.string.ok)
                .withLeftButtonListener(DISMISS_DIALOG_LISTENER)
                .build();
    }

    /**
     * Uses a plain Dialog, not mDialog, so dismissDialog does not affect it. Taps outside it do
     * not close it.
     */
    private void showCancelSaveDiscardDialog() {
        if (mLeaving) {
            Log.d(TAG, "Leaving, so no dialog.");
            return;
        }
        FragmentActivity activity = getActivity();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.data_item_dialog_fragment);
        dialog.setCanceledOnTouchOutside(false);

        // Cancel closes the prompt and keeps the user on this screen with the edits intact.
        ImageButton cancel = (ImageButton) dialog.findViewById(R.id.dataItemDialogCancelButton);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ImageButton save = (ImageButton) dialog.findViewById(R.id.dataItemDialogSaveButton);
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // saveAndReturn may stop on a validation error and show its own dialog instead of
                // leaving.
                saveAndReturn();
            }
        });
        ImageButton discard = (ImageButton) dialog.findViewById(R.id.dataItemDialogDiscardButton);
        discard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Returns without writing, which drops every edit made to the copy.
                returnToCallingActivity();
            }
        });
        dialog.show();
    }

    /**
     * Shared by every Builder dialog as its dismiss-only button, and closes whichever dialog
     * mDialog currently holds.
     */
    private final OnClickListener DISMISS_DIALOG_LISTENER = new OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissDialog();
        }
    };
}
