/*
 * Robolectric test of the special template screen against a field holding two tags. It starts an
 * inventory and checks the tag count, the timer and the title-bar animation, then pauses and
 * resumes. It then inspects the first tag row and its read-history drawing, and finally stops.
 */
package com.nordalio.discovergrok.ui.basicRfid;

import static com.nordalio.discovergrok.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiTagCell;
import com.nordalio.api.UgiTagReadHistoryView;
import com.nordalio.discovergrok.GrokkerField;
import com.nordalio.discovergrok.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialTemplateTest {

    @Rule
    public final GrokkerField field = new GrokkerField("{'tags': [{'epc': 'E2003412013AFB0000000042'}, {'epc': '300833B2DDD9014000000001'}]}");

    private static Button footer(SpecialTemplateActivity activity, int index) {
        return (Button) ((ViewGroup) activity.getFooterView()).getChildAt(index);
    }

    /**
     * Title-bar searching animation; the test checks it is visible while reading and invisible
     * while paused.
     */
    private static View wave(SpecialTemplateActivity activity) {
        return activity.getTitleView().findViewById(com.nordalio.api.R.id.ugi_title_bar_searching_animation);
    }

    @Test
    public void theTemplateListsTheTagsFoundWithPauseResumeAndStop() {
        SpecialTemplateActivity activity = open(SpecialTemplateActivity.class, new android.content.Intent());
        assertEquals("start", footer(activity, 1).getText().toString());
        footer(activity, 1).performClick();
        idle(1.2);

        // Both tags in the field are counted; the timer text only has to match two digits, a colon
        // and two digits.
        assertEquals("2", ((TextView) activity.findViewById(R.id.count_value)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.time_value)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, wave(activity).getVisibility());

        assertEquals("pause", footer(activity, 0).getText().toString());
        footer(activity, 0).performClick();
        // Pause keeps the inventory as the active one, marked paused, and hides the animation.
        assertTrue(Ugi.getSingleton().getActiveInventory().isPaused());
        assertEquals(View.INVISIBLE, wave(activity).getVisibility());
        assertEquals("resume", footer(activity, 0).getText().toString());
        footer(activity, 0).performClick();
        assertEquals(View.VISIBLE, wave(activity).getVisibility());

        ListView list = activity.findViewById(R.id.tagList);
        // A ListView creates its row views only during layout, so without measure and layout
        // getChildAt(0) would have no row to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        UgiTagCell cell = (UgiTagCell) list.getChildAt(0);
        assertEquals("E2003412013AFB0000000042", ((TextView) cell.getChildAt(0)).getText().toString());

        // One-element array so the anonymous Canvas below can raise a count held in a local
        // variable.
        final int[] boxes = {0};
        UgiTagReadHistoryView history = (UgiTagReadHistoryView) cell.getChildAt(2);
        history.layout(0, 0, 200, 50);
        // Only drawRect(Rect, Paint) calls are counted; other drawing calls are not.
        history.draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                boxes[0]++;
            }
        });
        // Two finished intervals of 5 reads each: 3 boxes a column
        assertEquals(6, boxes[0]);

        // The start button now stops. Afterwards no inventory is active, the button reads start
        // again, and the pause button is no longer visible.
        footer(activity, 1).performClick();
        idle(1);
        assertNull(Ugi.getSingleton().getActiveInventory());
        assertEquals("start", footer(activity, 1).getText().toString());
        assertFalse(footer(activity, 0).getVisibility() == View.VISIBLE);
    }
}
