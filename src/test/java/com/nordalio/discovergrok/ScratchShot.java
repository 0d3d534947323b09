package com.nordalio.discovergrok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchShot {
    void shot(Class<? extends Activity> c, Intent i, String name) throws Exception {
        Activity a = Robolectric.buildActivity(c, i).setup().get();
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RunApp.screenshot(a.getWindow().getDecorView(), "target/" + name + ".png");
    }
    @Test
    public void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shot(com.nordalio.discovergrok.ui.settings.SettingsActivity.class, new Intent().putExtra("com.nordalio.discovergrok.ui.settings.extraUiKey", true), "s_settings");
        shot(com.nordalio.discovergrok.ui.tag.TagActivity.class, new Intent(), "s_tag");
        shot(com.nordalio.discovergrok.ui.locate.item.LocateItemActivity.class, new Intent().putExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.epcValue", "300833B2DDD9014000000001"), "s_locate");
        shot(com.nordalio.discovergrok.ui.data.DataActivity.class, new Intent(), "s_data");
        shot(com.nordalio.discovergrok.ui.basicRfid.FarsensTagActivity.class, new Intent(), "s_farsens");
    }
}
