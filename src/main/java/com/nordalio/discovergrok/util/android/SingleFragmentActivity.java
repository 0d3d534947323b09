package com.nordalio.discovergrok.util.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;

/**
 * This class is generally abstract: It's based on the assumption that apps
 * will have a single fragment in their activity.
 */
public abstract class SingleFragmentActivity extends FragmentActivity implements Ugi.ConnectionStateListener
{
    private static final String TAG = "DiscoverGrok Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // activity_fragment must contain R.id.fragmentContainer, which the fragment lookup below
        // depends on.
        setContentView(R.layout.activity_fragment);

        Log.i(TAG, String.format("onCreate() called for %s", getClass().getName()));

        // Tell the top-level ugikit about this activity's lifecycle.
        final Ugi ugi = getUgi();
        getUgi().activityOnCreate(this, true, false);
        // Added here and removed in onDestroy, so each registration has exactly one matching
        // removal.
        ugi.addConnectionStateListener(this);

        // Get the fragment manager
        FragmentManager fm = getSupportFragmentManager();

        // Get the fragment
        DiscoverGrokFragment fragment = (DiscoverGrokFragment) fm.findFragmentById(R.id.fragmentContainer);

        // See if there's an existing fragment. If not, create one and add it.
        if (fragment == null)
        {
            // After a configuration change the fragment manager restores the previous fragment, so
            // a new one is only created when none is found. Otherwise fragments would stack up in
            // the container.
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }

        // Runs on both paths, with either the restored fragment or the newly created one.
        noteFragment(fragment);
    }

    /**
     * Hook for subclasses to keep track of the fragment for the activity.
     */
    protected void noteFragment(DiscoverGrokFragment fragment) {

    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, String.format("onDestroy() called for %s", getClass().getName()));

        // Tell the top-level ugikit about this activity's lifecycle.
        getUgi().removeConnectionStateListener(this);
        // Ugi hears of the destroy before super.onDestroy(), the reverse of the order used in
        // onCreate.
        getUgi().activityOnDestroy(this);

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, String.format("onResume() called for %s", getClass().getName()));

        // Tell the top-level ugikit about this activity's lifecycle.
        getUgi().activityOnResume(this);

        super.onResume();
    }

    @Override
    public void onPause()
    {
        Log.i(TAG, String.format("onPause() called for %s", getClass().getName()));

        // Tell the top-level ugikit about this activity's lifecycle.
        getUgi().activityOnPause(this);

        super.onPause();
    }

    /**
     * Whatever ends up in the container is cast to DiscoverGrokFragment on the next onCreate, so
     * any other fragment type there throws ClassCastException.
     */
    protected abstract DiscoverGrokFragment createFragment();

    private Ugi getUgi()
    {
        return DiscoverGrokSingleton.getUgi();
    }

    @Override
    public void connectionStateChanged(final Ugi.ConnectionStates state)
    {
        Log.i(TAG, "connectionStateChanged: " + state);
    }
}
