package com.nordalio.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * UI widget that draws a visualization of tag read history.
 */
public class UgiTagReadHistoryView extends View implements UgiUiUtil.UgiThemeColored {

    // The number of reads that each "box" represents vertically
    private static final int HISTORY_READS_PER_BOX = 2;

    // The maximum number of boxes drawn in a column for any read count
    private static final int HISTORY_MAX_BOXES = 5;

    // The number of pixels in the y axis to draw a space between each read history box
    private static final int Y_SPACE = 1;

    // The number of pixels in the x axis to draw a space between each read history box
    private static final int X_SPACE = 1;

    /**
     * NULL_COLOR means follow the shared theme color from UgiUiUtil.
     */
    private int themeColorOverride = UgiUiUtil.NULL_COLOR;

    private final Rect rect = new Rect();

    private final Paint paint = new Paint();

    private UgiTag displayTag;

    public UgiTag getDisplayTag() {
        return displayTag;
    }

    public void setDisplayTag(UgiTag displayTag) {
        this.displayTag = displayTag;
    }

    public UgiTagReadHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getThemeColorOverride() {
        return themeColorOverride;
    }

    public void setThemeColorOverride(int themeColorOverride) {
        this.themeColorOverride = themeColorOverride;
        // The paint color is recomputed at once, but only drawing done after this uses it.
        updateThemeColors();
    }

    @Override
    public void updateThemeColors() {
        int themeColorToUse = themeColorOverride != UgiUiUtil.NULL_COLOR ? themeColorOverride : UgiUiUtil.getThemeColorToUse();
        paint.setColor(themeColorToUse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only proceed if there's a visible tag currently set
        if (displayTag == null || !displayTag.isVisible()) {
            return;
        }

        // Grab the history depth so we know how many boxes we're going to draw horizontally
        int historyDepth = displayTag.getInventory().getRfidConfiguration().historyDepth;

        // Get the tag read state which holds info relating to read history
        UgiTagReadState tagReadState = displayTag.getTagReadState();

        // Calculate the dimensions of each read history box, leaving room for the spacing
        int historyBoxWidth = (getWidth() - (X_SPACE * historyDepth)) / historyDepth;
        // Example: width 100 with historyDepth 9 gives (100 - 9) / 9 = 10 px boxes; height 104
        // gives (104 - 4) / 5 = 20 px boxes.
        int historyBoxHeight = (getHeight() - ((HISTORY_MAX_BOXES - 1) * Y_SPACE)) / HISTORY_MAX_BOXES;

        // getReadHistory returns a fresh copy on each call, so it is fetched once per draw.
        int[] readHistory = tagReadState.getReadHistory();
        // A tag with no read history has nothing to draw
        if (readHistory == null) {
            return;
        }
        // Draw at most historyDepth columns
        int boxesToDraw = readHistory.length > historyDepth ? historyDepth : readHistory.length;

        // Start the left edge at x=0
        rect.left = 0;

        for (int i = 0; i < boxesToDraw; i++) {
            // Round up to the next full box (so if 1 read occurs show 1 box, etc.)
            int reads = readHistory[i];
            // Example: 1 or 2 reads give 1 box, 3 reads give 2, and 11 reads give 6, which is
            // capped to 5.
            int boxes = (reads + HISTORY_READS_PER_BOX - 1) / HISTORY_READS_PER_BOX;
            if (boxes > HISTORY_MAX_BOXES) {
                boxes = HISTORY_MAX_BOXES;
            }

            // Each column stacks upward from the last pixel row.
            rect.bottom = getHeight() - 1;

            for (int j = 0; j < boxes; j++) {
                // Set the right coordinate
                rect.right = rect.left + historyBoxWidth;
                // Set the top coordinate
                rect.top = rect.bottom - historyBoxHeight;

                // Finally, draw the rect using the paint
                canvas.drawRect(rect, paint);

                // Set the bottom for the next rect, it'll be the top of the previous minus a little spacing between
                rect.bottom = rect.top - Y_SPACE;
            }

            // Move to the right edge of the box + a little spacing
            rect.left += historyBoxWidth + X_SPACE;
        }
    }
}
