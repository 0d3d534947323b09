/*
 * Builds a horizontal bar of three buttons of equal width, all created hidden, and lets the screen
 * set each button's title and tap action later through one shared setter.
 */
package com.nordalio.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The bottom bar of a UgiUiActivity: a left, a centre and a right button, each with its title and tap
 * action. A null title hides the button.
 */
public class UgiFooterView extends LinearLayout {

    private final Button left;
    private final Button center;
    private final Button right;

    public UgiFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        left = addButton(context);
        center = addButton(context);
        right = addButton(context);
    }

    private Button addButton(Context context) {
        Button button = new Button(context);
        button.setVisibility(INVISIBLE);
        // Width 0 with weight 1 splits the row equally among the three buttons, visible or not.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private static void set(Button button, String title, final Runnable onTap) {
        button.setText(title);
        // INVISIBLE rather than GONE keeps a hidden button's space, so the other two do not shift.
        button.setVisibility(title != null ? VISIBLE : INVISIBLE);
        // A null action clears any earlier listener; the title and the action are set
        // independently, so a visible button can have no action.
        button.setOnClickListener(onTap == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap.run();
            }
        });
    }

    public void setLeft(String title, Runnable onTap) {
        set(left, title, onTap);
    }

    public void setCenter(String title, Runnable onTap) {
        set(center, title, onTap);
    }

    public void setRight(String title, Runnable onTap) {
        set(right, title, onTap);
    }
}
