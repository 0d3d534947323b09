/*
 * Hosts one BasicRfidTagDetailFragment and passes each connection-state change on to it after the
 * base activity has handled the change.
 */
package com.nordalio.discovergrok.ui.basicRfid.tagDetail;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class BasicRfidTagDetailActivity extends SingleFragmentActivity {

    BasicRfidTagDetailFragment _fragment;

    @Override
    protected DiscoverGrokFragment createFragment() {
        _fragment = new BasicRfidTagDetailFragment();
        return _fragment;
    }

    @Override
    protected void noteFragment(DiscoverGrokFragment frag) {
        super.noteFragment(frag);
        _fragment = (BasicRfidTagDetailFragment) frag;
    }

    @Override
    public void connectionStateChanged(Ugi.ConnectionStates state) {
        super.connectionStateChanged(state);
        // Skips forwarding while no fragment has been created or noted yet, so an early state
        // change is simply dropped.
        if (null != _fragment) {
            _fragment.connectionStateChanged(state);
        }
    }

}
