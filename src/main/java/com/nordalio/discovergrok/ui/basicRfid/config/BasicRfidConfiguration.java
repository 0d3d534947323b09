/*
 * Holds the user's inventory settings as an immutable, serializable value and converts them to and
 * from the reader library's UgiRfidConfiguration. Instances come only from the nested Builder,
 * which starts empty, from an existing instance, or from a UgiRfidConfiguration plus a chosen
 * inventory type; build() hands it to the private constructor, which rejects any unset field
 * except the select mask. toRfidConfiguration maps the settings back to a reader configuration,
 * and serialize and deserialize store the object as Gson JSON. The select mask is copied on the
 * way into and out of an instance, so no caller shares the array an instance holds.
 */
package com.nordalio.discovergrok.ui.basicRfid.config;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.discovergrok.util.android.InitialMinMax;

import java.io.Serializable;
import java.util.Arrays;

public class BasicRfidConfiguration implements Serializable {
	/**
	 * Rounds-per-second cap sent to the reader when powersave is on; 0 is sent when it is off.
	 * Reading a reader configuration back, any nonzero cap turns powersave on, so a cap of 5 comes
	 * back as 20 after a round trip.
	 */
	private static final int POWERSAVE_MAX_ROUNDS_PER_SECOND = 20;
	
	private static final long serialVersionUID = -7202976644230027479L;
	public static final String TAG = BasicRfidConfiguration.class.getSimpleName();
	
	/**
	 * Initial, min and max for the power level and for the Q value; toRfidConfiguration uses them
	 * only in manual configuration.
	 */
	private final InitialMinMax mPowerSettings;
	private final InitialMinMax mQSettings;
	private final int mToggleRounds;
	private final int mSensitivity;
	private final int mSession;
	private final double mVolume;
	/**
	 * Decides in toRfidConfiguration between copying every tuning field and starting from a preset
	 * inventory type.
	 */
	private final LocalizedInventoryTypes mInventoryType;
	private final LocalizedSoundTypes mSoundType;
	private final boolean mPowersave;
	private final boolean mReadUserMemory;
	private final boolean mReportSubsequentFinds;
	private final double mPowerLevelWrite;
	private final int mSensitivityWrite;
	private final boolean mSetListenBeforeTalk;
	private final boolean mListenBeforeTalk;
	private final int mMinTidBytes;
	private final int mMaxTidBytes;
	private final int mMinReservedBytes;
	private final int mMaxReservedBytes;
	private final boolean mContinual;
	private final boolean mReportRssi;
	private final boolean mDetailedPerReadData;
	private final int mHistoryIntervalMSec;
	private final int mHistoryDepth;
	/**
	 * Held as a private copy and may be null; it is the only field the constructor lets stay
	 * unset.
	 */
	private final byte[] mSelectMask;
	private final int mSelectMaskBitLength;
	private final int mSelectOffset;
	private final UgiRfidConfiguration.MemoryBank mSelectBank;
	
	/**
	 * User memory byte range requested when mReadUserMemory is true; both limits are 0 otherwise.
	 * On the way back, any minimum above 0 counts as reading user memory.
	 */
	private static final int READ_USER_MEMORY_MIN_USER_BYTES = 4;
	private static final int READ_USER_MEMORY_MAX_USER_BYTES = 128;
	
