/*
 * Shows the basic RFID configuration screen by handing the single-fragment activity base a new
 * BasicRfidConfigureFragment.
 */
package com.nordalio.discovergrok.ui.basicRfid.config;

import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class BasicRfidConfigureActivity extends SingleFragmentActivity {

	@Override
	protected DiscoverGrokFragment createFragment() {
		return new BasicRfidConfigureFragment();
	}

}
