/*
 * Shows one item, looked up by the EPC passed in the launching intent, and runs an RFID inventory
 * filtered to that EPC to report whether the tag is being read. onCreateView builds the
 * select-mask configuration and the view, and onResume starts the inventory. updateHistory reads
 * the tag's read-history string on the inventory's history-interval callback, and also on a 1 s
 * timer when subsequent finds are not reported. When the found state flips, it redraws the layered
 * background and recolours the widgets on the UI thread. mFoundRecently is the shared state: null
 * means unknown and forces a redraw on the next update, and both resuming and connection changes
 * reset it. Stopping goes through stopInventory, which cancels the timer before running the
 * caller's completion.
 */
package com.nordalio.discovergrok.ui.locate.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiEpc;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.Tags;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.util.Locale;

// states
//  - item found recently (true/false)
//  - connected (true/false)
//  - not connected
//  - low power
public class LocateItemFragment extends DiscoverGrokFragment implements
        UgiInventoryDelegate,
        UgiInventoryDelegate.InventoryHistoryIntervalListener,
        UgiInventoryDelegate.InventoryTagChangedListener,
        UgiInventoryDelegate.InventoryDidStopListener {
    private static final String TAG = "LocateItemFragment";

    /**
     * Built once in onCreateView from the tag's EPC and reused by every startInventory call.
     */
    private UgiRfidConfiguration mRfidConfiguration;
    /**
     * Uppercased EPC of the item being located; it serves both as the select mask and as the key
     * for finding the tag in the active inventory.
     */
    private UgiEpc mUgiEpc;
    /**
     * The not-connected dialog currently shown, or null; dismissDialog clears it before
     * dismissing.
     */
    private DiscoverGrokDialog mDialog;

    /**
     * Period of the polling timer; the runnable reposts itself with this delay.
     */
    public final long UPDATE_INTERVAL_MS = 1000; // 1Hz
    private final Handler mUpdateTimerHandler = new Handler();

    // Handler for the update timer.
    private final Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            updateHistory();

            mUpdateTimerHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };
    /**
     * Database record for the EPC from the intent; if it is null, onCreateView returns to the
     * caller.
     */
    private TaggedObject mTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.locate_item_fragment, container, false);

        mResources = getResources();

        // Set the background color to searching
        super.setDynamicBackground(mRootView);

        // find EPC data
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // The EPC is read under this fully qualified extra key, which the launching screen
            // must use.
            String epc = intent.getStringExtra("com.nordalio.discovergrok.ui.locate.LocateFragment.epcValue");
            mTag = DiscoverGrokSingleton.getTagDb().getTag(epc);
        }

        // Either a missing intent or an EPC with no database record leaves mTag null; the fragment
        // then asks to go back but still returns the inflated view.
        if (mTag == null) {
            Log.e(TAG, "No EPC to find. Returning.");
            returnToCallingActivity();
            return mRootView;
        }

        // Uppercasing with Locale.US keeps the conversion independent of the device locale, for
        // example Turkish dotless-i rules.
        mUgiEpc = new UgiEpc(mTag.getEpc().toUpperCase(Locale.US));

        // The whole EPC is the select mask, so its bit length is bytes times 8: a 12-byte EPC
        // gives a 96-bit mask. In the Gen2 EPC bank the EPC follows the 16-bit CRC and 16-bit PC
        // words, which is where a 32-bit offset lands.
        byte[] selectMask = mUgiEpc.toBytes();

        // fill the inventory config with good initial values
        mRfidConfiguration = new UgiRfidConfiguration.Builder(UgiRfidConfiguration.LOCATE_DISTANCE)
            .withSelectMask(selectMask)
            .withSelectMaskBitLength(selectMask.length * 8)
            // xxx: does this take bits or bytes? i'm assuming bits..
            .withSelectOffset(32)
            .withSelectBank(UgiRfidConfiguration.MemoryBank.Epc)
            .build();

        // Photo and title come from the database record; their sizes and positions are applied
        // later by setUiLocations, once the layout has been measured.
        ImageView genericImageView = (ImageView) mRootView.findViewById(R.id.locateItemPhoto);
        genericImageView.setImageBitmap(Tags.getImage(mTag));

        TextView genericTextView = (TextView) mRootView.findViewById(R.id.locateItemName);
        genericTextView.setText(mTag.getViewableTitle());

        // TODO: make the back button logic a parent class thing
        buildBackButton(mRootView);

        return mRootView;
    }

    private View mRootView;

    @Override
    public View getRootView() {
        return mRootView;
    }

    /**
     * The start colours feed both radial glows and switch with foundRecently; END_COLOR is fully
     * transparent, so the glows fade out.
     */
    public static final int SEARCHING_START_COLOR = Color.parseColor("#FFEEAD6F");
    public static final int FOUND_START_COLOR = Color.parseColor("#FF007f20");

    public static final int END_COLOR = Color.parseColor("#00FFFFFF");
    /**
     * These text colours pair with the green and orange frame drawables chosen in setUiColors.
     */
    public static final int TEXT_COLOR_GREEN = Color.parseColor("#FF007F20");
    public static final int TEXT_COLOR_ORANGE = Color.parseColor("#FF8C4B13");

    /**
     * Returns green once the tag has been read recently and orange otherwise, including before the
     * first update.
     */
    @Override
    public int getBlobStartColor() {
        return foundRecently() ? FOUND_START_COLOR : SEARCHING_START_COLOR;
    }

    /**
     * Tri-state: null means no update has decided yet, which makes updateHistory redraw on its
     * next run even when the result matches the old state.
     */
    private Boolean mFoundRecently = null;
    private Resources mResources;

    /**
     * Treats the unknown (null) state as not found, so the searching colours show until the first
     * history update.
     */
    public boolean foundRecently() {
        if (mFoundRecently == null) {
            return false;
        }
        return mFoundRecently;
    }

    @Override
    public int getBlobEndColor() {
        return END_COLOR;
    }

    /**
     * Fixed at (0, 50) regardless of layout size; x and y are ignored here.
     */
    @Override
    public Point getUpperLeftBlobLocation(int x, int y) {
        return new Point(0, 50);
    }

    @Override
    public Point getLowerRightBlobLocation(int x, int y) {
        // Places the lower glow at 75% of the width and 86% of the height; on a 1080x1920 layout
        // that is (810, 1651).
        return new Point((int) (x * 0.75f), (int) (y * 0.86f));
    }

    /**
     * Builds six layers: white base, two radial glows, tiled dots, outlined box and half-ellipse
     * arc, sized to the measured view. The glows, box and arc take their colours from
     * foundRecently, so this must rerun whenever the found state changes.
     */
    @Override
    public void setBackground(View rootLayout) {
        Log.i(TAG, "setBackground layout: " + rootLayout);
        int layoutY = rootLayout.getMeasuredHeight();
        int layoutX = rootLayout.getMeasuredWidth();
        // Before layout the measured size is 0, and Bitmap.createBitmap rejects a zero width or
        // height. The call is therefore skipped, and a later call must redraw.
        if (layoutY == 0 || layoutX == 0) {
            Log.w(TAG, "Attempted to set background before UI was ready. Ignoring.");
            return;
        }

        // The views are resized from the same measured size before the layers are drawn.
        setUiLocations(rootLayout, layoutY, layoutX);
        
        LayerDrawable layerDrawable;

        int blobStartColor = getBlobStartColor();
        int blobEndColor = getBlobEndColor();

        // Draw a box that fills the entire layout in White
        ShapeDrawable base = new ShapeDrawable(new RectShape());
        base.getPaint().setColor(Color.WHITE);

        // Draw the gradient on the top
        Point blobCoords = getUpperLeftBlobLocation(layoutX, layoutY);

        // The upper glow's radius is 86% of the width: on a 1080-wide layout it fades to
        // transparent about 929 px from (0, 50).
        ShapeDrawable upperGlow = new ShapeDrawable(new RectShape());
        upperGlow.getPaint().setShader(
                new RadialGradient(blobCoords.x, blobCoords.y, layoutX * 0.86f, blobStartColor, blobEndColor, Shader.TileMode.CLAMP));

        // Draw the gradient on the bottom
        Point lowerBlobCoords = getLowerRightBlobLocation(layoutX, layoutY);
        // The lower glow's radius is half the width: 540 px on a 1080-wide layout.
        ShapeDrawable lowerGlow = new ShapeDrawable(new RectShape());
        lowerGlow.getPaint().setShader(
                new RadialGradient(lowerBlobCoords.x, lowerBlobCoords.y, layoutX * 0.5f, blobStartColor, blobEndColor, Shader.TileMode.CLAMP));

        // Draw the dots
        ShapeDrawable dots = new ShapeDrawable(new RectShape());
        // REPEAT in both directions tiles the dots bitmap across the whole layer.
        BitmapShader shader = new BitmapShader(BitmapFactory.decodeResource(mResources, R.drawable.home_dots), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        dots.getPaint().setShader(shader);

        // 
        // Draw the pulsing box
        //

        Bitmap pulsingBoxBitmap = Bitmap.createBitmap(layoutX, layoutY, Bitmap.Config.ARGB_4444);
        // The box and the arc are drawn into full-size bitmaps, so they stay aligned with the
        // layout when stacked as layers.
        Canvas pulsingBoxCanvas = new Canvas(pulsingBoxBitmap);

        // Both colours have alpha 0x20 (about 12% opacity), giving a faint green or brown outline.
        int color = Color.parseColor(foundRecently() ? "#20007F20" : "#208C4B13");

        Paint pulsingBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pulsingBoxPaint.setStrokeWidth(4);
        pulsingBoxPaint.setColor(color);
        pulsingBoxPaint.setStyle(Paint.Style.STROKE);

        // The box is inset 8% of the width on each side and starts at 23% of the height; on
        // 1080x1920 it runs from (86, 441) to (994, 1920).
        int locateBoxOffsetX = (int) (layoutX * 0.08f);
        int locateBoxOffsetY = (int) (layoutY * 0.23f);

        // TODO: make dynamic instead of static AOI_EPLANATION
        // TODO: fix bottom bound of box
        pulsingBoxCanvas.drawRect(new RectF(locateBoxOffsetX, locateBoxOffsetY, layoutX - locateBoxOffsetX, layoutY ), pulsingBoxPaint);

        Drawable pulsingBox = new BitmapDrawable(mResources, pulsingBoxBitmap);

        // Draw the long arc

        Bitmap arcBitmap = Bitmap.createBitmap(layoutX, layoutY, Bitmap.Config.ARGB_4444);
        Canvas arcCanvas = new Canvas(arcBitmap);

        // The arc's oval starts at 76% of the height, is 1.2 times the height tall, and extends
        // 0.6 times the height on either side of the centre. Sweeping 180 degrees from 180 draws
        // only its top half, a dome. On 1080x1920 the oval spans x -612 to 1692 with its top at
        // 1459, so the dome is wider than the screen.
        int arcOffsetY = (int) (layoutY * .76f);
        float arcHeight = layoutY * 1.2f;
        double arcWidth = layoutY * 0.6;

        RectF arcRect = new RectF((int)((layoutX/2) - arcWidth), arcOffsetY, (int)((layoutX/2) + arcWidth), arcOffsetY + (int)arcHeight);

        int arcFillColor = Color.parseColor(foundRecently() ? "#FFF8FBF9" : "#FFFFFDF8");

        Paint arcFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcFillPaint.setColor(arcFillColor);
        arcFillPaint.setStyle(Paint.Style.FILL);

        int arcEdgeColor = Color.parseColor(foundRecently() ? "#FF9BCDA8" : "#FFD1B7A1");
        Paint arcEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcEdgePaint.setStrokeWidth(5);
        arcEdgePaint.setColor(arcEdgeColor);
        arcEdgePaint.setStyle(Paint.Style.STROKE);

        // The fill is drawn before the 5 px edge, so the fill does not cover the outline.
        arcCanvas.drawArc(arcRect, 180, 180, false, arcFillPaint);
        arcCanvas.drawArc(arcRect, 180, 180, false, arcEdgePaint);

        Drawable arc = new BitmapDrawable(mResources, arcBitmap);


        // Put it all together
        layerDrawable = new LayerDrawable(new Drawable[]{base, upperGlow, lowerGlow, dots, pulsingBox, arc});
        // Layers paint in array order, so the white base is at the back and the arc in front.
        rootLayout.setBackgroundDrawable(layerDrawable);
    }

    /**
     * Sizes the photo, centre animation, history strip and status text as fractions of the
     * measured layout, placing each with left and top margins.
     */
    private void setUiLocations(View rootLayout, int layoutY, int layoutX) {
        float photoX = layoutX * .36f;
        float photoY = photoX;
        // A 32% left margin with a 36% width leaves 32% on the right, which centres the square
        // photo; on a 1080-wide layout it is 388 px wide at x=345.
        float photoLeftMargin = layoutX * .32f;
        float photoTopMargin = layoutY * .12f;

        resizeAndPositionView(rootLayout, R.id.locateItemPhoto, photoX, photoY, photoLeftMargin, photoTopMargin);

        float animY = layoutY * .375f;
        // -1 is the value of LayoutParams.MATCH_PARENT, so the animation spans the full width.
        float animX = -1;
        float animLeftMargin = 0;
        float animTopMargin = animY;

        resizeAndPositionView(rootLayout, R.id.locateItemCenterAnimation, animX, animY, animLeftMargin, animTopMargin);

        float historyY = layoutY * .09f;
        int hackOdd = 1;
        // The strip uses the same 8% inset as the pulsing box, widened by 2 px and shifted 2 px
        // left; on a 1080-wide layout it is 910 px wide with a left margin of 84.
        int historyOffset = (int)(layoutX * .08f);
        float historyX = (layoutX - (2 * historyOffset)) + (2 * hackOdd);
        float historyLeftMargin = historyOffset - (2 * hackOdd);
        // Passed as the top margin, so the strip starts at 87% of the height and, with its 9%
        // height, ends at 96%.
        float historyBottomMargin = layoutY * .87f;

        resizeAndPositionView(rootLayout, R.id.locateItemHistory, historyX, historyY, historyLeftMargin, historyBottomMargin);

        float descriptionY = 100;
        float descriptionX = layoutX;
        // The status text is 100 px tall, full width, and ends 30 px above the history strip; on a
        // 1920-high layout its top is at 1670.4 - 130, truncated to 1540.
        float descriptionTopMargin = historyBottomMargin - descriptionY - 30;
        float descriptionLeftMargin = 0;

        resizeAndPositionView(rootLayout, R.id.locateItemStatusText, descriptionX, descriptionY, descriptionLeftMargin, descriptionTopMargin);
    }

    private void resizeAndPositionView(View rootLayout, int viewId, float width, float height, float leftMargin, float topMargin) {
        // New RelativeLayout params replace the view's XML params, so any layout rules on that
        // view are dropped and only the left and top margins apply.
        RelativeLayout.LayoutParams displayParams = new RelativeLayout.LayoutParams((int)width, (int)height);
        displayParams.setMargins((int)leftMargin, (int)topMargin, 0, 0);

        View view = rootLayout.findViewById(viewId);
        view.setLayoutParams(displayParams);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The inventory starts even when the reader is disconnected; the dialog then lets the user
        // stop it and go back.
        startInventory();

        // cant do this until we create the ui
        if (!getUgi().isConnected()) {
            showNotConnectedDialog();
        } else {
            showAnimation(true);
        }
    }

    /**
     * Called from the timer or from the inventory callback. The view work is posted to mRootView
     * so that it runs on the UI thread. If the tag is not in the inventory, the last history
     * string stays shown.
     */
    protected void updateHistory() {
        UgiInventory inventory = getUgi().getActiveInventory();

        if (inventory == null) {
            Log.e(TAG, "Yikes, no active inventory!");
            return;
        }

        final UgiTag tag = inventory.getTagByEpc(mUgiEpc);

        if (tag == null) {
            return; // no tag found!
        }

        mRootView.post(new Runnable() {
            @Override
            public void run() {
                String hist = tag.getTagReadState().getReadHistoryString();

                // The tag counts as found recently when its read-history string contains at least
                // one digit.
                boolean foundRecently = CharMatcher.DIGIT.matchesAnyOf(hist);

                // Redraws only on a change or an unknown state, because setBackground allocates
                // two full-size bitmaps.
                if (mFoundRecently == null || mFoundRecently != foundRecently) {
                    mFoundRecently = foundRecently;

                    // Colors have changed, redo the background each time the found state changes
                    setBackground(mRootView);
                    setUiColors(mRootView);

                    View centerAnimation = mRootView.findViewById(R.id.locateItemCenterAnimation);
                    // The animation is set here and then started, because a newly set
                    // AnimationDrawable does not run until start is called; setUiColors sets it
                    // without starting it.
                    centerAnimation.setBackgroundResource(
                            foundRecently ?
                                    R.anim.locate_found_animation :
                                    R.anim.locate_searching_animation);

                    ((AnimationDrawable)centerAnimation.getBackground()).start();
                }

                TextView historyTextView = (TextView) mRootView.findViewById(R.id.locateItemHistory);
                if (historyTextView != null) {
                    historyTextView.setText(hist);
                }
            }
        });
    }

    /**
     * Chooses green or orange resources for the photo frame, centre animation, history box, name
     * and status text, based on foundRecently.
     */
    private void setUiColors(View rootLayout) {
        // Photo Frame
        rootLayout.findViewById(R.id.locateItemPhoto).setBackgroundResource(foundRecently()
                ? R.drawable.photoframe_green : R.drawable.photoframe_orange);

        // Center Animation
        ((ImageView) mRootView.findViewById(R.id.locateItemCenterAnimation)).setBackgroundResource(foundRecently()
                ? R.anim.locate_found_animation : R.anim.locate_searching_animation);

        // History Box
        rootLayout.findViewById(R.id.locateItemHistory).setBackgroundResource(foundRecently()
                ? R.drawable.green_border_shape : R.drawable.orange_border_shape);

        // Item Name
        int textColor = (foundRecently() ? TEXT_COLOR_GREEN : TEXT_COLOR_ORANGE);
        ((TextView) rootLayout.findViewById(R.id.locateItemName)).setTextColor(textColor);

        // Status Text
        TextView statusText = (TextView) rootLayout.findViewById(R.id.locateItemStatusText);
        statusText.setTextColor(textColor);
        // set status text
        statusText.setText(foundRecently() ? R.string.locate_item_found
                : R.string.locate_item_searching);
    }

    /**
     * Called on disconnect after mFoundRecently has been cleared, so foundRecently() returns false
     * and both the background and the widgets switch to the searching look.
     */
    private void setBackgroundToSearching() {
        setBackground(mRootView);
        setUiColors(mRootView);
    }

    private void buildBackButton(View rootView) {
        final ImageButton backButton = (ImageButton) rootView.findViewById(R.id.locateItemBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnimation(false);

                // disable the button once tapped, to prevent user from inadvertantly tapping it twice
                backButton.setEnabled(false);

                // The activity is left only after the stop completes, and that completion also
                // removes the polling runnable.
                stopInventory(new UgiInventory.StopInventoryCompletion() {
                    @Override
                    public void exec() {
                        returnToCallingActivity(backButton);
                    }
                });
            }
        });
    }

    public void showAnimation(boolean show) {
        // center animation will always match bottom animation, so i only actually need to show 1
        // but still i'll show both for now
        showAnimation(show, R.id.locateItemSearchingAnimation);
        showAnimation(show, R.id.locateItemCenterAnimation);
    }
    
    /**
     * Start and stop are posted to the view, so they run on the UI thread. The view's background
     * must already be an AnimationDrawable, set either by the layout or by setUiColors.
     */
    public void showAnimation(boolean show, int id) {
        final ImageView animationView = (ImageView) mRootView.findViewById(id);
        final AnimationDrawable animationResource = (AnimationDrawable) animationView.getBackground();

        if (show) {
            animationView.post(new Runnable() {
                @Override
                public void run() {
                    animationResource.start();
                }
            });
        } else {
            animationView.post(new Runnable() {
                @Override
                public void run() {
                    animationResource.stop();
                }
            });
        }
    }

    /**
     * Stops the animations right away, then wraps the caller's completion so the timer is
     * cancelled first; the completion may be null.
     */
    @Override
    public boolean stopInventory(final UgiInventory.StopInventoryCompletion completion) {
        showAnimation(false);

        return super.stopInventory(new UgiInventory.StopInventoryCompletion() {
            @Override
            public void exec() {
                mUpdateTimerHandler.removeCallbacks(mUpdateRunnable);
                if (completion != null) {
                    completion.exec();
                }
            }
        });
    }

    // Repeatedly updating the display
    private void startInventory() {
        // Clearing the state makes the next updateHistory redraw, even if the found state has not
        // changed since the last resume.
        mFoundRecently = null;

        // When not reporting subsequent finds, we need to 'update' the history periodically because we
        // have no idea when a tag moves out of range.
        if (!mRfidConfiguration.wantsReportSubsequentFinds()) {
            // The first timed update runs one interval after the start.
            mUpdateTimerHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL_MS);
        }

        // Only start the inventory if one is not already running
        if (getUgi().getActiveInventory() == null) {
            Log.d(TAG, String.format("starting inventory. config: %s; epc: %s", mRfidConfiguration.toString(), mUgiEpc));
            // This fragment is passed as the delegate, and its listener interfaces receive the
            // history-interval, tag-changed and stop callbacks.
            getUgi().startInventory(this, mRfidConfiguration, mUgiEpc);
        } else {
            Log.d(TAG, "Already have an active inventory, not restarting.");
        }
    }

    /**
     * The field is cleared before dismiss is called, so a repeated call finds nothing to dismiss.
     */
    public void dismissDialog() {
        DiscoverGrokDialog dismissingThis = mDialog;

        mDialog = null;

        if (dismissingThis != null) {
            dismissingThis.dismiss();
        }
    }

    /**
     * The dialog's action dismisses it, stops the inventory and, once the stop has completed,
     * returns to the calling activity.
     */
    private void showNotConnectedDialog() {
        dismissDialog();

        mDialog = DiscoverGrokDialog.showNotConnectedDialog(this.getActivity(), new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                stopInventory(new UgiInventory.StopInventoryCompletion() {
                    @Override
                    public void exec() {
                        returnToCallingActivity();
                    }
                });
            }
        });
    }

    /**
     * Called by the hosting activity. On CONNECTED it dismisses any dialog, restarts the
     * animations and forces a redraw. Any other state shows the searching look and, unless a
     * dialog is already up, the not-connected dialog.
     */
    public void connectionStateChanged(Ugi.ConnectionStates newState) {
        DiscoverGrokDialog dismissingThis = mDialog;

        Log.i(TAG, "New connection state: " + newState);
        switch (newState) {
            case CONNECTED:
                // dismissingThis is only a snapshot for the test; dismissDialog reads and clears
                // mDialog itself.
                if (dismissingThis != null) {
                    dismissDialog();
                }
                showAnimation(true);

                // Trigger a background update
                mFoundRecently = null;
                // Because mFoundRecently is cleared, this call redraws even if the found state is
                // the same as before the connection dropped.
                updateHistory();
                break;
            default:
                mFoundRecently = null;
                showAnimation(false);
                setBackgroundToSearching();
                // Prevents a second dialog from stacking when repeated non-connected states
                // arrive.
                if (mDialog == null) {
                    showNotConnectedDialog();
                }
                break;
        }
    }

    @Override
    public void inventoryTagChanged(UgiTag tag, boolean didAppear) {
        Log.d(TAG, "tagChanged: " + tag);
    }

    @Override
    public void inventoryHistoryInterval() {
        // Drives the same refresh as the timer.
        updateHistory();
    }

    @Override
    public void inventoryDidStop(final int reason) {
        // Stop reasons 99 and 0 need no error dialog
        if (reason == 99 || reason == 0) {
            return;
        }

        // Any other reason shows an alert whose message depends on the reason code, falling back
        // to the raw number; its Ok button returns to the calling activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Inventory Error");
        String message = "Grokker error: " + reason;
        if (reason == 7) { // FIXME magic number
            message = "Battery level too low\nPlease charge the Grokker";
        } else if (reason == 8) { // FIXME magic number
            message = "Temperature too high\nAllow the Grokker to cool down";
        } else if (reason == 9) { // FIXME magic number
            message = "Grokker is not provisioned";
        } else if (reason == 10) { // FIXME magic number
            message = "Region is not set";
        } else if (reason == 98) { // FIXME magic number
            message = "Error communicating with Grokker";
        }
        alertDialog.setMessage(message);

        alertDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnToCallingActivity();
            }
        });

        alertDialog.show();
    }
} // end LocateItemFragment class

/* vim: set tabstop=4 expandtab : */