	/**
	 * Each Preconditions.checkNotNull throws NullPointerException when that builder field was
	 * never set, and boxed values are unboxed after the check, so build() on a fresh Builder()
	 * fails at the first missing field. Only mSelectMask may stay null.
	 */
	private BasicRfidConfiguration(Builder builder) {
		mPowerSettings = Preconditions.checkNotNull(builder.mPowerSettings);
		mQSettings = Preconditions.checkNotNull(builder.mQSettings);
		mToggleRounds = Preconditions.checkNotNull(builder.mToggleRounds);
		mSensitivity = Preconditions.checkNotNull(builder.mSensitivity);
		mSession = Preconditions.checkNotNull(builder.mSession);
		mVolume = Preconditions.checkNotNull(builder.mVolume);
		mPowersave = Preconditions.checkNotNull(builder.mPowersave);
		mReadUserMemory = Preconditions.checkNotNull(builder.mReadUserMemory);
		mInventoryType = Preconditions.checkNotNull(builder.mInventoryType);
		mSoundType = Preconditions.checkNotNull(builder.mSoundType);
		mReportSubsequentFinds = Preconditions.checkNotNull(builder.mReportSubsequentFinds);
		mPowerLevelWrite = Preconditions.checkNotNull(builder.mPowerLevelWrite);
		mSensitivityWrite = Preconditions.checkNotNull(builder.mSensitivityWrite);
		mSetListenBeforeTalk = Preconditions.checkNotNull(builder.mSetListenBeforeTalk);
		mListenBeforeTalk = Preconditions.checkNotNull(builder.mListenBeforeTalk);
		mMinTidBytes = Preconditions.checkNotNull(builder.mMinTidBytes);
		mMaxTidBytes = Preconditions.checkNotNull(builder.mMaxTidBytes);
		mMinReservedBytes = Preconditions.checkNotNull(builder.mMinReservedBytes);
		mMaxReservedBytes = Preconditions.checkNotNull(builder.mMaxReservedBytes);
		mContinual = Preconditions.checkNotNull(builder.mContinual);
		mReportRssi = Preconditions.checkNotNull(builder.mReportRssi);
		mDetailedPerReadData = Preconditions.checkNotNull(builder.mDetailedPerReadData);
		mHistoryIntervalMSec = Preconditions.checkNotNull(builder.mHistoryIntervalMSec);
		mHistoryDepth = Preconditions.checkNotNull(builder.mHistoryDepth);
		mSelectMask = nullOrCopy(builder.mSelectMask);
		mSelectMaskBitLength = Preconditions.checkNotNull(builder.mSelectMaskBitLength);
		mSelectOffset = Preconditions.checkNotNull(builder.mSelectOffset);
		mSelectBank = Preconditions.checkNotNull(builder.mSelectBank);
	}
	
	/**
	 * Returns null for null, otherwise a new array with the same length and contents; static so
	 * the Builder uses it too.
	 */
	public static byte[] nullOrCopy(byte[] array) {
		if (array == null) {
			return null;
		}
		return Arrays.copyOf(array, array.length);
	}

	// ============================================================
	// Simple getters and other public methods
	
	public InitialMinMax getPowerSettings() { return mPowerSettings; }
	public InitialMinMax getQSettings() { return mQSettings; }
	public int getToggleRounds() { return mToggleRounds; }
	public int getSensitivity() { return mSensitivity; }
	public int getSession() { return mSession; }
	public double getVolume() { return mVolume; }
	public LocalizedInventoryTypes getInventoryType() { return mInventoryType; }
	public LocalizedSoundTypes getSoundType() { return mSoundType; }
	public boolean wantsPowersave() { return mPowersave; }
	public boolean wantsReadUserMemory() { return mReadUserMemory; }
	public double getPowerLevelWrite() { return mPowerLevelWrite; }
	public int getSensitivityWrite() { return mSensitivityWrite; }
	public boolean wantsReportSubsequentFinds() { return mReportSubsequentFinds; }
	public boolean wantsSetListenBeforeTalk() { return mSetListenBeforeTalk; }
	public boolean wantsListenBeforeTalk() { return mListenBeforeTalk; }
	public int getMinTidBytes() { return mMinTidBytes; }
	public int getMaxTidBytes() { return mMaxTidBytes; }
	public int getMinReservedBytes() { return mMinReservedBytes; }
	public int getMaxReservedBytes() { return mMaxReservedBytes; }
	public boolean wantsContinual() { return mContinual; }
	public boolean wantsReportRssi() { return mReportRssi; }
	public boolean wantsDetailedPerReadData() { return mDetailedPerReadData; }
	public int getHistoryIntervalMSec() { return mHistoryIntervalMSec; }
	public int getHistoryDepth() { return mHistoryDepth; }
	/**
	 * Returns a fresh copy, so changes made by the caller don't reach this instance.
	 */
	public byte[] getSelectMask() { return mSelectMask == null ? null : Arrays.copyOf(mSelectMask, mSelectMask.length); }
	public int getSelectMaskBitLength() { return mSelectMaskBitLength; }
	public int getSelectOffset() { return mSelectOffset; }
	public UgiRfidConfiguration.MemoryBank getSelectBank() { return mSelectBank; }
	
