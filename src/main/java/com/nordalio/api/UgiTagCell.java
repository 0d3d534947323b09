/*
 * Builds a vertical list row in code: a title line, a detail line that setDetail can hide, and a
 * UgiTagReadHistoryView below them that draws the tag given to setDisplayTag. Callers set the
 * texts and the tag for each row and call updateHistoryView to repaint after new reads.
 */
package com.nordalio.api;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row for a found tag: its title (the EPC), an optional detail line and its read history.
 */
public class UgiTagCell extends LinearLayout {

    private final TextView title;
    private final TextView detail;
    private final UgiTagReadHistoryView historyView;

    public UgiTagCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        detail = new TextView(context);
        historyView = new UgiTagReadHistoryView(context, null);
        addView(title);
        addView(detail);
        // 24 dp in pixels for the screen's density; at density 2.0 the history strip is 48 px
        // high, and it fills the row's width.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        addView(historyView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        historyView.updateThemeColors();
    }

    public void setDisplayTag(UgiTag tag) {
        historyView.setDisplayTag(tag);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** null hides the detail line */
    public void setDetail(String text) {
        detail.setText(text);
        detail.setVisibility(text != null ? VISIBLE : GONE);
    }

    public void updateHistoryView() {
        historyView.updateThemeColors();
        // invalidate makes the history view redraw on the next frame, so new reads on the same tag
        // show up.
        historyView.invalidate();
    }
}
