/*
 * Hosts a single BasicRfidFragment and forwards reader connection-state changes to it after the
 * base class has handled them.
 */
package com.nordalio.discovergrok.ui.basicRfid;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class BasicRfidActivity extends SingleFragmentActivity {

  BasicRfidFragment _fragment;


  @Override
  protected DiscoverGrokFragment createFragment() {
    _fragment = new BasicRfidFragment();
    return _fragment;
  }

  @Override
  protected void noteFragment(DiscoverGrokFragment fragment) {
    super.noteFragment(fragment);
    // Takes the fragment the base class supplies, including one it did not create here, so later
    // connection events still reach it.
    _fragment = (BasicRfidFragment) fragment;
  }

  @Override
  public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
    super.connectionStateChanged(connectionState);
    if (_fragment != null) {
      _fragment.connectionStateChanged(connectionState);
    }
  }

}
