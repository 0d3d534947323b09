/*
 * Lets the user edit an RFID inventory configuration that arrives as a serialized string in the
 * hosting activity's intent, and sends the edited string back as the activity result. onCreateView
 * keeps a copy of the incoming string. initialize then fills the setting fields either from that
 * string or from a preset inventory type, and the build methods bind each widget to those fields.
 * Every listener writes its field and then calls updateSerializedState, which rebuilds the string
 * from all fields. finishActivity compares that string with the saved copy to decide whether to
 * flag a change.
 */
package com.nordalio.discovergrok.ui.basicRfid.config;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableBiMap;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.InitialMinMax;
import com.nordalio.discovergrok.util.android.LowerUpper;
import com.nordalio.discovergrok.util.android.PlusMinus;

/**
 * Also supplies the colors and corners of the background blob that the base fragment draws behind
 * the root view.
 */
public class BasicRfidConfigureFragment extends DiscoverGrokFragment {
    private static final String TAG = "Basic RFID Config";

    /*
     * Guidelines for the various configuration values.
     */
    private static final LowerUpper POWER_CONFIG_BOUNDS = new LowerUpper(5, 30);// dBm
    /**
     * Limits handed to the Q editor; the initial, minimum and maximum Q values are stepped within
     * 3 to 12.
     */
    private static final LowerUpper Q_CONFIG_BOUNDS = new LowerUpper(3, 12);// value
    /**
     * Limits for the toggle-rounds stepper, from 0 to 50.
     */
    private static final LowerUpper TOGGLE_ROUNDS_CONFIG_BOUNDS = new LowerUpper(0, 50);// value
    /**
     * Limits for the sensitivity stepper; both ends are negative, from -85 to -20.
     */
    private static final LowerUpper SENSITIVITY_CONFIG_BOUNDS = new LowerUpper(-85, -20);// dBm

    /* Characteristics of the blob. */
    public static final int START_COLOR = Color.parseColor("#FF8b8b8b");
    /**
     * Returned by getBlobEndColor as the far end of the blob gradient, paired with START_COLOR.
     */
    public static final int END_COLOR = Color.parseColor("#00FFFFFF");

    /**
     * Links each session radio button id to a session number from 0 to 3. Because the map is
     * bidirectional, the inverse view finds the button to check for a stored session, and the
     * forward view turns a checked id back into its number.
     */
    private static final ImmutableBiMap<Integer, Integer> SESSION_ID_TO_BUTTON_MAP = ImmutableBiMap.of(
            R.id.basicRfidConfigureSessionButton0, 0, R.id.basicRfidConfigureSessionButton1, 1,
            R.id.basicRfidConfigureSessionButton2, 2, R.id.basicRfidConfigureSessionButton3, 3);

    private View mRootView;

    /**
     * Snapshot of the string passed in. finishActivity compares against it, so it must not change
     * after onCreateView.
     */
    private String mOriginalSerializedInstanceState;
    /**
     * Starts as the passed-in string and is replaced only by updateSerializedState. If nothing is
     * edited it stays the passed-in value, which may be null.
     */
    private String mSerializedInstanceState;
    private int mSessionSetting;
    private double mVolumeSetting;
    private boolean mPowersave;
    /**
     * Used before initialize runs. It stays in effect if the input carries no config and the
     * default type is also rejected.
     */
    private LocalizedInventoryTypes mInventoryType = LocalizedInventoryTypes.LOCATE_DISTANCE;
    private LocalizedSoundTypes mSoundType;
    private double mPowerLevelWrite;
    private int mSensitivityWrite;
    private boolean mSetListenBeforeTalk;
    private boolean mListenBeforeTalk;
    private int mMinTidBytes;
    private int mMaxTidBytes;
    private int mMinReservedBytes;
    private int mMaxReservedBytes;
    private boolean mContinual;
    private boolean mReportRssi;
    private boolean mDetailedPerReadData;
    private int mHistoryIntervalMSec;
    private int mHistoryDepth;
    private byte[] mSelectMask;
    private int mSelectMaskBitLength;
    private int mSelectOffset;
    private UgiRfidConfiguration.MemoryBank mSelectBank;
    /**
     * Handed to mQUiHandler. buildConfig later serializes whatever this same reference holds.
     */
    private InitialMinMax mQConfigurationValues;
    private InitialMinMax mPowerConfigurationValues;

