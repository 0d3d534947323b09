/*
 * Runs the basic RFID scan screen. Start and Stop drive an inventory on the reader, and the reader
 * calls back into this fragment as tags are found, as read histories change, or when the inventory
 * stops. Found tags are kept in mTags, a map sorted by EPC string, and the inner list adapter
 * shows one row per tag. mInventoryStartTime and mTimestampOffset together keep the elapsed-time
 * display correct across pauses. Opening the tag detail or configuration screen pauses a running
 * scan and records in the request code whether to resume it; onActivityResult reads that bit and
 * applies any returned configuration or tag edit before onResume resumes. The tag list and elapsed
 * time are saved to and restored from the instance state as JSON.
 */
package com.nordalio.discovergrok.ui.basicRfid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.ui.basicRfid.config.BasicRfidConfiguration;
import com.nordalio.discovergrok.ui.basicRfid.config.BasicRfidConfigureActivity;
import com.nordalio.discovergrok.ui.basicRfid.config.LocalizedInventoryTypes;
import com.nordalio.discovergrok.ui.basicRfid.tagDetail.BasicRfidTagDetailActivity;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * Registers itself as the inventory delegate and for the history-interval, tag-changed and
 * did-stop callbacks, so each of those reader events lands in the methods below.
 */
public class BasicRfidFragment extends DiscoverGrokFragment
        implements UgiInventoryDelegate,
        UgiInventoryDelegate.InventoryHistoryIntervalListener,
        UgiInventoryDelegate.InventoryTagChangedListener,
        UgiInventoryDelegate.InventoryDidStopListener {
    /**
     * Extra key for the serialized configuration string. It arrives in the host activity's intent,
     * goes out to both child screens, comes back in their results, and is returned by
     * returnToStartPage.
     */
    public static final String SERIALIZED_CONFIG_KEY = "com.nordalio.discovergrok.BasicRfidFragment.serializedConfig";
    /**
     * Boolean result extra from the configuration screen; when true, onActivityResult drops the
     * tag list and stops a running scan.
     */
    public static final String CONFIG_CHANGED_KEY = "com.nordalio.discovergrok.BasicRfidFragment.configChangedFlag";
    /**
     * Bundle key for the tag list saved as JSON.
     */
    public static final String SERIALIZED_TAGS_KEY = "com.nordalio.discovergrok.BasicRfidFragment.serializedTags";
    /**
     * Bundle key for the accumulated elapsed milliseconds.
     */
    public static final String TIME_STAMP_OFFSET_KEY = "com.nordalio.discovergrok.BasicRfidFragment.timeStampOffset";
    /**
     * ARGB gradient colors returned for the dynamic background blob.
     */
    public static final int START_COLOR = Color.parseColor("#FF8b8b8b");
    public static final int END_COLOR = Color.parseColor("#00FFFFFF");

    // Intent item names
    public static final String ORIGINAL_EPC_KEY = "com.nordalio.discovergrok.BasicRfidFragment.originalEpcValue";
    /**
     * Result extra carrying an edited EPC; updateTag re-keys the tag under it.
     */
    public static final String NEW_EPC_KEY = "com.nordalio.discovergrok.BasicRfidFragment.newEpcValue";
    /**
     * Carries a tag's user memory bytes to the detail screen and back again.
     */
    public static final String USER_MEMORY_KEY = "com.nordalio.discovergrok.BasicRfidFragment.userMemoryValue";
    /**
     * Boolean extra on the host activity's intent that adds a template entry to the special-tag
     * menu.
     */
    public static final String SHOW_EXTRA_UI_KEY = "com.nordalio.discovergrok.BasicRfidFragment.showExtraUi";

    //UI enable/disable options
    private static final boolean INTERNAL_DETAILED_PER_READ_DATA = false;
    private static final boolean INTERNAL_USE_SELECT_MASK = false;

    private static final String TAG = "Basic RFID Fragment";

    // Type entity that Gson needs so that it can rebuild the collection properly.
    private static final Type TAGS_SERIALIZATION_TYPE = new TypeToken<List<ListTag>>() {
    }.getType();

    /**
     * Request codes are bit sets: 2 marks the configuration screen, 4 the tag detail screen, and
     * bit 1 says a scan was running when the screen opened. For example, opening tag detail while
     * scanning sends 4 | 1 = 5, and onActivityResult reads bit 1 back to restore mScanning.
     */
    private static final int CONFIG_CHANGE_REQUEST = 2;
    private static final int TAG_DETAIL_REQUEST = 4;
    private static final int SCANNING_FLAG_BIT = 1;

    /**
     * Tags shown in the list, keyed by EPC string so rows come out in sorted EPC order; null
     * before any list exists or after a configuration change.
     */
    TreeMap<String, ListTag> mTags;

    /**
     * Row backgrounds alternate between these two colors: even positions take the first and odd
     * positions the second.
     */
    private static final int ROW_COLOR_MAIN = Color.parseColor("#77ffffff");
    private static final int ROW_COLOR_ALTERNATE = Color.parseColor("#088C8C8C");

    /**
     * Wall-clock millis at which the current timed run began, or 0 while no run is being timed;
     * elapsed time is the offset plus now minus this value.
     */
    private long mInventoryStartTime;
    /**
     * Milliseconds accumulated from earlier runs. It grows at each pause or stop and is reset to 0
     * when a new inventory starts.
     */
    private long mTimestampOffset = 0;
    /**
     * Configuration used to start inventories; it is replaced whenever a serialized configuration
     * arrives that deserializes to a non-null value.
     */
    private UgiRfidConfiguration mRfidConfiguration = UgiRfidConfiguration.LOCATE_DISTANCE;

    /**
     * Period of the refresh timer below, in milliseconds.
     */
    public final long UPDATE_INTERVAL_MS = 1000;

    //Flag that button has been pressed to start inventory
    private boolean mScanning;
    /**
     * The not-connected dialog currently shown, or null. Besides tracking what to dismiss, its
     * presence tells connectionStateChanged that a start was requested while the reader was
     * disconnected.
     */
    private DiscoverGrokDialog mDialog;
    TagListAdapter mListAdapter;
    /**
     * Bound to the looper of the thread that constructs the fragment; the refresh runnable runs
     * there.
     */
    private final Handler mUpdateTimerHandler = new Handler();
    private View mRootView;
    /**
     * Configuration as the serialized string exchanged with the other screens; it may be null or
     * empty until a default is built.
     */
    private String mSerializedConfig;

    /**
     * Refreshes the count, the clock and the tag history, then reposts itself. Once posted, it
     * repeats every UPDATE_INTERVAL_MS until removeCallbacks is called in a pause, a stop or the
     * special-tag path.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateCountAndTime();
            updateTagHistory();
            mUpdateTimerHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public BasicRfidFragment() {
        mScanning = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.basicrfid_fragment,
                viewGroup,
                false);

        super.setDynamicBackground(mRootView);

        // The host activity's intent may carry a configuration that replaces the default
        // LOCATE_DISTANCE one. A string that does not deserialize is still kept in
        // mSerializedConfig but leaves mRfidConfiguration unchanged.
        Intent intent = getActivity().getIntent();
        mSerializedConfig = intent != null ? intent.getStringExtra(SERIALIZED_CONFIG_KEY) : null;
        Log.d(TAG, "Passed-in state: " + mSerializedConfig);

        if (mSerializedConfig != null) {
            BasicRfidConfiguration config = BasicRfidConfiguration.deserialize(mSerializedConfig);
            if (config != null) {
                mRfidConfiguration = config.toRfidConfiguration();
            }
        }
        
        // Buttons are wired once per created view, while the list adapter is rebuilt in each
        // onResume.
        configureButtons(mRootView);

        return(mRootView);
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
    public Point getUpperLeftBlobLocation( final int fragmentWidthPixels, final int fragmentHeightPixels ) {
        // Fixed at 100 pixels down on the left edge, whatever the fragment size.
        return new Point( 0, 100 );
    }

    @Override
    public Point getLowerRightBlobLocation( final int fragmentWidthPixels, final int fragmentHeightPixels ) {
        // Example: a 1000 by 2000 pixel fragment puts the lower-right point at (750, 1720).
        return new Point( (int)(0.75f * fragmentWidthPixels), (int)(0.86f * fragmentHeightPixels) );
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new adapter is attached on every resume. It reads mTags directly, so it holds no copy
        // of the data.
        ListView tagList = (ListView) mRootView.findViewById(R.id.basicRfidTagList);
        mListAdapter = new TagListAdapter();
        tagList.setAdapter(mListAdapter);
        tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, BasicRfidTagDetailActivity.class);
                if (!Strings.isNullOrEmpty(mSerializedConfig)) {
                    intent.putExtra(SERIALIZED_CONFIG_KEY, mSerializedConfig);
                }

                // Positions index the map's values in EPC order, the same order getView uses, so
                // position i is the tapped row.
                ListTag tag = (ListTag) mListAdapter.getItem(i);
                intent.putExtra(ORIGINAL_EPC_KEY, tag.getEpc());
                intent.putExtra(USER_MEMORY_KEY, tag.getUserMemory());
                // The scanning state is captured before pausing so it can be folded into the
                // request code, because pausing leaves mScanning as it is.
                boolean scanning = mScanning;

                if (scanning) {
                    pauseInventoryAndUi();
                }

                // Be sure to hand off the fact that we're going to want to come back to the scanning
                // activity. Otherwise, it'll see that config didn't change and ***NOT*** restart
                // scanning.
                int flags = TAG_DETAIL_REQUEST | (scanning ? SCANNING_FLAG_BIT : 0);
                startActivityForResult(intent, flags);
                activity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
            }
        });
        tagList.setClickable(true);

        // onActivityResult runs before onResume and may have just set mScanning from the request
        // code, so a scan paused for a child screen resumes here. Otherwise the Start UI is shown
        // together with any restored or kept tags.
        if (mScanning) {
            resumeInventory();
        } else {
            updateUi(WhatToShow.StartUi);
            if (mTags != null) {
                Log.d(TAG, "Tags ent null, at least.");
                mListAdapter.notifyDataSetChanged();
                updateTable();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        Log.d(TAG, "onSaveInstanceState() called");

        // If we've got a valid tag list then serialize it.
        String serializedTags = serializeTags();
        // serializeTags returns null for a missing or empty map, so nothing is written for an
        // empty list.
        if (!Strings.isNullOrEmpty(serializedTags)) {
            savedState.putString(SERIALIZED_TAGS_KEY, serializedTags);
        }

        // Only the offset is saved: time up to the last pause or stop counts, but time since
        // mInventoryStartTime of a run still being timed is not added.
        savedState.putLong(TIME_STAMP_OFFSET_KEY, mTimestampOffset);

        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated() called");

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SERIALIZED_TAGS_KEY)) {
                String serialTags = savedInstanceState.getString(SERIALIZED_TAGS_KEY);
                mTags = deserializeTags(serialTags);
            }

            // After a restore, the clock shows as paused: a start time of 0 makes
            // updateCountAndTime display only the offset until a new run begins.
            mTimestampOffset = savedInstanceState.getLong(TIME_STAMP_OFFSET_KEY, 0);
            mInventoryStartTime = 0;
        }
    }

    /**
     * Rebuilds the EPC-keyed map from JSON written by serializeTags. Null or empty input returns
     * null. Malformed JSON is logged and yields an empty map, because buildMap turns a null list
     * into an empty map. If the JSON list holds the same EPC twice, the later entry is kept.
     */
    public static TreeMap<String, ListTag> deserializeTags(String serialTags) {
        if (Strings.isNullOrEmpty(serialTags)) {
            return null;
        }

        List<ListTag> tags;
        Gson gson = new Gson();
        try {
            tags = gson.fromJson(serialTags, TAGS_SERIALIZATION_TYPE);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "While deserializing tags: ", e);
            tags = null;
        }
        return ListTag.buildMap(tags);
    }

    /**
     * Writes the map's values as a JSON array through Gson, which goes by ListTag's fields.
     * Returns null rather than an empty array when there are no tags.
     */
    public String serializeTags() {
        if (mTags == null || mTags.isEmpty()) {
            return null;
        }
        Gson gson = new Gson();
        return gson.toJson(new ArrayList<ListTag>(mTags.values()), TAGS_SERIALIZATION_TYPE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult called, requestCode: "
                + ((requestCode & CONFIG_CHANGE_REQUEST) != 0 ? "Config Change was requested " : "Tag Detail was requested ")
                + ((requestCode & SCANNING_FLAG_BIT) != 0 ? "while scanning." : "while NOT scanning!"));
        // Set before the data check, so a child screen closed without any result data still
        // restores the scanning flag that onResume acts on.
        mScanning = ((requestCode & SCANNING_FLAG_BIT) != 0);

        if (data == null) {
            Log.i(TAG, "No data to mess with onActivityResult.");
            return;
        }

        // The new config may have changed. So, see if we have a new one...
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            mSerializedConfig = bundle.getString(SERIALIZED_CONFIG_KEY);
        }

        Log.d(TAG, "Config detected onActivityResult: " + mSerializedConfig);

        // We either have a new one, or we have the old one. Either way, make sure we've got a
        // valid instance.
        BasicRfidConfiguration config = BasicRfidConfiguration.deserialize(mSerializedConfig);
        if (config != null) {
            mRfidConfiguration = config.toRfidConfiguration();
        }

        // If the configuration changed, drop the current tags and stop scanning.
        if (bundle != null
                && bundle.getBoolean(CONFIG_CHANGED_KEY, false)) {
            Log.d(TAG, "Config changed, so clearing out tags and saying we're NOT scanning.");
            // Tags found under the old configuration are dropped. A scan flagged as running is
            // stopped, and the Start UI is shown once that stop completes.
            mTags = null;
            if (mScanning) {
                stopInventory(new UgiInventory.StopInventoryCompletion() {
                    @Override
                    public void exec() {
                        mScanning = false;
                        updateUi(WhatToShow.StartUi);
                    }
                });
            }
        } else {
            Log.d(TAG, "Config did NOT change.  Scanning == " + mScanning);
        }

        // With no tags, because none were found yet or they were just cleared, there is nothing
        // for a tag edit to apply to.
        if (mTags == null) {
            return;
        }

        // Tag detail results carry the original EPC plus any new EPC and user memory. A result
        // without an original EPC, such as a configuration result, makes updateTag log and return.
        if (bundle != null) {
            String originalEpc = bundle.getString(ORIGINAL_EPC_KEY);
            String newEpc = bundle.getString(NEW_EPC_KEY);
            byte[] userMemory = bundle.getByteArray(USER_MEMORY_KEY);
            updateTag(originalEpc, newEpc, userMemory);
        }
    }

    /**
     * Applies an edit from the detail screen. A missing or blank new EPC means the EPC was kept.
     * EPCs are compared ignoring case and memory is compared by content, so original "A1B2" with
     * new "a1b2" and identical bytes changes nothing. Otherwise the entry is replaced by a new
     * ListTag under the new key that keeps the old read history.
     */
    private void updateTag(String originalEpc, String newEpc, byte[] userMemory) {
        if (Strings.isNullOrEmpty(originalEpc)) {
            Log.e(TAG, "Expected originalEpc, but didn't see it. Exiting.");
            return;
        }

        ListTag tag = mTags.get(originalEpc);
        if (tag == null) {
            Log.e(TAG, String.format("Couldn't find tag with original EPC %s? Exiting.", originalEpc));
            return;
        }

        if (Strings.isNullOrEmpty(newEpc)) {
            newEpc = originalEpc;
        }

        boolean epcChanged = !originalEpc.equalsIgnoreCase(newEpc);
        boolean memoryChanged = !Arrays.equals(tag.getUserMemory(), userMemory);

        if (epcChanged || memoryChanged) {
            String connector = epcChanged && memoryChanged ? ", and " : "";
            Log.i(TAG, String.format("Updating tag: %s%s%s changed",
                    epcChanged ? String.format("EPC changed (%s -> %s)", originalEpc, newEpc) : "",
                    connector,
                    memoryChanged ? "user memory changed" : ""));

            ListTag newTag = new ListTag(newEpc, tag.getHistory(), userMemory);
            // Removing first matters when the key changes; when only the memory changed, the put
            // reinstates the same key with the new entry.
            mTags.remove(originalEpc);
            mTags.put(newEpc, newTag);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Return to the start page
     */
    private void returnToStartPage() {
        // Hands the configuration back to the calling activity only when one exists. The activity
        // is finished in either case, with a slide-out transition.
        Activity activity = getActivity();

        // If we've got non-null, non-empty configuration, then pass it along...
        if (!Strings.isNullOrEmpty(mSerializedConfig)) {
            Intent result = new Intent();
            result.putExtra(SERIALIZED_CONFIG_KEY, mSerializedConfig);

            if (activity != null) {
                // Tell the parent activity that all is good.
                activity.setResult(Activity.RESULT_OK, result);
            }
        }

        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_exit_right);
        }
    }

    private void configureButtons(View rootView) {
        // Back goes through stopInventory, so the elapsed time is folded in and the refresh timer
        // removed before the completion closes the page.
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.basicRfidBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mScanning) {
                    // Turn off the animation before stopping the inventory.
                    showAnimation(false);
                }
                stopInventory(new UgiInventory.StopInventoryCompletion() {
                    @Override
                    public void exec() {
                        returnToStartPage();
                    }
                });
            }
        });

        // One listener shared by both Start and Stop buttons.
        View.OnClickListener startStopListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBasicRfidStartStop();
            }
        };

        ImageButton startButton;
        ImageButton stopButton;
        startButton = (ImageButton) rootView.findViewById(R.id.basicRfidStartButton);
        stopButton = (ImageButton) rootView.findViewById(R.id.basicRfidStopButton);

        // Only one of the two buttons is visible at a time according to WhatToShow, and the shared
        // toggle decides from mScanning whether to start or stop.
        startButton.setOnClickListener(startStopListener);
        stopButton.setOnClickListener(startStopListener);

        ImageButton configButton = (ImageButton) rootView.findViewById(R.id.basicRfidConfigButton);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2, or 3 when a running scan was just paused; the low bit brings
                // scanning back after the configuration screen returns.
                int flags = CONFIG_CHANGE_REQUEST;
                if (mScanning) {
                    flags |= SCANNING_FLAG_BIT;
                    pauseInventoryAndUi();
                }
                Activity activity = getActivity();
                Intent config = new Intent(activity, BasicRfidConfigureActivity.class);

                // Create a default configuration, but only if we *don't* have one already.
                if (Strings.isNullOrEmpty(mSerializedConfig)) {
                    mSerializedConfig = new BasicRfidConfiguration.Builder(
                            LocalizedInventoryTypes.LOCATE_DISTANCE,
                            UgiRfidConfiguration.LOCATE_DISTANCE
                    ).build().serialize();
                }
                config.putExtra(SERIALIZED_CONFIG_KEY, mSerializedConfig);
                startActivityForResult(config, flags);
                activity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
            }
        });

        // Special button
        Button specialButton = (Button) rootView.findViewById(R.id.special_button);
        specialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running inventory is first stopped with a waiting indicator. The menu opens
                // only after that stop completes, by which point scanning is cleared, the timer
                // removed and the Start UI shown.
                if (Ugi.getSingleton().getActiveInventory() != null) {
                    UgiUiUtil.stopInventoryWithCompletionShowWaiting(getActivity(), new UgiInventory.StopInventoryCompletion() {
                        @Override
                        public void exec() {
                            mScanning = false;
                            mUpdateTimerHandler.removeCallbacks(mUpdateRunnable);
                            updateUi(WhatToShow.StartUi);
                            doSpecialTags();
                        }
                    });
                } else {
                    doSpecialTags();
                }
            }
        });
    }

    /**
     * Builds the special tag-type menu: three fixed entries, each opening its own activity, plus a
     * template entry when the host activity's intent sets SHOW_EXTRA_UI_KEY.
     */
    private void doSpecialTags() {
        final Collection<UgiUiUtil.MenuTitleAndHandler> specialTags = new ArrayList<>();

        specialTags.add(new UgiUiUtil.MenuTitleAndHandler("Farsens",
                        new Runnable() {
                            @Override
                            public void run() {
                                startSpecialTagActivity(FarsensTagActivity.class);
                            }
                        }));

        specialTags.add(new UgiUiUtil.MenuTitleAndHandler("RF Micron",
                new Runnable() {
                    @Override
                    public void run() {
                        startSpecialTagActivity(RFMicronTagActivity.class);
                    }
                }));

        specialTags.add( new UgiUiUtil.MenuTitleAndHandler("Xminnov",
                new Runnable() {
                    @Override
                    public void run() {
                        startSpecialTagActivity(XminnovTagActivity.class);
                    }
                }));

        if (getActivity().getIntent().getBooleanExtra(SHOW_EXTRA_UI_KEY, false)) {
            specialTags.add(new UgiUiUtil.MenuTitleAndHandler("Template", new Runnable() {
                @Override
                public void run() {
                    startSpecialTagActivity(SpecialTemplateActivity.class);
                }
            }));
        }

        // The collection is copied into an array because showMenu takes its entries that way.
        UgiUiUtil.showMenu( getActivity(), "special tag types", null,
                specialTags.toArray( new UgiUiUtil.MenuTitleAndHandler[specialTags.size()] ));
    }

    /**
     * Opens a tag-type screen without asking for a result, so mScanning and the request-code flags
     * are not involved.
     */
    private void startSpecialTagActivity(final Class clazz) {
        final Activity activity = getActivity();
        final Intent intent = new Intent(activity, clazz);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
    }

    /**
     * When not connected, the Stop UI and the not-connected dialog appear; if the connection then
     * arrives while that dialog is still up, connectionStateChanged dismisses it and starts the
     * scan. When connected, a running scan is stopped; otherwise a default configuration string is
     * built if needed and a scan starts, provided the start button is enabled.
     */
    private void toggleBasicRfidStartStop() {
        // If we're not connected, put up a dialog that asks for a connection.
        if (!getUgi().isConnected()) {
            updateStartStopButtons(WhatToShow.StopUi);
            showNotConnectedDialog();
        } else {
            if (mScanning) {
                stopInventoryAndUi();
            } else {
                updateSerializedConfigIfEmpty();
                startInventoryAndUiIfEnabled();
            }

        }
    }

    @Override
    public void inventoryDidStop(int reason) {

        // Reasons 0 and 99 end without a dialog. Every other reason shows the Start UI and an
        // alert, with specific text for 7, 8, 9, 10 and 98 and the raw number for anything else.
        if (reason != 99 && reason != 0 ) {
            updateUi(WhatToShow.StartUi);

            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Inventory Error");
            String message = null;
            switch (reason) {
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
                    message = "Grokker error: " + reason;
                    break;
            }
            builder.setMessage(message);
            builder.setNeutralButton("Ok", null);
            builder.show();
        }
    }

    /**
     * StartUi shows an enabled Start with white text. DisabledStartUi shows Start disabled with
     * dark gray text and is used while a stop is in flight. StopUi hides Start, shows Stop, and is
     * the only state that runs the searching animation.
     */
    private enum WhatToShow {
        StartUi, StopUi, DisabledStartUi;

        public boolean showAnimation() {
            return(equals(StopUi));
        }

        public int startButtonVisibility() {
            // The bitwise OR on booleans evaluates both sides; here its result equals a logical
            // OR.
            return((equals(StartUi) | equals(DisabledStartUi)) ? View.VISIBLE : View.GONE);
        }

        public boolean startButtonEnabled() {
            return(equals(StartUi));
        }

        public int stopButtonVisibility() {
            return(equals(StopUi) ? View.VISIBLE : View.GONE);
        }

        public int getStartTextColor() {
            return(equals(DisabledStartUi) ? Color.DKGRAY : Color.WHITE);
        }
    }

    /**
     * DisabledStartUi keeps Start visible but disabled, and startInventoryAndUiIfEnabled refuses
     * to start while it is. The enabled Start UI returns in the stop completion, or at once when
     * stopInventory returns false.
     */
    private void stopInventoryAndUi() {
        updateUi(WhatToShow.DisabledStartUi);
        mScanning = false;

        if (!stopInventory(new UgiInventory.StopInventoryCompletion() {
                    @Override
                    public void exec() {
                        updateUi(WhatToShow.StartUi);
                    }
                })) {
            updateUi(WhatToShow.StartUi);
        }
    }

    /**
     * Start the inventory but ignore the call if the start button is disabled.
     */
    private void startInventoryAndUiIfEnabled() {
        // Do not start an inventory if the button is disabled.
        if (!mRootView.findViewById(R.id.basicRfidStartButtonLayout).isEnabled()) {
            Log.d(TAG, "Starting inventory, but the start button is not enabled. Ignoring.");
            return;
        }

        startInventoryAndUi();
    }

    /**
     * mScanning is set right after the start request, without waiting for the reader;
     * startInventory may first be waiting for an older inventory to stop.
     */
    private void startInventoryAndUi() {
        startInventory();
        mScanning = true;
        updateUi(WhatToShow.StopUi);
    }

    /**
     * Folds the running time into the offset and marks the clock as stopped, so the time display
     * freezes. Example: a run started 12,000 ms ago on an offset of 3,000 leaves an offset of
     * 15,000. mScanning stays true, which lets callers carry it in the request code and onResume
     * resume the scan.
     */
    private void pauseInventoryAndUi() {
        mTimestampOffset += System.currentTimeMillis() - mInventoryStartTime;
        mInventoryStartTime = 0;
        showAnimation(false);
        mUpdateTimerHandler.removeCallbacks(mUpdateRunnable);

        UgiInventory inventory = getUgi().getActiveInventory();
        if (inventory != null) {
            inventory.pauseInventory();
        } else {
            Log.w(TAG, "pauseInventoryAndUi called with no active inventory? Odd.");
        }
    }

    /**
     * Rebuilds mTags from the tags the paused inventory already holds, restarts the clock on top
     * of the offset, starts the refresh timer when the configuration uses it, and then resumes
     * with this fragment as delegate. With no active inventory, nothing changes.
     */
    private void resumeInventory() {
        UgiInventory inventory = getUgi().getActiveInventory();
        if (inventory != null) {
            mTags = ListTag.buildMap(ListTag.toListTags(inventory.getTags()));
            mInventoryStartTime = System.currentTimeMillis();
            updateUi(WhatToShow.StopUi);
            updateTable();

            if (!mRfidConfiguration.wantsReportSubsequentFinds()) {

                Log.i(TAG, "Firing up update timer for poll for subsequent finds");
                mUpdateTimerHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL_MS);
            }

            inventory.resumeInventory(this);
        }

    }

    private void updateUi(WhatToShow what) {
        updateStartStopButtons(what);
        showAnimation(what.showAnimation());
    }

    /**
     * A null start layout is taken to mean the view is gone, and no button state is changed.
     */
    private void updateStartStopButtons(WhatToShow what) {
        View startLayout = mRootView.findViewById(R.id.basicRfidStartButtonLayout);
        TextView startText = (TextView) mRootView.findViewById(R.id.basicRfidStartButtonText);
        View stopLayout = mRootView.findViewById(R.id.basicRfidStopButtonLayout);

        if (startLayout == null) {
            Log.w(TAG, "Can't mess with start/stop UI when view dismissed. Ignoring.");
            return;
        }

        startLayout.setVisibility(what.startButtonVisibility());
        startLayout.setEnabled(what.startButtonEnabled());
        startText.setTextColor(what.getStartTextColor());

        stopLayout.setVisibility(what.stopButtonVisibility());
    }

    /**
     * Show the animation corner
     * @param show true to show the animation; false to hide it.
     */
    private void showAnimation(boolean show) {
        // The ImageView's background must be an AnimationDrawable, and a null background throws. A
        // request to show is turned into hide while the reader is disconnected. Start or stop is
        // posted to the view's queue rather than run inline.
        final ImageView iv = (ImageView) mRootView.findViewById(R.id.basicRfidSearchingAnimation);
        final AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
        if (frameAnimation == null) {
            throw new IllegalStateException("No animation resource found");
        }

        //Do not show the animation unless we are connected to the device.
        show = getUgi().isConnected() && show;

        iv.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            iv.post(new Runnable() {
                @Override
                public void run() {
                    frameAnimation.start();
                }
            });
        } else {
            iv.post(new Runnable() {
                @Override
                public void run() {
                    frameAnimation.stop();
                }
            });
        }
    }

    /**
     * Every stop of this screen ends the update timer and folds in the elapsed time; the caller's
     * completion, which may be null, runs last.
     */
    @Override
    public boolean stopInventory(final UgiInventory.StopInventoryCompletion completion) {
        return super.stopInventory(new UgiInventory.StopInventoryCompletion() {
            @Override
            public void exec() {
                // The start time is already 0 after a pause, so stopping a paused inventory adds
                // nothing a second time. Example: a pause folded in 5,000 ms, and the later stop
                // adds 0.
                if (mInventoryStartTime != 0) {
                    mTimestampOffset += System.currentTimeMillis() - mInventoryStartTime;
                    mInventoryStartTime = 0;
                }
                mUpdateTimerHandler.removeCallbacks(mUpdateRunnable);
                if (completion != null) {
                    completion.exec();
                }
            }
        });
    }

    private void startInventory() {
        // Each new inventory's clock starts from zero.
        mInventoryStartTime = System.currentTimeMillis();
        mTimestampOffset = 0;

        // An inventory that is already running is stopped first, with its update timer. Its
        // completion calls this method again, which starts the new one once the old one has
        // stopped.
        UgiInventory inventory = getUgi().getActiveInventory();
        if (inventory != null) {
            stopInventory(new UgiInventory.StopInventoryCompletion() {
                @Override
                public void exec() {
                    startInventory();
                }
            });
            return;
        }

        // The refresh timer is used only by configurations that don't report subsequent finds;
        // otherwise inventoryTagChanged keeps the histories current.
        if (!mRfidConfiguration.wantsReportSubsequentFinds()) {

            Log.i(TAG, "Firing up update timer for poll for subsequent finds");
            mUpdateTimerHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL_MS);
        }

        // A fresh map for each inventory, so tags from an earlier run are gone before the first
        // tag-changed callback.
        mTags = new TreeMap<>();

        // If we don't have a configuration then this is an error.
        if (mRfidConfiguration == null) {
            Log.e(TAG, "Can't start inventory without a configuration!");
            return;
        }
        getUgi().startInventory(this, mRfidConfiguration);
    }

    /**
     * CONNECTED acts only while a not-connected dialog is up, meaning a start was asked for while
     * disconnected. In that case the scan starts if it was not flagged as running; otherwise only
     * the animation returns. Any other state while scanning, with no dialog yet, hides the
     * animation and puts the dialog up, so repeated disconnect events show just one dialog.
     */
    public void connectionStateChanged(Ugi.ConnectionStates newState) {
        // Read once so both branches see the same dialog, even though dismissDialog clears
        // mDialog.
        DiscoverGrokDialog dialog = mDialog;

        Log.i(TAG, "New connection state: " + newState);
        switch (newState) {
            case CONNECTED:
                updateSerializedConfigIfEmpty();
                if (dialog != null) {
                    dismissDialog(dialog);
                    if (!mScanning) {
                        startInventoryAndUi();
                    } else {
                        showAnimation(true);
                    }
                }
                break;
            default:
                if ((mScanning) && (dialog == null)) {
                    showAnimation(false);
                    showNotConnectedDialog();
                }
                break;
        }
    }

    /**
     * Builds a default LOCATE_DISTANCE configuration string only when none exists and the reader
     * is connected. If the localized type yields no configuration, the not-connected dialog
     * appears instead and the string stays empty.
     */
    private void updateSerializedConfigIfEmpty() {
        if (Strings.isNullOrEmpty(mSerializedConfig) && getUgi().isConnected()) {
            LocalizedInventoryTypes inventoryType = LocalizedInventoryTypes.LOCATE_DISTANCE;
            UgiRfidConfiguration configuration = inventoryType.getOriginalInventoryType();
            if (configuration == null) {
                showNotConnectedDialog();
                return;
            }

            mSerializedConfig = new BasicRfidConfiguration.Builder(
                    inventoryType,
                    configuration).build().serialize();
        }
    }

    /**
     * The runnable handed to the dialog clears and dismisses it, then stops scanning and resets
     * the buttons.
     */
    private void showNotConnectedDialog() {
        mDialog = DiscoverGrokDialog.showNotConnectedDialog(getActivity(),
                new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(null);
                        stopInventoryAndUi();
                    }
                });
    }

    public void dismissDialog(DiscoverGrokDialog dialog) {
        DiscoverGrokDialog myDialog = mDialog;

        // Clear out the dialog first, then dismiss it. A passed-in dialog other than the
        // current one is dismissed as well.
        mDialog = null;
        if (myDialog != null) {
            myDialog.dismiss();
        }
        if ((dialog != null) && ((!dialog.equals(myDialog)))) {
            Log.w(TAG, "More than one dialog being dismissed. Not great, but not fatal.");
            dialog.dismiss();
        }
    }

    @Override
    public void inventoryHistoryInterval() {
        updateTagHistory();
        updateTable();
    }

    @Override
    public void inventoryTagChanged(UgiTag tag, boolean isNew) {

        if (isNew) {
            // Adds an entry with its read history string set, if there is one.
            ListTag newTag = new ListTag(tag);
            mTags.put(newTag.getEpc(), newTag);
        }

        // Every callback, new tag or not, refreshes that tag's history when the configuration
        // reports subsequent finds. The lookup uses the entry added now or on an earlier callback.
        if (mRfidConfiguration.wantsReportSubsequentFinds()) {
            mTags.get(tag.getEpc().toString()).setHistory(tag.getTagReadState().getReadHistoryString());
        }

        updateTable();
    }

    /**
     * Elapsed time is the offset plus, while a run is being timed, now minus the start. Example:
     * an offset of 65,000 ms with no run gives 65 s, shown as 01:05. The tag count is the map
     * size, or 0 with no map.
     */
    private void updateCountAndTime() {
        TextView tagText = (TextView) mRootView.findViewById(R.id.basicRfidCountValue);
        TextView timeText = (TextView) mRootView.findViewById(R.id.basicRfidTimeValue);

        // The text views are not found once the view is gone, and nothing is updated then.
        if (tagText == null || timeText == null) {
            return;
        }
        long totalTimeInMilliseconds = 0;

        if (mInventoryStartTime != 0) {
            totalTimeInMilliseconds = System.currentTimeMillis() - mInventoryStartTime;
        }
        totalTimeInMilliseconds += mTimestampOffset;

        int totalTimeInSeconds = (int) (totalTimeInMilliseconds / 1000);
        int minutes = totalTimeInSeconds / 60;
        int seconds = totalTimeInSeconds % 60;
        String tagCount = String.format("%d", mTags != null ? mTags.size() : 0);
        tagText.setText(tagCount);
        timeText.setText(String.format("%02d:%02d", minutes, seconds));
    }

    private void updateTable() {
        mListAdapter.notifyDataSetChanged();
        updateCountAndTime();
    }

    /**
     * Copies each active-inventory tag's read history onto the list entry with the same EPC; tags
     * missing from the map are skipped. Does nothing unless the configuration reports subsequent
     * finds.
     */
    protected void updateTagHistory() {
        if (!mRfidConfiguration.wantsReportSubsequentFinds()) {
            Log.d(TAG, "Not interested in subsequent finds.");
            return;
        }
        UgiInventory inventory = getUgi().getActiveInventory();
        if (inventory != null) {
            List<UgiTag> tags = inventory.getTags();
            if (tags != null) {
                for (UgiTag tag : tags) {
                    ListTag listTag = mTags.get(tag.getEpc().toString());
                    if (listTag != null) {
                        listTag.setHistory(tag.getTagReadState().getReadHistoryString());
                    }
                }
            }
        }
    }

    /**
     * Reads mTags live, so after changing the map callers only need notifyDataSetChanged.
     */
    @SuppressLint("CutPasteId")
    private class TagListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mTags != null ? mTags.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            if (mTags == null || i >= mTags.size()) {
                return null;
            }
            // Position i is the i-th value in sorted EPC order; the values are copied into a new
            // list on each call.
            ArrayList<ListTag> al = new ArrayList<>(mTags.values());
            return al.get(i);
        }

        @Override
        public long getItemId(int i) {
            ListTag tag = (ListTag) getItem(i);
            if (tag == null) {
                return 0;
            }
            // Ids come from the EPC's hash. Together with hasStableIds, this lets the list follow
            // a tag as its row shifts when new EPCs sort ahead of it.
            return tag.getEpc().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item, null);

                // The detail line is enabled only on freshly inflated rows; recycled rows keep the
                // state they already had.
                if (mRfidConfiguration.wantsReportSubsequentFinds()) {
                    TextView dw = (TextView) convertView.findViewById(R.id.listItemDetail);
                    dw.setEnabled(true);
                }
            }

            TextView tw = (TextView) convertView.findViewById(R.id.listItemText);
            // Text is set only for positions within the map. The detail line shows the history
            // only for configurations that report subsequent finds.
            if (position < mTags.size()) {
                ListTag tag = (ListTag) getItem(position);
                tw.setText(tag.getEpc());

                if (mRfidConfiguration.wantsReportSubsequentFinds()) {
                    TextView dw = (TextView) convertView.findViewById(R.id.listItemDetail);
                    dw.setText(tag.getHistory());
                    dw.setVisibility(View.VISIBLE);
                }
            }
            // Even positions get the main color and odd positions the alternate. The color is
            // reapplied on every bind because a recycled view may come from a row of the other
            // parity.
            convertView.setBackgroundColor(position % 2 == 0 ? ROW_COLOR_MAIN : ROW_COLOR_ALTERNATE);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Holder for one list row that Gson also writes and reads by its fields; ordering and hashing
     * both use the EPC alone.
     */
    private static class ListTag implements Comparable<ListTag> {
        private final String mEpc;
        private String mHistory;
        private byte[] mUserMemory;

        public ListTag(String epc, String history, byte[] userMemory) {
            mEpc = epc;
            mHistory = history;
            mUserMemory = userMemory;
        }

        /**
         * The read history is null when the tag has no read state.
         */
        public ListTag(UgiTag tag) {
            this(tag.getEpc().toString(),
                    tag.getTagReadState() != null ? tag.getTagReadState().getReadHistoryString() : null,
                    tag.getUserBytes());
        }

        public String getEpc() {
            return mEpc;
        }

        public String getHistory() {
            return mHistory;
        }

        public byte[] getUserMemory() {
            return mUserMemory;
        }

        @Override
        public int compareTo(ListTag other) {
            return mEpc.compareTo(other.mEpc);
        }

        @Override
        public int hashCode() {
            return mEpc.hashCode();
        }

        /**
         * Converts reader tags to list entries; null or empty input gives a new empty list, never
         * null.
         */
        public static List<ListTag> toListTags(List<UgiTag> ugiTags) {
            List<ListTag> listTags = new ArrayList<>();

            if (ugiTags == null || ugiTags.isEmpty()) {
                return listTags;
            }

            for (UgiTag ugiTag : ugiTags) {
                listTags.add(new ListTag(ugiTag));
            }

            return listTags;
        }

        /**
         * Keys each entry by its EPC, so a later entry with the same EPC replaces an earlier one;
         * null or empty input gives an empty map.
         */
        public static TreeMap<String, ListTag> buildMap(List<ListTag> tags) {
            TreeMap<String, ListTag> tagMap = new TreeMap<>();
            if (tags == null || tags.isEmpty()) {
                return tagMap;
            }

            for (ListTag tag : tags) {
                tagMap.put(tag.getEpc(), tag);
            }

            return tagMap;
        }

        /**
         * History is the only field changed in place; EPC or memory changes go through a new
         * ListTag in updateTag.
         */
        public void setHistory(String history) {
            mHistory = history;
        }
    }
}
