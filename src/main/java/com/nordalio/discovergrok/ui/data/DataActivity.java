/*
 * Hosts one DataFragment and keeps _fragment pointing at it, whether the fragment was created here
 * or noted by the base class.
 */
package com.nordalio.discovergrok.ui.data;

import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class DataActivity extends SingleFragmentActivity {

    DataFragment _fragment;

    @Override
    protected DiscoverGrokFragment createFragment() {
        _fragment = new DataFragment();
        return _fragment;
    }

    @Override
    protected void noteFragment(DiscoverGrokFragment frag) {
        super.noteFragment(frag);
        // The cast throws ClassCastException if a fragment of another type is noted.
        _fragment = (DataFragment) frag;
    }

}
