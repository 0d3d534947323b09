/*
 * Shows one list that switches between tagged objects and object sets from the tag database, each
 * sorted case-insensitively by title or name, with a search box that narrows the rows by a
 * case-insensitive match at a word boundary. Both adapters are built in onCreateView and reloaded
 * from the database in onResume. The Items and Sets buttons set mItemsViewCurrent, and
 * setItemsOrSetsUi then swaps the ListView's adapter and click listener to match. Tapping a row
 * opens a detail activity and passes the object's EPC or the set's name as an extra. The chosen
 * tab and the scroll position survive recreation through the saved instance state.
 */
package com.nordalio.discovergrok.ui.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.Tags;
import com.nordalio.discovergrok.db.data.ObjectSet;
import com.nordalio.discovergrok.db.data.TagDb;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.ui.data.item.DataItemActivity;
import com.nordalio.discovergrok.ui.data.set.DataSetActivity;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataFragment extends DiscoverGrokFragment {

    /**
     * Intent extra keys that carry the tapped object's EPC or the tapped set's name to the detail
     * activity.
     */
    public static final String EPC_KEY =
            "com.nordalio.discovergrok.ui.data.DataFragment.epcValue";
    public static final String SET_NAME_KEY =
            "com.nordalio.discovergrok.ui.data.DataFragment.setName";

    private static final String TAG = "DataFragment";
    /**
     * Bundle key for mItemsViewCurrent, so a recreated fragment reopens on the same tab.
     */
    private static final String LIST_VIEW_OPTION_SAVE_KEY =
            "com.nordalio.discovergrok.ui.data.DataFragment.itemsViewCurrent";

    /**
     * Colors are ARGB hex, so END_COLOR has alpha 00 and is fully transparent, and the 0x77 row
     * colors are semi-transparent.
     */
    public static final int START_COLOR = Color.parseColor("#ff7a8cb3");
    public static final int END_COLOR = Color.parseColor("#00ffffff");
    public static final int UNSELECTED_TEXT_COLOR = Color.parseColor("#9647566e");
    public static final int SELECTED_TEXT_COLOR = Color.parseColor("#ffffffff");
    private static final int ROW_COLOR_MAIN = Color.parseColor("#77ffffff");
    private static final int ROW_COLOR_ALTERNATE = Color.parseColor("#77ddddff");

    private View mRootView;

    private ListView mDataListView;

    private SetListAdapter mSetListAdapter;
    private TagListAdapter mTagListAdapter;

    private AdapterView.OnItemClickListener mTagListClickListener;
    private AdapterView.OnItemClickListener mSetListClickListener;

    /**
     * True while the items list is shown and false while the sets list is shown; starts as items
     * and is saved across recreation.
     */
    private boolean mItemsViewCurrent = true;

    /**
     * Bundle keys for the first visible row's index and its pixel offset from the top of the list.
     */
    private static final String LIST_STATE_INDEX = "listStateIndex";
    private static final String LIST_STATE_TOP = "listStateTop";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.data_fragment, container, false);
        super.setDynamicBackground(mRootView);
        super.configureBackButton(mRootView, R.id.dataBackButton);


        int curListIndex = 0;
        int curListTop = 0;
        if (savedInstanceState != null) {
            curListIndex = savedInstanceState.getInt(LIST_STATE_INDEX);
            curListTop = savedInstanceState.getInt(LIST_STATE_TOP);
            // Falls back to the items tab if the bundle lacks the key.
            mItemsViewCurrent = savedInstanceState.getBoolean(LIST_VIEW_OPTION_SAVE_KEY, true);
            Log.i(TAG, "OnCreateView, mItemsViewCurrent set to " + mItemsViewCurrent);
        } else {
            Log.i(TAG, "OnCreateView, no savedInstanceState/item view key.");
            curListIndex = 0;
            curListTop = 0;
            mItemsViewCurrent = true;
        }

        mDataListView = mRootView.findViewById(R.id.dataItemList);

        mTagListAdapter = new TagListAdapter();
        mSetListAdapter =  new SetListAdapter();

        // Looks the item up in the adapter at click time, so after filtering a position maps to
        // the filtered row, not the row at that position in the full list.
        mTagListClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Activity act = getActivity();
                Intent intent = new Intent(act, DataItemActivity.class);
                intent.putExtra(EPC_KEY,
                        ((TaggedObject) mTagListAdapter.getItem(position)).getEpc());
                startActivity(intent);
                act.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
            }
        };

        mSetListClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Activity act = getActivity();
                Intent intent = new Intent(act, DataSetActivity.class);
                intent.putExtra(SET_NAME_KEY,
                        ((ObjectSet) mSetListAdapter.getItem(position)).getName());
                startActivity(intent);
                act.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
            }
        };

        // Items is attached first, but buildButtons below chooses the adapter again from
        // mItemsViewCurrent, which may have been restored as false.
        mDataListView.setAdapter(mTagListAdapter);
        mDataListView.setOnItemClickListener(mTagListClickListener);
        mDataListView.setClickable(true);

        // Both watchers go on the same search box, so each text change filters both lists, not
        // only the one shown.
        buildTextFilter(mRootView, mTagListAdapter);
        buildTextFilter(mRootView, mSetListAdapter);
        buildButtons(mRootView);

        // Runs after buildButtons has attached the restored tab's adapter, so the saved index
        // applies to that list.
        if (null != savedInstanceState) {
            // Set the scroll position:
            mDataListView.setSelectionFromTop(curListIndex, curListTop);
        }

        return mRootView;
    }

    @Override
    public View getRootView() { return mRootView; }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both full sorted lists from the database each time the fragment resumes, which
        // replaces any filtered rows.
        mTagListAdapter.initialize();
        mTagListAdapter.notifyDataSetChanged();
        mSetListAdapter.initialize();
        mSetListAdapter.notifyDataSetChanged();
    }

    @Override
    public int getBlobStartColor() { return START_COLOR; }

    @Override
    public int getBlobEndColor() { return END_COLOR; }

    @Override
    public Point getUpperLeftBlobLocation(int screenWidth, int screenHeight) {
        // Fixed point near the top left, whatever the screen size.
        return new Point(0, 100);
    }
    @Override
    public Point getLowerRightBlobLocation(int screenWidth, int screenHeight) {
        // Scales with the screen; for example, 1080x1920 gives (810, 1651), since 1920 * 0.86 =
        // 1651.2 and the cast truncates it.
        return new Point((int) (screenWidth * 0.75F), (int) (screenHeight * 0.86F));
    }

    // Code to save (and restore) scroll position.
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putBoolean(LIST_VIEW_OPTION_SAVE_KEY, mItemsViewCurrent);
        // Save list state
        View v = mDataListView.getChildAt(0);
        // The offset comes from the first child view and is 0 when the list has no child views,
        // for example when it is empty.
        savedState.putInt(LIST_STATE_INDEX, mDataListView.getFirstVisiblePosition());
        savedState.putInt(LIST_STATE_TOP, (v == null) ? 0 : v.getTop());
    }

    /**
     * Wires the Items and Sets tab buttons so each sets mItemsViewCurrent to match its tab and
     * then redraws the tab state and list.
     */
    private void buildButtons(View view) {
        ImageButton btn = view.findViewById(R.id.dataItemsButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mItemsViewCurrent = true;  // IF clicked, true.
                setItemsOrSetsUi();
            }
        });

        btn = view.findViewById(R.id.dataSetsButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mItemsViewCurrent = false; // IF clicked, false.
                setItemsOrSetsUi();
            }
        });

        // Runs after the click listeners are attached, which make their buttons clickable, so the
        // saved mItemsViewCurrent picks the adapter and leaves the active tab not clickable.
        setItemsOrSetsUi();
    }

    /**
     * Clears the search box and hides the keyboard before switching, so the newly shown list does
     * not open under a query typed for the other one.
     */
    protected void setItemsOrSetsUi() {

        // Clear any search filter.
        clearFilterText(mRootView);

        // The two calls take opposite flags, so exactly one tab shows as selected and only the
        // other stays clickable.
        setSetButtonSelected(!mItemsViewCurrent);
        setItemsButtonSelected(mItemsViewCurrent);

        if (mItemsViewCurrent) {
            setCurrentListToItems(mRootView);
        } else {
            setCurrentListToSets(mRootView);
        }

    }

    protected void clearFilterText(View view) {
        EditText filterText = view.findViewById(R.id.data_search_text);
        filterText.setText("");
        dismissKeyboard();
    }

    protected void setCurrentListToSets(View view) {
        // invalidate asks the list to redraw with the newly attached adapter and listener.
        mDataListView.setAdapter(mSetListAdapter);
        mDataListView.setOnItemClickListener(mSetListClickListener);
        mDataListView.invalidate();
    }

    protected void setCurrentListToItems(View view) {
        mDataListView.setAdapter(mTagListAdapter);
        mDataListView.setOnItemClickListener(mTagListClickListener);
        mDataListView.invalidate();
    }

    /**
     * Looks up the tab's button, arrow and label views in the root view and styles them through
     * setSelectionUi.
     */
    protected void setItemsButtonSelected(boolean selected) {
        setSelectionUi(
                (ImageButton) mRootView.findViewById(R.id.dataItemsButton),
                (ImageView) mRootView.findViewById(R.id.dataItemsButtonArrow),
                (TextView) mRootView.findViewById(R.id.dataItemsButtonText),
                selected);
    }

    protected void setSetButtonSelected(boolean selected) {
        setSelectionUi(
                (ImageButton) mRootView.findViewById(R.id.dataSetsButton),
                (ImageView) mRootView.findViewById(R.id.dataSetsButtonArrow),
                (TextView) mRootView.findViewById(R.id.dataSetsButtonText),
                selected);
    }

    /**
     * A selected tab is not clickable and shows white text with its arrow visible; an unselected
     * tab is clickable with dim text, and its arrow is INVISIBLE, so it still takes its layout
     * space.
     */
    private void setSelectionUi(ImageButton button, ImageView arrow, TextView text, boolean selected) {
        button.setClickable(!selected);
        button.setSelected(selected);
        text.setTextColor(selected ? SELECTED_TEXT_COLOR : UNSELECTED_TEXT_COLOR);
        arrow.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adds a watcher to the shared search box that sends every text change to this adapter's
     * filter.
     */
    private void buildTextFilter(View view, final FilterableListAdapter l) {
        EditText searchTextFilter = view.findViewById(R.id.data_search_text);
        searchTextFilter.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Android's Filter runs performFiltering on a worker thread and then
                // publishResults on the UI thread.
                l.getFilter().filter(s);
            }
        });
    }

    /**
     * Common base type that lets buildTextFilter take either adapter.
     */
    private abstract class FilterableListAdapter extends BaseAdapter implements Filterable {
    }

    private class TagListAdapter extends FilterableListAdapter {

        /**
         * The rows shown: the full database list after initialize, or the latest filter result
         * after publishResults.
         */
        private List<TaggedObject> mTags;

        public TagListAdapter() {
            initialize();
        }

        /**
         * Orders by viewable title ignoring case, so "apple" sorts before "Banana".
         */
        private final Comparator<TaggedObject> TAG_SORTER = new Comparator<TaggedObject>() {
            public int compare(TaggedObject o1, TaggedObject o2) {
                return o1.getViewableTitle().compareToIgnoreCase(o2.getViewableTitle());
            }
        };

        private void initialize() {

            TagDb tagDb = DiscoverGrokSingleton.getTagDb();
            // With no tag database, the list is empty rather than null, so getCount and getView
            // still work.
            mTags = (tagDb == null)
                    ? Collections.<TaggedObject>emptyList()
                    : tagDb.getTaggedObjects();

            Collections.sort(mTags, TAG_SORTER);


        }

        @Override
        public int getCount() {
            return mTags.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null past the end, so getItemId and the click listener do not read beyond
            // the list.
            if (position >= mTags.size()) return null;
            return mTags.get(position);
        }

        @Override
        public long getItemId(int position) {
            TaggedObject tag = (TaggedObject) getItem(position);
            // The row ID is the EPC string's hashCode, and 0 for a position past the end.
            return ((tag == null) ? 0 : tag.getEpc().hashCode());
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Inflates a row only when the list has no recycled view to reuse.
            if (v == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.tag_list_item, parent, false);
                v.setEnabled(true);
            }

            ImageView img = v.findViewById(R.id.tagDbListItemImage);
            // Set visible explicitly, because the sets list uses the same row layout with the
            // image set to GONE.
            img.setVisibility(View.VISIBLE);
            TextView tv = v.findViewById(R.id.tagDbListItemText);
            // Fills the text and thumbnail only for positions inside the current rows.
            if (position < mTags.size()) {
                TaggedObject tag = (TaggedObject) this.getItem(position);
                tv.setText(tag.getViewableTitle());
                Bitmap imgBmp = Tags.getThumbnail(tag);
                img.setImageBitmap(imgBmp);
            }

            // Even positions get the main color and odd positions the alternate one, so rows 0, 2
            // and 4 match and rows 1 and 3 differ.
            v.setBackgroundColor(
                    (0 == (position % 2)) ? ROW_COLOR_MAIN : ROW_COLOR_ALTERNATE);

            return v;
        }

        /**
         * Created lazily on the first getFilter call and reused afterwards.
         */
        private Filter mFilter;

        public Filter getFilter() {
            // One Filter for the adapter, so each keystroke's filtering runs in turn on its worker
            // and the last text typed gives the last result shown.
            if (mFilter != null) return mFilter;
            return mFilter = new Filter() {

                // Replaces the rows with the filter result, using an empty list if the result
                // holds none, then sorts by title and refreshes the list.
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mTags = (List<TaggedObject>) results.values;
                    if (mTags == null) {
                        mTags = Collections.emptyList();
                    }
                    Collections.sort(mTags, TAG_SORTER);
                    TagListAdapter.this.notifyDataSetChanged();
                }

                @SuppressLint("DefaultLocale")
                protected FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<TaggedObject> filtered = new ArrayList<TaggedObject>();

                    // Pattern.quote makes the typed characters literal, and the \b makes a match
                    // start at a word boundary. For example, "cup" matches "Red Cup" and
                    // "Cupboard" but not "teacup". An empty query leaves just the boundary, which
                    // keeps every title that has at least one word character.
                    String regexString = "\\b" + Pattern.quote(constraint.toString());
                    Pattern pattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
                    // One matcher is reset onto each title instead of creating a new one per
                    // object.
                    final Matcher m = pattern.matcher("");

                    // Filters the full database list each time, not the current rows, so deleting
                    // characters brings rows back.
                    for (TaggedObject to: DiscoverGrokSingleton.getTagDb().getTaggedObjects()) {
                        m.reset(to.getViewableTitle());
                        if (m.find()) {
                            filtered.add(to);
                        }
                    }

                    // The count and values both come from the same filtered list.
                    FilterResults results = new FilterResults();
                    results.count = filtered.size();
                    results.values = filtered;

                    return results;
                }
            };

        }
    }

    private class SetListAdapter extends FilterableListAdapter {

        /**
         * The sets shown: every set in the database after initialize, or the latest filter result
         * after publishResults.
         */
        private List<ObjectSet> mSets;

        public SetListAdapter() {
            initialize();
        }

        /**
         * Orders sets by name ignoring case.
         */
        private final Comparator<ObjectSet> SET_SORTER = new Comparator<ObjectSet>() {
            public int compare(ObjectSet o1, ObjectSet o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };

        public void initialize() {
            TagDb tagDb = DiscoverGrokSingleton.getTagDb();
            // With no tag database, the list is empty rather than null.
            mSets = (tagDb == null)
                    ? Collections.<ObjectSet>emptyList()
                    : tagDb.getObjectSets();

            Collections.sort(mSets, SET_SORTER);
        }

        @Override
        public int getCount() {
            return mSets.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null past the end; the item ID then falls back to 0.
            if (position >= mSets.size()) return null;
            return mSets.get(position);
        }

        @Override
        public long getItemId(int position) {
            ObjectSet set = (ObjectSet) getItem(position);
            // The row ID is the set name's hashCode.
            return ((set == null) ? 0 : set.getName().hashCode());
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.tag_list_item, parent, false);
                v.setEnabled(true);
            }

            ImageView img = v.findViewById(R.id.tagDbListItemImage);
            // GONE removes the image's space entirely, so set names start at the row's edge.
            img.setVisibility(View.GONE);

            TextView tv = v.findViewById(R.id.tagDbListItemText);
            if (position < mSets.size()) {
                ObjectSet set = (ObjectSet) this.getItem(position);
                // Only the name is shown, since set rows have no thumbnail.
                tv.setText(set.getName());
            }

            // Rows alternate colors by position parity, as in the tagged-object list.
            v.setBackgroundColor(
                    (0 == (position % 2)) ? ROW_COLOR_MAIN : ROW_COLOR_ALTERNATE);

            return v;

        }

        private Filter mFilter;

        public Filter getFilter() {
            // One Filter for the adapter, so each keystroke's filtering runs in turn on its worker
            // and the last text typed gives the last result shown.
            if (mFilter != null) return mFilter;
            // The same scheme as the tagged-object filter: matching runs on the worker thread, and
            // the result is sorted when published.
            return mFilter = new Filter() {

                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mSets = (List<ObjectSet>) results.values;
                    if (null == mSets) {
                        mSets = Collections.emptyList();
                    }
                    Collections.sort(mSets, SET_SORTER);
                    SetListAdapter.this.notifyDataSetChanged();
                }

                @SuppressLint("DefaultLocale")
                protected FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<ObjectSet> filtered = new ArrayList<ObjectSet>();

                    // The same literal, case-insensitive word-boundary match, applied to set
                    // names; for example, "box" keeps "Box Set" but not "Toolbox".
                    String regexString = "\\b" + Pattern.quote(constraint.toString());
                    Pattern pattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
                    final Matcher m = pattern.matcher("");

                    // Always matches against the database's full set list, not the rows currently
                    // shown.
                    for (ObjectSet set : DiscoverGrokSingleton.getTagDb().getObjectSets()) {
                        m.reset(set.getName());
                        if (m.find()) {
                            filtered.add(set);
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.count = filtered.size();
                    results.values = filtered;

                    return results;
                }
            };
        }
    }
}
