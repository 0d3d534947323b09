/*
 * Hosts a single LocateFragment and keeps a typed reference to it in _fragment, whether the
 * fragment was just created or handed in through noteFragment.
 */
package com.nordalio.discovergrok.ui.locate;

import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class LocateActivity extends SingleFragmentActivity {

    LocateFragment _fragment;

	@Override
	protected DiscoverGrokFragment createFragment() {
        _fragment = new LocateFragment();
		return _fragment;
	}

    @Override
    protected void noteFragment(DiscoverGrokFragment frag) {
        super.noteFragment(frag);
        _fragment = (LocateFragment)frag;
    }
}
