package com.nordalio.discovergrok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordalio.api.Ugi;
import com.nordalio.discovergrok.ui.DiscoverGrokActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startExtractsDefaultDbAndConnects() {
        DiscoverGrokActivity activity = Robolectric.buildActivity(DiscoverGrokActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(new File(activity.getFilesDir(), "db/tags/FlashCards/data.json").exists());
        assertEquals(Ugi.ConnectionStates.CONNECTED, Ugi.getSingleton().getConnectionState());
        assertEquals(5, DiscoverGrokSingleton.getTagDb().getTaggedObjects().size());
    }
}