	/**
	 * Returns null for a null or empty string and for malformed JSON, which is logged as a
	 * warning, so callers must handle null. Gson fills the fields directly instead of going
	 * through the Builder, so the constructor's null checks are not applied to the result.
	 */
	public static BasicRfidConfiguration deserialize(String string) {
		if (Strings.isNullOrEmpty(string)) {
			return null;
		}
		Gson gson = new Gson();
		BasicRfidConfiguration config = null;
		try {
			config = gson.fromJson(string, BasicRfidConfiguration.class);
		} catch (JsonSyntaxException ex) {
			Log.w(TAG, "While deserializing configuration: ", ex);
		}
		return config;
	}
	
	/**
	 * JSON keys are the declared field names, such as mPowerSettings, so renaming a field stops
	 * deserialize from restoring that value from strings written earlier.
	 */
	public String serialize() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	/**
	 * Builds in two stages: the first chooses the base configuration, the second applies the
	 * settings that hold for every inventory type.
	 */
	public UgiRfidConfiguration toRfidConfiguration() {
		UgiRfidConfiguration.Builder builder;
		// Manual configuration starts from the default builder and copies every tuning field. Any
		// other type starts from the preset of its original inventory type, so the stored power,
		// Q, sensitivity, session, select and other tuning values are not used.
		if (mInventoryType.equals(LocalizedInventoryTypes.MANUAL_CONFIGURATION)) {
			builder = new UgiRfidConfiguration.Builder()
				.withInitialQValue(mQSettings.getInitial())
				.withMaxQValue(mQSettings.getMax())
				.withMinQValue(mQSettings.getMin())
				.withInitialPowerLevel(mPowerSettings.getInitial())
				.withMaxPowerLevel(mPowerSettings.getMax())
				.withMinPowerLevel(mPowerSettings.getMin())
				.withSensitivity(mSensitivity)
				.withSensitivityWrite(mSensitivityWrite)
				.withPowerLevelWrite(mPowerLevelWrite)
				.withSession(mSession)
				.withRoundsWithNoFindsToToggleAB(mToggleRounds)
				.withSetListenBeforeTalk(mSetListenBeforeTalk)
				.withListenBeforeTalk(mListenBeforeTalk)
				.withMinTidBytes(mMinTidBytes)
				.withMaxTidBytes(mMaxTidBytes)
				.withMinReservedBytes(mMinReservedBytes)
				.withMaxReservedBytes(mMaxReservedBytes)
				.withContinual(mContinual)
				.withReportRssi(mReportRssi)
				.withDetailedPerReadData(mDetailedPerReadData)
				.withHistoryIntervalMSec(mHistoryIntervalMSec)
				.withHistoryDepth(mHistoryDepth)
				.withSelectMask(mSelectMask)
				.withSelectMaskBitLength(mSelectMaskBitLength)
				.withSelectOffset(mSelectOffset)
				.withSelectBank(mSelectBank);
		} else {
			builder = new UgiRfidConfiguration.Builder(mInventoryType.getOriginalInventoryType());
		}
		// Applied in both branches after the base is chosen. Example: mReadUserMemory true and
		// mPowersave false give user bytes 4 to 128 and a rounds cap of 0.
		builder.withSoundType(mSoundType.getOriginalType())
			.withReportSubsequentFinds(mReportSubsequentFinds)
			.withMinUserBytes(mReadUserMemory ? READ_USER_MEMORY_MIN_USER_BYTES : 0)
			.withMaxUserBytes(mReadUserMemory ? READ_USER_MEMORY_MAX_USER_BYTES : 0)
			.withMaxRoundsPerSecond(mPowersave ? POWERSAVE_MAX_ROUNDS_PER_SECOND : 0)
			.withVolume(mVolume);
		return builder.build();
	}
	
	// ============================================================
	// Builder class
	
