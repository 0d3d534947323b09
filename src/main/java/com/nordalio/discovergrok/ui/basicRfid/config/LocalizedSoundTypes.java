/*
 * Wraps each SDK sound type with a localized display name resolved once at class initialization,
 * and offers two lookups: the next sound type in a fixed cycle and the wrapper for a given SDK
 * type.
 */
package com.nordalio.discovergrok.ui.basicRfid.config;

import com.google.common.collect.ImmutableMap;
import com.nordalio.api.UgiRfidConfiguration.SoundTypes;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;

public enum LocalizedSoundTypes {
    NONE(SoundTypes.NONE, R.string.sound_type_none),
    GEIGER(SoundTypes.GEIGER_COUNTER, R.string.sound_type_geiger),
    FIRST_FIND(SoundTypes.FIRST_FIND, R.string.sound_type_first_find);
    
    /**
     * Cycle used for toggling: NONE to GEIGER to FIRST_FIND and back to NONE. A new constant needs
     * an entry here, or a lookup for it returns null.
     */
    static final ImmutableMap<LocalizedSoundTypes, LocalizedSoundTypes> SOUND_TOGGLE_MAP =
            new ImmutableMap.Builder<LocalizedSoundTypes, LocalizedSoundTypes>()
                .put(NONE, GEIGER)
                .put(GEIGER, FIRST_FIND)
                .put(FIRST_FIND, NONE)
                .build();
    
    /**
     * Reverse of getOriginalType, mapping an SDK value back to its wrapper; ImmutableMap.of throws
     * at class initialization if a key repeats.
     */
    static final ImmutableMap<SoundTypes, LocalizedSoundTypes> ORIGINAL_MAP =
            ImmutableMap.of(
                    SoundTypes.NONE, NONE,
                    SoundTypes.GEIGER_COUNTER, GEIGER,
                    SoundTypes.FIRST_FIND, FIRST_FIND);
    
    private final SoundTypes mOriginalType;
    private final String mLocalizedDisplayName;
    
    private LocalizedSoundTypes(SoundTypes originalType, int resId) {
        mOriginalType = originalType;
        mLocalizedDisplayName = DiscoverGrokSingleton.getContext().getString(resId);
    }
    
    /**
     * Returns the localized name so the constants render directly in views.
     */
    @Override
    public String toString() {
        return mLocalizedDisplayName;
    }
    
    public SoundTypes getOriginalType() {
        return mOriginalType;
    }
}
