/*
 * Hosts a single InventoryFragment, keeping a reference to it whether it was just created or
 * handed back through noteFragment, and forwards each connection-state change to it after the base
 * class handles the change.
 */
package com.nordalio.discovergrok.ui.inventory;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class InventoryActivity extends SingleFragmentActivity {

   InventoryFragment _fragment;

   @Override
   protected DiscoverGrokFragment createFragment() {

      _fragment = new InventoryFragment();
      
      return (_fragment);
   }

   @Override
   protected void noteFragment(DiscoverGrokFragment fragment) {
      super.noteFragment(fragment);
      _fragment = (InventoryFragment) fragment;
   }

   @Override
   public void connectionStateChanged(Ugi.ConnectionStates state) {
      super.connectionStateChanged(state);
      // The reference is null until createFragment or noteFragment runs, so earlier state changes
      // reach only the base class.
      if (_fragment != null) {
         _fragment.connectionStateChanged(state);
      }
   }

}