	public static class Builder {
		/**
		 * Fields are boxed so that null marks a value not yet set, which the constructor rejects.
		 */
		private InitialMinMax mPowerSettings;
		private InitialMinMax mQSettings;
		private Integer mToggleRounds;
		private Integer mSensitivity;
		private Integer mSession;
		private Double mVolume;
		private Boolean mPowersave;
		private Boolean mReadUserMemory;
		private LocalizedInventoryTypes mInventoryType;
		private LocalizedSoundTypes mSoundType;
		private Boolean mReportSubsequentFinds;
		private Double mPowerLevelWrite;
		private Integer mSensitivityWrite;
		private Boolean mSetListenBeforeTalk;
		private Boolean mListenBeforeTalk;
		private Integer mMinTidBytes;
		private Integer mMaxTidBytes;
		private Integer mMinReservedBytes;
		private Integer mMaxReservedBytes;
		private Boolean mContinual;
		private Boolean mReportRssi;
		private Boolean mDetailedPerReadData;
		private Integer mHistoryIntervalMSec;
		private Integer mHistoryDepth;
		private byte[] mSelectMask;
		private Integer mSelectMaskBitLength;
		private Integer mSelectOffset;
		private UgiRfidConfiguration.MemoryBank mSelectBank;
		
		/**
		 * Leaves every field null; all of them except the select mask must be set through their
		 * with methods before build().
		 */
		public Builder() {
			super();
		}
		
		/**
		 * Copies every value from an existing instance so a few can be changed and a new instance
		 * built; the select mask arrives as a copy from the getter.
		 */
		public Builder(BasicRfidConfiguration basicRfidConfiguration) {
			mPowerSettings = basicRfidConfiguration.getPowerSettings();
			mQSettings = basicRfidConfiguration.getQSettings();
			mToggleRounds = basicRfidConfiguration.getToggleRounds();
			mSensitivity = basicRfidConfiguration.getSensitivity();
			mSession = basicRfidConfiguration.getSession();
			mVolume = basicRfidConfiguration.getVolume();
			mPowersave = basicRfidConfiguration.wantsPowersave();
			mReadUserMemory = basicRfidConfiguration.wantsReadUserMemory();
			mInventoryType = basicRfidConfiguration.getInventoryType();
			mSoundType = basicRfidConfiguration.getSoundType();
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
		}
		
		/**
		 * Takes its settings from a reader configuration, with the inventory type given separately
		 * by the caller.
		 */
		public Builder(LocalizedInventoryTypes inventoryType, UgiRfidConfiguration rfidConfiguration) {
			mReportSubsequentFinds = rfidConfiguration.wantsReportSubsequentFinds();
			// Maps the reader's sound type to its localized counterpart; if the lookup gives null,
			// build() throws.
			mSoundType = LocalizedSoundTypes.ORIGINAL_MAP.get(rfidConfiguration.getSoundType());
			mSession = rfidConfiguration.getSession();
			mSensitivity = rfidConfiguration.getSensitivity();
			// Power levels are narrowed with int casts to fit InitialMinMax, whose arguments are
			// initial, min and max in that order.
			mPowerSettings = new InitialMinMax((int)rfidConfiguration.getInitialPowerLevel(), (int)rfidConfiguration.getMinPowerLevel(), (int)rfidConfiguration.getMaxPowerLevel());
			mQSettings = new InitialMinMax(rfidConfiguration.getInitialQValue(), rfidConfiguration.getMinQValue(), rfidConfiguration.getMaxQValue());
			mPowerLevelWrite = rfidConfiguration.getPowerLevelWrite();
			mSensitivityWrite = rfidConfiguration.getSensitivityWrite();
			mToggleRounds = rfidConfiguration.getRoundsWithNoFindsToToggleAB();
			mVolume = rfidConfiguration.getVolume();
			// Derived flags: a nonzero rounds-per-second cap means powersave, and a minimum above
			// 0 user bytes means reading user memory. toRfidConfiguration writes them back as the
			// fixed values 20, and 4 to 128.
			mPowersave = rfidConfiguration.getMaxRoundsPerSecond() != 0;
			mReadUserMemory = rfidConfiguration.getMinUserBytes() > 0;
			mInventoryType = inventoryType;
			
			mSetListenBeforeTalk = rfidConfiguration.getSetListenBeforeTalk();
			mListenBeforeTalk = rfidConfiguration.getListenBeforeTalk();
			mMinTidBytes = rfidConfiguration.getMinTidBytes();
			mMaxTidBytes = rfidConfiguration.getMaxTidBytes();
			mMinReservedBytes = rfidConfiguration.getMinReservedBytes();
			mMaxReservedBytes = rfidConfiguration.getMaxReservedBytes();
			mContinual = rfidConfiguration.wantsContinual();
			mReportRssi = rfidConfiguration.wantsReportRssi();
			mDetailedPerReadData = rfidConfiguration.wantsDetailedPerReadData();
			mHistoryIntervalMSec = rfidConfiguration.getHistoryIntervalMSec();
			mHistoryDepth = rfidConfiguration.getHistoryDepth();
			// Not copied here; the constructor copies it at build().
			mSelectMask = rfidConfiguration.getSelectMask();
			mSelectMaskBitLength = rfidConfiguration.getSelectMaskBitLength();
			mSelectOffset = rfidConfiguration.getSelectOffset();
			mSelectBank = rfidConfiguration.getSelectBank();
		}
		