    /**
     * Recreated each time buildConfigurationBasedUi runs, so after a type change it reflects the
     * current fields.
     */
    private InitialMinMaxUi mPowerUiHandler;
    private InitialMinMaxUi mQUiHandler;
    private boolean mReportSubsequentFinds;

    private int mSensitivity;
    private int mToggleRounds;
    private ValuePlusMinus mToggleRoundsUiHandler;
    private ValuePlusMinus mSensitivityUiHandler;
    private boolean mReadUserMemory;

    /**
     * Volume starts at full scale (1.0 on the 0..1 range the slider uses). Powersave and
     * user-memory reading start off; a deserialized config can override all three.
     */
    public BasicRfidConfigureFragment() {
        mVolumeSetting = 1.0;
        mPowersave = false;
        mReadUserMemory = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated unattached; the base class then sets it up to draw the blob
        // background.
        mRootView = inflater.inflate(R.layout.basicrfid_configure_fragment, container, false);
        super.setDynamicBackground(mRootView);

        // The same extra key is used for the result in finishActivity, so callers read and write
        // one name.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            mSerializedInstanceState = intent.getStringExtra("com.nordalio.discovergrok.BasicRfidFragment.serializedConfig");
        } else {
            mSerializedInstanceState = null;
        }

        Log.d(TAG, "Passed-in state: " + mSerializedInstanceState);

        // Must be taken before any listener can call updateSerializedState, or the change check
        // would compare the edited string with itself.
        mOriginalSerializedInstanceState = mSerializedInstanceState;

