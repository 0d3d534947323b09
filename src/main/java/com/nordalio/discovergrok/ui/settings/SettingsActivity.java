/*
 * Hosts the settings screen: whenever the single-fragment activity base asks for its fragment,
 * this supplies a new SettingsFragment.
 */
package com.nordalio.discovergrok.ui.settings;

import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class SettingsActivity extends SingleFragmentActivity
{
    @Override
    protected DiscoverGrokFragment createFragment()
    {
        return new SettingsFragment();
    }
}
