/*
 * Hosts one DataItemFragment and keeps a reference to it, whether the fragment comes from
 * createFragment or is later passed to noteFragment.
 */
package com.nordalio.discovergrok.ui.data.item;

import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

/**
 * An activity for viewing/editing a single data item.
 */
public class DataItemActivity extends SingleFragmentActivity {
	
	DataItemFragment _fragment;
	
	@Override
	protected DiscoverGrokFragment createFragment() {
		_fragment = new DataItemFragment();
		return _fragment;
	}
	
	@Override
	protected void noteFragment( DiscoverGrokFragment fragment ) {
		super.noteFragment(fragment);
		// The cast requires the noted fragment to be a DataItemFragment, or it throws
		// ClassCastException.
		_fragment = (DataItemFragment)fragment;
	}
}