        /* Go back when the 'back' button is pressed. */
        ImageButton backButton = (ImageButton) mRootView.findViewById(R.id.basicRfidConfigureBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the current configuration through the activity result instead of simply
                // closing the activity.
                finishActivity();
            }
        });

        // Runs only after the passed-in string is known, because initialize reads it to fill the
        // fields that the widgets display.
        initializeAndBuildUiFromInstanceState(mRootView, mSerializedInstanceState);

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
    public Point getUpperLeftBlobLocation(int screenX, int screenY) {
        // The blob's top-left corner is fixed at x 0, y 100, whatever the screen size.
        return new Point(0, 100);
    }

    @Override
    public Point getLowerRightBlobLocation(int screenX, int screenY) {
        // Scales with the screen. For a 1080 by 1920 screen it gives x 810 (1080 × 0.75) and y
        // 1651 (1920 × 0.86 = 1651.2, truncated).
        return new Point((int) (screenX * .75f), (int) (screenY * .86f));
    }

    /**
     * Always returns RESULT_OK with the current string, even when nothing was edited. The caller
     * tells a changed config apart through the separate flag extra.
     */
    protected void finishActivity() {
        Activity activity = getActivity();
        String serializedConfig = getSerializedInstanceState();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("com.nordalio.discovergrok.BasicRfidFragment.serializedConfig", serializedConfig);
        // The flag is added only when a string exists and differs from the passed-in one. A null
        // string, such as an empty input that was never edited, sends no flag.
        if ((serializedConfig != null) && !serializedConfig.equals(mOriginalSerializedInstanceState)) {
            returnIntent.putExtra("com.nordalio.discovergrok.BasicRfidFragment.configChangedFlag", true);
        }

        activity.setResult(Activity.RESULT_OK, returnIntent);
        // Finishing before the transition call still works, since the override applies to the
        // pending finish animation.
        activity.finish();

        activity.overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_exit_right);
    }

    /**
     * The order matters: initialize fills the fields that every build method reads, so it must run
     * first.
     */
    private void initializeAndBuildUiFromInstanceState(View v, String serializedInstanceState) {
        initialize(serializedInstanceState);
        buildInventoryTypeSpinner(v);
        buildVolumeSlider(v);
        buildReadUserMemoryToggle(v);
        buildConfigurationBasedUi(v);
    }

    /**
     * The inventory-type spinner runs these builders again after a type change. They are the
     * widgets whose values or enabled state depend on the chosen type.
     */
    private void buildConfigurationBasedUi(View v) {
        buildSoundTypeToggle(v);
        buildSessionSelector(v);
        buildPowerUi(v);
        buildQUi(v);
        buildToggleRoundsUi(v);
        buildSensitivityUi(v);
    }

    /**
     * Unlike the type-dependent widgets, this toggle is always enabled, so user-memory reading can
     * be changed for preset types too.
     */
    private void buildReadUserMemoryToggle(View v) {
        final ToggleButton readUserMemoryToggle = (ToggleButton) v
                .findViewById(R.id.basicRfidConfigureReadUserMemoryToggle);
        readUserMemoryToggle.setChecked(mReadUserMemory);
        readUserMemoryToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mReadUserMemory = isChecked;
                updateSerializedState();
            }
        });
    }

    /**
     * If there is nothing to deserialize, or the parse fails, the fields are loaded from the
     * default inventory type.
     */
    private void initialize(String serializedInstanceState) {
        if (!deserializeConfig(serializedInstanceState)) {
            setConfigFromType(LocalizedInventoryTypes.DEFAULT_TYPE);
        }
    }

    /**
     * Returns false only for a null or empty string or a failed parse. Returns true otherwise,
     * including when the stored type had to be expanded from its preset.
     */
    private boolean deserializeConfig(String serializedInstanceState) {
        if (Strings.isNullOrEmpty(serializedInstanceState)) {
            /* We don't have a valid config. */
            return false;
        }

        /* So, we have a valid config - deserialize the state: */
        BasicRfidConfiguration basicRfidConfiguration = BasicRfidConfiguration.deserialize(serializedInstanceState);
        // A null from deserialize means the string could not be parsed. The caller then falls back
        // to the default type.
        if (basicRfidConfiguration == null) {
            return false;
        }

        // Volume, powersave and user-memory reading are restored for every type, because the
        // presets do not define them.
        mVolumeSetting = basicRfidConfiguration.getVolume();
        mPowersave = basicRfidConfiguration.wantsPowersave();
        mReadUserMemory = basicRfidConfiguration.wantsReadUserMemory();

        LocalizedInventoryTypes inventoryType = basicRfidConfiguration.getInventoryType();
        // Only a manual configuration carries its own radio settings. For a preset type, the
        // stored values are ignored and the preset's defaults are loaded instead.
        if (Objects.equal(LocalizedInventoryTypes.MANUAL_CONFIGURATION, basicRfidConfiguration.getInventoryType())) {
            /* Use the info from the config: */
            mInventoryType = inventoryType;
            mSoundType = basicRfidConfiguration.getSoundType();
            mSessionSetting = basicRfidConfiguration.getSession();
            mPowerConfigurationValues = basicRfidConfiguration.getPowerSettings();
            mQConfigurationValues = basicRfidConfiguration.getQSettings();
            mToggleRounds = basicRfidConfiguration.getToggleRounds();
            mSensitivity = basicRfidConfiguration.getSensitivity();
            mReportSubsequentFinds = basicRfidConfiguration.wantsReportSubsequentFinds();
            mPowerLevelWrite = basicRfidConfiguration.getPowerLevelWrite();
            mSensitivityWrite = basicRfidConfiguration.getSensitivityWrite();
            mSetListenBeforeTalk = basicRfidConfiguration.wantsSetListenBeforeTalk();
            mListenBeforeTalk = basicRfidConfiguration.wantsListenBeforeTalk();
            mMinTidBytes = basicRfidConfiguration.getMinTidBytes();
            mMaxTidBytes = basicRfidConfiguration.getMaxTidBytes();
            mMinReservedBytes = basicRfidConfiguration.getMinReservedBytes();
            mMaxReservedBytes = basicRfidConfiguration.getMaxReservedBytes();
            mContinual = basicRfidConfiguration.wantsContinual();
            mReportRssi = basicRfidConfiguration.wantsReportRssi();
            mDetailedPerReadData = basicRfidConfiguration.wantsDetailedPerReadData();
            mHistoryIntervalMSec = basicRfidConfiguration.getHistoryIntervalMSec();
            mHistoryDepth = basicRfidConfiguration.getHistoryDepth();
            mSelectMask = basicRfidConfiguration.getSelectMask();
            mSelectMaskBitLength = basicRfidConfiguration.getSelectMaskBitLength();
            mSelectOffset = basicRfidConfiguration.getSelectOffset();
            mSelectBank = basicRfidConfiguration.getSelectBank();
        } else {
            /* We need to build up the config from the type: */
            setConfigFromType(basicRfidConfiguration.getInventoryType());
        }

        // True even when setConfigFromType found no defaults and finished the activity, so
        // initialize does not retry with the default type.
        return true;
    }

    private String serializeConfig() {
        return buildConfig().serialize();
    }

    /**
     * Every editable field goes into the builder, so a new setting needs both a field here and a
     * with-call, or it will be lost on serialization.
     */
    private BasicRfidConfiguration buildConfig() {
        // @formatter:off
        return new BasicRfidConfiguration.Builder().withPowerSettings(mPowerConfigurationValues).withQSettings(mQConfigurationValues)
                .withToggleRounds(mToggleRounds).withSensitivity(mSensitivity).withSession(mSessionSetting).withVolume(mVolumeSetting)
                .withPowersave(mPowersave).withReadUserMemory(mReadUserMemory).withReportSubsequentFinds(mReportSubsequentFinds)
                .withInventoryType(mInventoryType).withSoundType(mSoundType).withPowerLevelWrite(mPowerLevelWrite)
                .withSensitivityWrite(mSensitivityWrite).withSetListenBeforeTalk(mSetListenBeforeTalk)
                .withListenBeforeTalk(mListenBeforeTalk).withMinTidBytes(mMinTidBytes).withMaxTidBytes(mMaxTidBytes)
                .withMinReservedBytes(mMinReservedBytes).withMaxReservedBytes(mMaxReservedBytes).withContinual(mContinual)
                .withReportRssi(mReportRssi).withDetailedPerReadData(mDetailedPerReadData)
                .withHistoryIntervalMSec(mHistoryIntervalMSec).withHistoryDepth(mHistoryDepth)
                .withSelectMask(mSelectMask).withSelectMaskBitLength(mSelectMaskBitLength).withSelectOffset(mSelectOffset)
                .withSelectBank(mSelectBank).build();
        // @formatter:on
    }

    /**
     * For preset types, copies every radio setting from the library's defaults for that type. For
     * the manual type, only the type is changed and the current values are kept, so switching to
     * manual starts from the last preset's numbers.
     */
    private void setConfigFromType(LocalizedInventoryTypes type) {
        // Fall back to the default type for anything unexpected:
        switch (type) {
        case LOCATE_DISTANCE:
        case INVENTORY_DISTANCE:
        case LOCATE_SHORT_RANGE:
        case INVENTORY_SHORT_RANGE:
        case LOCATE_VERY_SHORT_RANGE:
            /* These values are good. */
            break;
        case MANUAL_CONFIGURATION:
            mInventoryType = type;
            return;
        default:
            Log.w(TAG, "Illegal inventory type passed to setConfigFromType, using default: " + type);

            // Anything outside the listed cases is logged and replaced by LOCATE_DISTANCE, whose
            // defaults are then loaded.
            type = LocalizedInventoryTypes.LOCATE_DISTANCE;
        }

        UgiRfidConfiguration originalDefaults = type.getOriginalInventoryType();
        Log.d(TAG, "Defaults: " + originalDefaults);
        // With no defaults to copy, the activity is closed with the current string and every
        // setting field is left as it was.
        if (originalDefaults == null) {
            finishActivity();
            return;
        }

        mInventoryType = type;
        // Turns the library's sound type into the localized enum used by the sound button. That
        // button later calls toString on the result.
        mSoundType = LocalizedSoundTypes.ORIGINAL_MAP.get(originalDefaults.getSoundType());
        mSessionSetting = originalDefaults.getSession();
        mSensitivity = originalDefaults.getSensitivity();
        // The power levels are cast to int, so any fractional part is dropped; for example, 29.5
        // would be stored as 29.
        mPowerConfigurationValues = new InitialMinMax((int) originalDefaults.getInitialPowerLevel(), (int) originalDefaults.getMinPowerLevel(),
                (int) originalDefaults.getMaxPowerLevel());
        mQConfigurationValues = new InitialMinMax(originalDefaults.getInitialQValue(), originalDefaults.getMinQValue(), originalDefaults.getMaxQValue());
        mToggleRounds = originalDefaults.getRoundsWithNoFindsToToggleAB();
        mReportSubsequentFinds = originalDefaults.wantsReportSubsequentFinds();
        mPowerLevelWrite = originalDefaults.getPowerLevelWrite();
        mSensitivityWrite = originalDefaults.getSensitivityWrite();
        mSetListenBeforeTalk = originalDefaults.getSetListenBeforeTalk();
        mListenBeforeTalk = originalDefaults.getListenBeforeTalk();
        mMinTidBytes = originalDefaults.getMinTidBytes();
        mMaxTidBytes = originalDefaults.getMaxTidBytes();
        mMinReservedBytes = originalDefaults.getMinReservedBytes();
        mMaxReservedBytes = originalDefaults.getMaxReservedBytes();
        mContinual = originalDefaults.wantsContinual();
        mReportRssi = originalDefaults.wantsReportRssi();
        mDetailedPerReadData = originalDefaults.wantsDetailedPerReadData();
        mHistoryIntervalMSec = originalDefaults.getHistoryIntervalMSec();
        mHistoryDepth = originalDefaults.getHistoryDepth();
        mSelectMask = originalDefaults.getSelectMask();
        mSelectMaskBitLength = originalDefaults.getSelectMaskBitLength();
        mSelectOffset = originalDefaults.getSelectOffset();
        mSelectBank = originalDefaults.getSelectBank();
    }

    private void buildInventoryTypeSpinner(final View v) {
        final Spinner typeSpinner = (Spinner) v.findViewById(R.id.basicRfidConfigureTypeSpinner);

        // Setup the adapter
        ArrayAdapter<LocalizedInventoryTypes> adapter = new ArrayAdapter<LocalizedInventoryTypes>(getActivity(), R.layout.centered_text,
                LocalizedInventoryTypes.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        // Shows the type chosen by initialize. The listener is attached afterwards, so this call
        // does not go through it directly.
        typeSpinner.setSelection(adapter.getPosition(mInventoryType), true);

        // Set the click listener
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from values() in the same order, so a position maps
                // straight to its enum constant.
                LocalizedInventoryTypes type = LocalizedInventoryTypes.values()[position];
                setConfigFromType(type);
                // Reloading the type changes the fields, so the dependent widgets are rebuilt to
                // show the new values and their manual-only state.
                buildConfigurationBasedUi(v);
                updateSerializedState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.w(TAG, "onNothingSelected() called by the type spinner.  Ignoring.");
            }
        });
    }

    /**
     * The string is rebuilt from all fields on every change, not patched, so it always matches the
     * full field state.
     */
    protected void updateSerializedState() {
        mSerializedInstanceState = serializeConfig();
    }

    private void buildVolumeSlider(View v) {
        SeekBar volumeSlider = (SeekBar) v.findViewById(R.id.basicRfidConfigureVolumeSlider);
        // The 0..1 volume becomes a 0..100 progress value; for example, 0.75 becomes 75.
        volumeSlider.setProgress((int) (mVolumeSetting * 100));
        volumeSlider.setMax(100);
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Read only when the drag ends, so a drag makes one update. A progress of 42
                // stores about 0.42.
                mVolumeSetting = 0.01f * (double) seekBar.getProgress();
                updateSerializedState();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // We don't care about this event.
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // We don't care about this event.
            }
        });
    }

    private void buildSoundTypeToggle(View v) {
        Button soundTypeButton = (Button) v.findViewById(R.id.basicRfidConfigureAudioTypeButton);
        soundTypeButton.setText(mSoundType.toString());
        soundTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle map gives the next sound type in its cycle. The label and the
                // serialized state follow the new value.
                mSoundType = LocalizedSoundTypes.SOUND_TOGGLE_MAP.get(mSoundType);
                ((Button) v).setText(mSoundType.toString());
                updateSerializedState();
            }
        });
        // The button always shows the current sound type but responds to clicks only in manual
        // mode.
        setUiEnabledIfManual(soundTypeButton);
    }

    private void setUiEnabledIfManual(View view) {
        view.setEnabled(mInventoryType.equals(LocalizedInventoryTypes.MANUAL_CONFIGURATION));
    }

    /**
     * INVISIBLE rather than GONE, so the layout does not shift when steppers appear or hide on a
     * type change.
     */
    private void setUiVisibleIfManual(View view) {
        view.setVisibility(mInventoryType.equals(LocalizedInventoryTypes.MANUAL_CONFIGURATION) ? View.VISIBLE : View.INVISIBLE);
    }

    private void buildSessionSelector(View v) {
        RadioGroup sessionRadioGroup = (RadioGroup) v.findViewById(R.id.basicRfidConfigureSessionButtons);

        // The inverse map turns the stored session number back into the radio button id to check.
        sessionRadioGroup.check(SESSION_ID_TO_BUTTON_MAP.inverse().get(mSessionSetting));
        sessionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button id is mapped back to its session number before reserializing.
                mSessionSetting = SESSION_ID_TO_BUTTON_MAP.get(checkedId);
                updateSerializedState();
            }
        });
        // Each session button is enabled only in manual mode, so preset sessions show but cannot
        // be changed.
        for (int i = 0; i < sessionRadioGroup.getChildCount(); i++) {
            setUiEnabledIfManual(sessionRadioGroup.getChildAt(i));
        }
    }

    /**
     * The value texts always show the power settings, while the plus-minus controls appear only
     * for the manual type.
     */
    private void buildPowerUi(View v) {
        /* Set up plus and minus buttons. */
        PlusMinus initialPowerPlus = (PlusMinus) v.findViewById(R.id.basicRfidConfigurePowerInitialPlusMinus);
        PlusMinus minPowerPlus = (PlusMinus) v.findViewById(R.id.basicRfidConfigurePowerMinPlusMinus);
        PlusMinus maxPowerPlus = (PlusMinus) v.findViewById(R.id.basicRfidConfigurePowerMaxPlusMinus);
        setUiVisibleIfManual(initialPowerPlus);
        setUiVisibleIfManual(minPowerPlus);
        setUiVisibleIfManual(maxPowerPlus);

        // The handler gets the bounds and the same InitialMinMax object that buildConfig
        // serializes. Its valuesChanged hook reserializes after each step.
        mPowerUiHandler = new InitialMinMaxUi(//
                POWER_CONFIG_BOUNDS, //
                mPowerConfigurationValues, //
                (TextView) v.findViewById(R.id.basicRfidConfigurePowerInitialValue), initialPowerPlus, //
                (TextView) v.findViewById(R.id.basicRfidConfigurePowerMinValue), minPowerPlus, //
                (TextView) v.findViewById(R.id.basicRfidConfigurePowerMaxValue), maxPowerPlus //
        ) {
            @Override
            void valuesChanged() {
                updateSerializedState();
            }
        };
    }

    private void buildQUi(View v) {
        /* Set up plus and minus buttons. */
        PlusMinus initialQPlus = (PlusMinus) v.findViewById(R.id.basicRfidConfigureQInitialPlusMinus);
        PlusMinus minQPlus = (PlusMinus) v.findViewById(R.id.basicRfidConfigureQMinPlusMinus);
        PlusMinus maxQPlus = (PlusMinus) v.findViewById(R.id.basicRfidConfigureQMaxPlusMinus);
        setUiVisibleIfManual(initialQPlus);
        setUiVisibleIfManual(minQPlus);
        setUiVisibleIfManual(maxQPlus);

        // Same wiring as the power editor, using the Q bounds and the Q values object.
        mQUiHandler = new InitialMinMaxUi(//
                Q_CONFIG_BOUNDS, //
                mQConfigurationValues, //
                (TextView) v.findViewById(R.id.basicRfidConfigureQInitialValue), initialQPlus, //
                (TextView) v.findViewById(R.id.basicRfidConfigureQMinValue), minQPlus, //
                (TextView) v.findViewById(R.id.basicRfidConfigureQMaxValue), maxQPlus //
        ) {
            @Override
            void valuesChanged() {
                updateSerializedState();
            }
        };

    }

    private void buildToggleRoundsUi(View v) {
        /* Set up plus and minus buttons. */
        PlusMinus toggleRoundsPlus = (PlusMinus) v.findViewById(R.id.basicRfidConfigureToggleRoundsPlusMinus);
        setUiVisibleIfManual(toggleRoundsPlus);

        // The stepper starts from the current toggle-rounds value and is limited to 0..50.
        // updateValue stores each new value and reserializes.
        mToggleRoundsUiHandler = new ValuePlusMinus((TextView) v.findViewById(R.id.basicRfidConfigureToggleRoundsValue), //
                toggleRoundsPlus, mToggleRounds, TOGGLE_ROUNDS_CONFIG_BOUNDS) {
            @Override
            void updateValue(int newValue) {
                mToggleRounds = newValue;
                updateSerializedState();
            }
        };
    }

    private void buildSensitivityUi(View v) {
        /* Set up plus and minus buttons. */
        PlusMinus sensitivityPlus = (PlusMinus) v.findViewById(R.id.basicRfidConfigureSensitivityPlusMinus);
        setUiVisibleIfManual(sensitivityPlus);

        // The stepper starts from the current sensitivity and is limited to -85..-20 dBm. Each new
        // value is stored in mSensitivity before reserializing.
        mSensitivityUiHandler = new ValuePlusMinus((TextView) v.findViewById(R.id.basicRfidConfigureSensitivityValue), //
                sensitivityPlus, mSensitivity, SENSITIVITY_CONFIG_BOUNDS) {
            @Override
            void updateValue(int newValue) {
                mSensitivity = newValue;
                updateSerializedState();
            }
        };
    }

    /**
     * Read by finishActivity to build the result. The value is null when no string was passed in
     * and nothing was edited.
     */
    public String getSerializedInstanceState() {
        return mSerializedInstanceState;
    }
}
