/*
 * Hosts a LocateItemFragment and passes reader connection-state changes to it once the base
 * activity has handled them; both createFragment and noteFragment set _fragment.
 */
package com.nordalio.discovergrok.ui.locate.item;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class LocateItemActivity extends SingleFragmentActivity {

    @Override
    protected DiscoverGrokFragment createFragment() {
        _fragment = new LocateItemFragment();
        return _fragment;
    }

    LocateItemFragment _fragment;

    @Override
    protected void noteFragment(DiscoverGrokFragment f) {
        super.noteFragment(f);
        _fragment = (LocateItemFragment) f;
    }

    @Override
    public void connectionStateChanged(Ugi.ConnectionStates newState) {
        super.connectionStateChanged(newState);
        // Notifications that arrive before either method has set the fragment are dropped.
        if (_fragment != null) {
            _fragment.connectionStateChanged(newState);
        }
    }
}

/* vim: set tabstop=4 expandtab : */
