/*
 * Hosts one LocateSetFragment and passes reader connection-state changes on to it after the base
 * activity has handled them.
 */
package com.nordalio.discovergrok.ui.locate.set;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class LocateSetActivity extends SingleFragmentActivity  {
    LocateSetFragment _fragment;

    @Override
    protected DiscoverGrokFragment createFragment() {
        _fragment = new LocateSetFragment();
        return _fragment;
    }

    @Override
    protected void noteFragment(DiscoverGrokFragment fragment) {
        super.noteFragment(fragment);
        // Refreshes the field from whatever fragment the base class notes, so later connection
        // changes reach the current fragment and not a stale one.
        _fragment = (LocateSetFragment) fragment;
    }

    @Override
    public void connectionStateChanged(Ugi.ConnectionStates newConnectionState) {
        super.connectionStateChanged(newConnectionState);
        // Take note of this in the fragment
        if (_fragment != null)
        {
            _fragment.connectionStateChanged(newConnectionState);
        }
    }

}
