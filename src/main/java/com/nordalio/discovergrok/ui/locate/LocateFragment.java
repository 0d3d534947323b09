/*
 * Shows a searchable list that switches between tagged objects and object sets from the shared
 * TagDb, and opens a detail activity for the tapped row. One ListView is shared: the two tab
 * buttons set mItemsViewCurrent, and setItemsOrSetsUi swaps in the matching adapter and click
 * listener and empties the search box. Each adapter keeps its own list and its own Filter. Every
 * change to the search text runs both filters, which rebuild their lists from the database on a
 * worker thread and publish them sorted case-insensitively. The chosen tab and the list's scroll
 * position are saved in the instance state and restored when the view is rebuilt.
 */
package com.nordalio.discovergrok.ui.locate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.nordalio.discovergrok.ui.locate.item.LocateItemActivity;
import com.nordalio.discovergrok.ui.locate.set.LocateSetActivity;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocateFragment extends DiscoverGrokFragment {

    public static final int START_COLOR = Color.parseColor("#FFEEAD6F");
    public static final int END_COLOR = Color.parseColor("#00FFFFFF");
	public static final int UNSELECTED_TEXT_COLOR = Color.parseColor("#96773F13");
 	public static final int SELECTED_TEXT_COLOR = Color.parseColor("#ffffffff");

    /**
     * Intent extra key under which the tapped set's name goes to LocateSetActivity; EPC_KEY does
     * the same for LocateItemActivity with the tag's EPC.
     */
    public static final String SET_NAME_KEY = "com.nordalio.discovergrok.ui.locate.LocateFragment.setName";
    public static final String EPC_KEY = "com.nordalio.discovergrok.ui.locate.LocateFragment.epcValue";

	private static final String TAG = "LocateFragment";
	private static final String LIST_VIEW_OPTION_SAVE_KEY = "com.nordalio.discovergrok.ui.locate.LocateFragment.itemsViewCurrent";
    /**
     * Bundle keys for the list's first visible position and that row's pixel offset from the top,
     * written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String LIST_STATE_INDEX = "listStateIndex";
    private static final String LIST_STATE_TOP = "listStateTop";

    /**
     * Row backgrounds alternate by position parity: even rows get ROW_COLOR_MAIN and odd rows get
     * ROW_COLOR_ALTERNATE.
     */
    private static final int ROW_COLOR_MAIN = Color.parseColor ("#0dffffff");
    private static final int ROW_COLOR_ALTERNATE = Color.parseColor ("#0dEE7E18");

    /**
     * True while the tagged-object list is shown and false for sets; saved across recreation and
     * applied by setItemsOrSetsUi.
     */
    private boolean mItemsViewCurrent = true;
    private AdapterView.OnItemClickListener mSetListClickListener;
    private AdapterView.OnItemClickListener mTagListClickListener;
    private TagListAdapter mTagListAdapter;
    private SetListAdapter mSetListAdapter;
    private ListView mDataListView;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.locate_fragment, container, false);

        super.setDynamicBackground(mRootView);
        super.configureBackButton(mRootView, R.id.locateBackButton);

        // Boxed so that null can mean there is no saved state, because Bundle.getInt would
        // otherwise give 0 and scroll to the top.
        Integer listIndex = null;
        Integer listTop = null;
        if (savedInstanceState != null ) {
            listIndex = savedInstanceState.getInt(LIST_STATE_INDEX);
            listTop = savedInstanceState.getInt(LIST_STATE_TOP);
            mItemsViewCurrent = savedInstanceState.getBoolean(LIST_VIEW_OPTION_SAVE_KEY, true);
            Log.i(TAG, "OnCreateView, mItemsViewCurrent set to " + mItemsViewCurrent);
        } else {
            Log.i(TAG, "OnCreateView, no savedInstanceState/item view key.");
            mItemsViewCurrent = true;
        }

        mDataListView = (ListView) mRootView.findViewById(R.id.locateItemList);
        mTagListAdapter = new TagListAdapter();
        mSetListAdapter = new SetListAdapter();

        // Both listeners are kept in fields so the setCurrentList methods can swap each one
        // together with its adapter, and a tapped position is looked up in the list actually
        // shown.
        mTagListClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current filtered and sorted list, so the EPC
                // passed on is the one for the tapped row.
                TaggedObject item = (TaggedObject)mTagListAdapter.getItem(position);
                Activity act = getActivity();
                Intent i = new Intent(act, LocateItemActivity.class);
                i.putExtra(EPC_KEY, item.getEpc());
                startActivity(i);
                act.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
            }
        };
        mSetListClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ObjectSet item = (ObjectSet)mSetListAdapter.getItem(position);
                Activity act = getActivity();
                Intent i = new Intent(act, LocateSetActivity.class);
                i.putExtra(SET_NAME_KEY, item.getName());
                startActivity(i);
                act.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
            }
        };

        // Starts on the tag adapter; buildButtons below switches to the set adapter if the
        // restored state chose sets.
        mDataListView.setAdapter(mTagListAdapter);
        mDataListView.setOnItemClickListener(mTagListClickListener);
        mDataListView.setClickable(true);

        //buildTextFilter displays the entire list for all lists, until filtered by typing
        buildTextFilter(mRootView, mTagListAdapter);
        // Both adapters watch the same search box, so every text change filters both lists,
        // including the clearing done on each tab switch.
        buildTextFilter(mRootView, mSetListAdapter);

        // The watchers are attached before this call, so when its setItemsOrSetsUi call empties
        // the search box, both adapters see it.
        this.buildButtons(mRootView);


        // Runs after buildButtons, so the saved scroll position applies to whichever adapter the
        // restored tab selected.
        if (listIndex != null) {
            mDataListView.setSelectionFromTop(listIndex, listTop);
        }

        return mRootView;
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public int getBlobStartColor() {
        return LocateFragment.START_COLOR;
    }

    @Override
    public int getBlobEndColor() {
        return LocateFragment.END_COLOR;
    }

    @Override
    public Point getUpperLeftBlobLocation(int width, int height) {
        // The upper-left blob sits at a fixed offset, whatever the view size.
        return new Point(0, 100);
    }

    @Override
    public Point getLowerRightBlobLocation(int width, int height) {
        // Scaled to the view: a width of 1080 and a height of 1920 give (810, 1651), since the int
        // cast drops the fraction.
        return new Point((int)(0.75F*width),(int)(0.86F*height));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(LIST_VIEW_OPTION_SAVE_KEY, mItemsViewCurrent);

        // The first child is the first visible row, and its top is negative when it is partly
        // scrolled off; 0 is stored when the list has no children.
        View v = mDataListView.getChildAt(0);
        savedInstanceState.putInt(LIST_STATE_INDEX, mDataListView.getFirstVisiblePosition());
        savedInstanceState.putInt(LIST_STATE_TOP, (v == null) ? 0 : v.getTop());
    }

    private void buildButtons(View root) {

        //Set the listeners for item/set buttons
        ImageButton itemButton = (ImageButton) root.findViewById(R.id.locateItemsButton);
        itemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab sets the flag and then reapplies the whole tab UI, which also clears
                // the search text.
                mItemsViewCurrent = true;
                setItemsOrSetsUi();
            }
        });
        ImageButton setButton = (ImageButton) root.findViewById(R.id.locateSetsButton);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mItemsViewCurrent = false;
                setItemsOrSetsUi();
            }
        });

        // After the listeners, which make their buttons clickable, so the active tab is not.
        this.setItemsOrSetsUi();
    }

    /**
     * Applies mItemsViewCurrent: it empties the search box, marks exactly one tab as selected, and
     * points the shared ListView at the matching adapter and listener.
     */
    protected void setItemsOrSetsUi() {
        //Clear filter text when switching lists
        this.clearFilterText(mRootView);

        this.setSetButtonSelected(!mItemsViewCurrent);
        this.setItemsButtonSelected(mItemsViewCurrent);

        if (mItemsViewCurrent) this.setCurrentListToItems(mRootView);
        else this.setCurrentListToSets(mRootView);

    }

    /**
     * Setting the text fires both TextWatchers from buildTextFilter, so both lists are refiltered
     * with an empty constraint.
     */
    protected void clearFilterText(View root) {
        EditText searchText = (EditText)root.findViewById(R.id.locate_search_text);
        searchText.setText("");
        this.dismissKeyboard();
    }

    protected void setCurrentListToSets(View root) {
        // The adapter and the click listener change together; pairing one adapter with the other's
        // listener would look up the tapped position in the list that is not shown.
        mDataListView.setAdapter(mSetListAdapter);
        mDataListView.setOnItemClickListener(mSetListClickListener);
        //Manually initiate invalidation
        mDataListView.invalidate();
    }

    protected void setCurrentListToItems(View root) {
        mDataListView.setAdapter(mTagListAdapter);
        mDataListView.setOnItemClickListener(mTagListClickListener);
        //Manually initiate invalidation
        mDataListView.invalidate();
    }

    protected void setItemsButtonSelected(boolean selected) {
        this.setSelectionUi((ImageButton)mRootView.findViewById(R.id.locateItemsButton),
                            (ImageView)mRootView.findViewById(R.id.locateItemsButtonArrow),
                            (TextView)mRootView.findViewById(R.id.locateItemsButtonText),
                            selected);
    }

    protected void setSetButtonSelected(boolean selected) {
        this.setSelectionUi((ImageButton)mRootView.findViewById(R.id.locateSetsButton),
                            (ImageView)mRootView.findViewById(R.id.locateSetsButtonArrow),
                            (TextView)mRootView.findViewById(R.id.locateSetsButtonText),
                    selected);
    }

    /**
     * The selected tab is made unclickable, so tapping the active tab does nothing. Its arrow is
     * shown and its text uses SELECTED_TEXT_COLOR, and the other tab gets the opposite.
     */
    private void setSelectionUi(ImageButton button, ImageView arrow, TextView text, boolean selected) {
        button.setClickable(!selected);
        button.setSelected(selected);
        text.setTextColor(!selected ? UNSELECTED_TEXT_COLOR : SELECTED_TEXT_COLOR);
        arrow.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /*
	 * Adds a text-changed listener to the search box on the view
	 */
    private void buildTextFilter(View root, final FilterableListAdapter adapter) {
        EditText searchText = (EditText)root.findViewById(R.id.locate_search_text);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Whenever the string in the text edit box is changed, the list adapters filter is called, to change content
                adapter.getFilter().filter(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Gives buildTextFilter one type that accepts either adapter and lets it call getFilter on it.
     */
    private abstract class FilterableListAdapter extends BaseAdapter implements Filterable {
        // Common superclass for the filterable list adapters.
    }

    private class TagListAdapter extends FilterableListAdapter {
        /**
         * publishResults replaces the whole list on every filter pass; before the first pass it
         * holds the database's list in the database's order.
         */
        private List<TaggedObject> mTags;

        public TagListAdapter() {
            TagDb db = DiscoverGrokSingleton.getTagDb();
            // With no TagDb the list starts empty rather than null, so getCount and getView need
            // no null checks.
            mTags = (db == null) ? Collections.<TaggedObject>emptyList() : db.getTaggedObjects();
        }

        @Override
        public int getCount() {
            return mTags.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end gives null, and getItemId turns that into id 0.
            if( position >= mTags.size())
                return null;

            return mTags.get(position);
        }

        @Override
        public long getItemId(int position) {
            TaggedObject obj = (TaggedObject)this.getItem( position );
            // The id comes from the EPC's hash, so it follows the object through filtering and
            // sorting as hasStableIds promises; two EPCs with equal hashes would share an id.
            return (obj == null) ? 0 : obj.getEpc().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View theView, ViewGroup parent) {
            // A recycled row is reused as it is; only a new row is inflated.
            if(theView == null)
            {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                theView = inflater.inflate(R.layout.tag_list_item, parent, false);
                theView.setEnabled(true);
            }
            ImageView image = (ImageView)theView.findViewById(R.id.tagDbListItemImage);
            // Visibility is set on every bind, because SetListAdapter hides this same image in the
            // same row layout.
            image.setVisibility(View.VISIBLE);
            TextView title = (TextView)theView.findViewById(R.id.tagDbListItemText);
            // For a position beyond the list, the row keeps whatever text and image it last
            // showed.
            if (position < mTags.size() ) {
                TaggedObject obj = (TaggedObject) this.getItem(position);
                title.setText(obj.getViewableTitle());
                image.setImageBitmap(Tags.getThumbnail(obj));
            }

            theView.setBackgroundColor(position % 2 == 0 ? ROW_COLOR_MAIN : ROW_COLOR_ALTERNATE);

            return theView;
        }

        private Filter mFilter;

        @Override
        public Filter getFilter() {
            // onTextChanged calls this for every keystroke. One Filter for the adapter, so each
            // keystroke's filtering runs in turn on its worker and the last text typed gives the
            // last result shown.
            if (mFilter != null) return mFilter;
            return mFilter = new Filter() {

                // Orders by viewable title, ignoring case; for example 'apple', 'Banana',
                // 'cherry'.
                private final Comparator<TaggedObject> TAG_SORTER = new Comparator<TaggedObject>()
                {
                    @Override
                    public int compare(TaggedObject lhs, TaggedObject rhs) {
                        return lhs.getViewableTitle().compareToIgnoreCase(rhs.getViewableTitle());
					}
				};

				// Runs on the UI thread with the worker's result, so mTags only changes on the
				// thread that reads it for the ListView.
				@Override
				protected void publishResults(CharSequence constraint,
						Filter.FilterResults results) {
					mTags = (List<TaggedObject>)results.values;

                    // Keeps the list non-null even when the result carries no value, so later
                    // size() calls cannot fail.
                    if (mTags == null) mTags = Collections.emptyList();

					// The new list is sorted in place before the ListView is told to redraw, so
					// rows never appear in database order after a filter pass.
					Collections.sort(mTags, this.TAG_SORTER);
					notifyDataSetChanged();
				}

				@Override
				@SuppressLint("DefaultLocale")
				protected Filter.FilterResults performFiltering(CharSequence constraint) {
					List<TaggedObject> listToReturn = new ArrayList<TaggedObject>();
					// \b anchors the typed text at a word start, and Pattern.quote makes it
					// literal. So 'key' matches 'House Keys' and 'keyring' but not 'monkey', and
					// 'a.b' only matches a real dot. An empty constraint leaves just \b, which
					// keeps titles that have at least one word character.
					Pattern checker = Pattern.compile("\\b"+Pattern.quote(constraint.toString()), Pattern.CASE_INSENSITIVE);
					// One Matcher is reset to each title in turn instead of building a new matcher
					// per object.
					Matcher matcher = checker.matcher("");
					TagDb db = DiscoverGrokSingleton.getTagDb();
					List<TaggedObject> list = db.getTaggedObjects();

					for (TaggedObject obj : list) {
						matcher.reset(obj.getViewableTitle());
						if(matcher.find())
						{
							listToReturn.add(obj);
						}
					}

					Filter.FilterResults results = new FilterResults();
					results.count = listToReturn.size();
					results.values = listToReturn;
					return results;
				}
			};
		}
	}

    private class SetListAdapter extends FilterableListAdapter {
        /**
         * Sorted by name from construction on, and replaced by publishResults on each filter pass.
         */
        private List<ObjectSet> mSets;

        public SetListAdapter() {
            TagDb db = DiscoverGrokSingleton.getTagDb();
            mSets = (db == null) ? Collections.<ObjectSet>emptyList() : db.getObjectSets();
            // SET_SORTER is declared further down, but as an instance field initializer it is
            // assigned before this constructor body runs.
            Collections.sort(mSets, SET_SORTER);
        }

        @Override
        public int getCount() {
            return mSets.size();
        }

        @Override
        public Object getItem(int position) {
            if( position >= mSets.size())
                return null;

            return mSets.get(position);
        }

        @Override
        public long getItemId(int position) {
            ObjectSet obj = (ObjectSet)this.getItem( position );
            // The id comes from the set name's hash, so it stays with the set through filtering;
            // two names with the same hash would share an id.
            return (obj == null) ? 0 : obj.getName().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View theView, ViewGroup parent) {
            if(theView == null)
            {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                theView = inflater.inflate(R.layout.tag_list_item, parent, false);
                theView.setEnabled(true);
            }
            ImageView hideImage = (ImageView)theView.findViewById(R.id.tagDbListItemImage);
            // Set rows reuse the tag row layout, so the image is hidden with GONE, which also
            // gives up its space in the row.
            hideImage.setVisibility(View.GONE);
            TextView title = (TextView)theView.findViewById(R.id.tagDbListItemText);
            if (position < mSets.size() ) {
                title.setText(((ObjectSet)this.getItem(position)).getName());
            }

            theView.setBackgroundColor(position % 2 == 0 ? ROW_COLOR_MAIN : ROW_COLOR_ALTERNATE);

            return theView;
        }

        private final Comparator<ObjectSet> SET_SORTER = new Comparator<ObjectSet>()
        {
            @Override
            public int compare(ObjectSet lhs, ObjectSet rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        };

        private Filter mFilter;

        @Override
        public Filter getFilter() {
            // One Filter for the adapter, so each keystroke's filtering runs in turn on its worker
            // and the last text typed gives the last result shown.
            if (mFilter != null) return mFilter;
            return mFilter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint,
                                              Filter.FilterResults results) {
                    mSets = (List<ObjectSet>)results.values;

                    if (mSets == null) mSets = Collections.emptyList();

                    // Each publish sorts the fresh list, so the result order never depends on the
                    // order of getObjectSets.
                    Collections.sort(mSets, SET_SORTER);
                    notifyDataSetChanged();
                }

                @Override
                @SuppressLint("DefaultLocale")
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    List<ObjectSet> listToReturn = new ArrayList<ObjectSet>();
                    // The same word-start, case-insensitive, literal match as the tag filter,
                    // applied here to set names.
                    Pattern checker = Pattern.compile("\\b"+Pattern.quote(constraint.toString()), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = checker.matcher("");
                    TagDb db = DiscoverGrokSingleton.getTagDb();
                    List<ObjectSet> list = db.getObjectSets();

                    for (ObjectSet obj : list) {
                        matcher.reset(obj.getName());
                        if(matcher.find())
                        {
                            listToReturn.add(obj);
                        }
                    }

                    Filter.FilterResults results = new Filter.FilterResults();
                    results.count = listToReturn.size();
                    results.values = listToReturn;
                    return results;
                }
            };
        }
    }


}
