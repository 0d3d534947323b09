/*
 * Hosts the dashboard as the only fragment of a SingleFragmentActivity and keeps a typed reference
 * to it, whether the base class creates it or reports it through noteFragment. On each resume it
 * drops any data URI from the launch intent and shows a notice that the app has been replaced,
 * until the user confirms that notice once.
 */
package com.nordalio.discovergrok.ui;

import android.content.Intent;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class DiscoverGrokActivity extends SingleFragmentActivity {

    /**
     * Assigned in createFragment or noteFragment; onResume reads its context for the notice, so
     * one of those must have run first.
     */
    DashboardFragment _fragment;

    @Override
    protected DiscoverGrokFragment createFragment() {
        _fragment = new DashboardFragment();
        return _fragment;
    }

    @Override
    protected void noteFragment(DiscoverGrokFragment fragment) {
        super.noteFragment(fragment);
        _fragment = (DashboardFragment)fragment;
    }

    @Override
    public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
        super.connectionStateChanged(connectionState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Clear the launch data so it is not handled again.
        Intent i = getIntent();
        if(i.getData() != null) {
            i.setData(null);
        }
        // The flag is set only inside the OK callback, so leaving without confirming shows the
        // notice again on the next resume.
        if(!DiscoverGrokSingleton.getHaveShownObsoleteMessage()) {
            UgiUiUtil.showOk(_fragment.getContext(), "Grok Demo",
                    "Grok Demo has been replaced by the Turck RFID app. If you have used Grok Demo before and are familiar with it (or if you have a Grok Demo database), you may continue to use Grok Demo, otherwise we recommend using the Turck RFID app instead.",
                    "",
                    new Runnable() {
                        @Override
                        public void run() {
                            DiscoverGrokSingleton.setHaveShownObsoleteMessage(true);
                        }
                    });
        }
    }
}