		public Builder withPowerSettings(InitialMinMax powerSettings) { mPowerSettings = powerSettings; return this; }
		public Builder withQSettings(InitialMinMax qSettings) { mQSettings = qSettings; return this; }
		public Builder withToggleRounds(int toggleRounds) { mToggleRounds = toggleRounds; return this; }
		public Builder withSensitivity(int sensitivity) { mSensitivity = sensitivity; return this; }
		public Builder withSession(int session) { mSession = session; return this; }
		public Builder withVolume(double volume) { mVolume = volume; return this; }
		public Builder withPowersave(boolean powersave) { mPowersave = powersave; return this; }
		public Builder withReadUserMemory(boolean readUserMemory) { mReadUserMemory = readUserMemory; return this; }
		public Builder withInventoryType(LocalizedInventoryTypes inventoryType) { mInventoryType = inventoryType; return this; }
		public Builder withSoundType(LocalizedSoundTypes soundType) { mSoundType = soundType; return this; }
		public Builder withReportSubsequentFinds(boolean reportSubsequentFinds) { mReportSubsequentFinds = reportSubsequentFinds; return this; }
		public Builder withPowerLevelWrite(double powerLevelWrite) { mPowerLevelWrite = powerLevelWrite; return this; }
		public Builder withSensitivityWrite(int sensitivityWrite) { mSensitivityWrite = sensitivityWrite; return this; }
		public Builder withSetListenBeforeTalk(boolean setListenBeforeTalk) { mSetListenBeforeTalk = setListenBeforeTalk; return this; }
		public Builder withListenBeforeTalk(boolean listenBeforeTalk) { mListenBeforeTalk = listenBeforeTalk; return this; }
		public Builder withMinTidBytes(int minTidBytes) { mMinTidBytes = minTidBytes; return this; }
		public Builder withMaxTidBytes(int maxTidBytes) { mMaxTidBytes = maxTidBytes; return this; }
		public Builder withMinReservedBytes(int minReservedBytes) { mMinReservedBytes = minReservedBytes; return this; }
		public Builder withMaxReservedBytes(int maxReservedBytes) { mMaxReservedBytes = maxReservedBytes; return this; }
		public Builder withContinual(boolean continual) { mContinual = continual; return this; }
		public Builder withReportRssi(boolean reportRssi) { mReportRssi = reportRssi; return this; }
		public Builder withDetailedPerReadData(boolean detailedPerReadData) { mDetailedPerReadData = detailedPerReadData; return this; }
		public Builder withHistoryIntervalMSec(int historyIntervalMSec) { mHistoryIntervalMSec = historyIntervalMSec; return this; }
		public Builder withHistoryDepth(int historyDepth) { mHistoryDepth = historyDepth; return this; }
		/**
		 * Copies the array so later changes by the caller don't reach the builder.
		 */
		public Builder withSelectMask(byte[] selectMask) { mSelectMask = nullOrCopy(selectMask); return this; }
		public Builder withSelectMaskBitLength(int selectMaskBitLength) { mSelectMaskBitLength = selectMaskBitLength; return this; }
		public Builder withSelectOffset(int selectOffset) { mSelectOffset = selectOffset; return this; }
		public Builder withSelectBank(UgiRfidConfiguration.MemoryBank selectBank) { mSelectBank = selectBank; return this; }

		/**
		 * Throws NullPointerException if any field other than the select mask is still null.
		 */
		public BasicRfidConfiguration build() { return new BasicRfidConfiguration(this); }
	}
}
