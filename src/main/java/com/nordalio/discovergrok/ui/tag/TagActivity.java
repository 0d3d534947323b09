/*
 * Hosts the tag screen and forwards connection state changes to its fragment. The fragment
 * reference is kept from both paths the base class uses, creation and noteFragment, so forwarding
 * works either way.
 */
package com.nordalio.discovergrok.ui.tag;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;
import com.nordalio.discovergrok.util.android.SingleFragmentActivity;

public class TagActivity extends SingleFragmentActivity
{
    TagFragment _fragment;

    @Override
    protected DiscoverGrokFragment createFragment()
    {
        _fragment = new TagFragment();
        return _fragment;
    }

    @Override
    protected void noteFragment(DiscoverGrokFragment fragment)
    {
    	super.noteFragment(fragment);
        _fragment = (TagFragment) fragment;
    }

    @Override
    public void connectionStateChanged(Ugi.ConnectionStates connectionState)
    {
    	super.connectionStateChanged(connectionState);
        // A change that arrives before a fragment has been created or noted is handled only by the
        // base class.
        if(_fragment != null)
        {
            _fragment.connectionStateChanged(connectionState);
        }
    }
}
