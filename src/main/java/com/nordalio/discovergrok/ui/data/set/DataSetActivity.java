/*
 * Hosts a single DataSetFragment and keeps a typed reference to it, set both when createFragment
 * builds one and when the superclass passes one to noteFragment.
 */
package com.nordalio.discovergrok.ui.data.set;

import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class DataSetActivity extends SingleFragmentActivity {
    DataSetFragment _fragment;

    @Override
    protected DiscoverGrokFragment createFragment() {
        _fragment = new DataSetFragment();
        return _fragment;
    }

    @Override
    protected void noteFragment(DiscoverGrokFragment theFragment) {
        super.noteFragment(theFragment);
        _fragment = (DataSetFragment) theFragment;
    }
}
