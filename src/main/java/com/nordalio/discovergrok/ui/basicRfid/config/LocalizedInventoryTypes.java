/*
 * Pairs each selectable inventory preset from UgiRfidConfiguration with a display name read from
 * string resources through the app-wide context. Names are resolved once, when the enum class is
 * first initialized, so the context must be available by then and later locale changes are not
 * picked up.
 */
package com.nordalio.discovergrok.ui.basicRfid.config;

import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;

public enum LocalizedInventoryTypes {
    /**
     * Has no preset behind it, so getOriginalInventoryType returns null for it and callers must
     * handle that.
     */
    MANUAL_CONFIGURATION(null, R.string.inventory_type_manual_configuration),
    LOCATE_DISTANCE(UgiRfidConfiguration.LOCATE_DISTANCE, R.string.inventory_type_locate_distance),
    INVENTORY_SHORT_RANGE(UgiRfidConfiguration.INVENTORY_SHORT_RANGE, R.string.inventory_type_inventory_short_range),
    INVENTORY_DISTANCE(UgiRfidConfiguration.INVENTORY_DISTANCE, R.string.inventory_type_inventory_distance),
    LOCATE_SHORT_RANGE(UgiRfidConfiguration.LOCATE_SHORT_RANGE, R.string.inventory_type_locate_short_range),
    LOCATE_VERY_SHORT_RANGE(UgiRfidConfiguration.LOCATE_VERY_SHORT_RANGE, R.string.inventory_type_locate_very_short_range);
    
    static final LocalizedInventoryTypes DEFAULT_TYPE = LOCATE_DISTANCE;
    
    private final UgiRfidConfiguration mOriginalInventoryType;
    private final String mLocalizedDisplayName;
    
    LocalizedInventoryTypes(UgiRfidConfiguration originalInventoryType, int displayNameResId) {
        mOriginalInventoryType = originalInventoryType;
        mLocalizedDisplayName = DiscoverGrokSingleton.getContext().getString(displayNameResId);
    }
    
    /**
     * Returns the display name so the constants can be handed straight to views or adapters that
     * render items with toString.
     */
    @Override
    public String toString() {
        return mLocalizedDisplayName;
    }
    
    public UgiRfidConfiguration getOriginalInventoryType() {
        return mOriginalInventoryType;
    }
    
    public String getLocalizedDisplayName() {
        return mLocalizedDisplayName;
    }
}
