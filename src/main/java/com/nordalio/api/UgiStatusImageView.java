package com.nordalio.api;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * UI widget to display the reader connection status and battery status. This image view
 * will communicate with the Ugi singleton to set its image according to the current connection status
 * and battery status.
 * <p/>
 * When the widget is visible and its window is visible, it registers with the Ugi singleton so its
 * image follows the current state. When it is hidden or its window is not visible, the registration
 * is removed and the image is no longer updated.
 * <p/>
 * A tint color can be set; when one is set the white variants of the images are used and tinted
 * with that color. By default no tint is applied.
 * <p/>
 * To use the widget:
 * 1) add a com.nordalio.api.UgiStatusImageView to your layout
 * 2) OPTIONALLY set the tint color (setColor)
 * 3) OPTIONALLY set whether it should display version info on touch
 * 4) OPTIONALLY set whether it should hide itself on PD67
 */
public class UgiStatusImageView extends ImageView {

    /**
     * NULL_COLOR means no tint: the dark image set is used and the color filter is cleared on the
     * next periodic status.
     */
    private int color = UgiUiUtil.NULL_COLOR;
    /**
     * Non-null exactly while registered with the Ugi singleton. On PD67 it holds what
     * addConnectionStateListener returned, otherwise the handle from
     * reportConnectionStateAndBatteryInfoPeriodically; unregistering picks the matching call with
     * the same isPD67 check.
     */
    private Object reportingHandle;
    private boolean displayVersionInfoOnTouch = false;
    private boolean hideOnPD67 = false;

    public UgiStatusImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Start with the non-connected image rather than leaving it blank, so the view has its
        // proper width and height from the beginning
        if (Ugi.isPD67()) {
            // Field initializers have already run, so color is NULL_COLOR here and the untinted
            // image is chosen.
            setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_not_connected : R.drawable.ugi_pd67_white_not_connected);
        } else {
            setImageResource(R.drawable.ugi_battery_not_connected);
        }

        // Register a touch listener. We don't care where the touch event occurs. We'll
        // show the alert if the image is touched AND we're not inventoring AND displayVersionInfoOnTouch
        // is true. The touch is always reported as handled.
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // only act when the finger is lifted
                if (displayVersionInfoOnTouch && (Ugi.getSingleton().getActiveInventory() == null || Ugi.getSingleton().getActiveInventory().isPaused()) && event.getAction() == MotionEvent.ACTION_UP) {
                    UgiUiUtil.showVersionAlert(context, null, false);
                }
                // Returning true consumes ACTION_DOWN as well, which is what keeps the rest of the
                // gesture, including ACTION_UP, coming to this listener.
                return true;
            }
        });
    }

    public int getColor() {
        return color;
    }

    /**
     * Set the color used to "tint" the status images. When a tint is set, the white images are
     * used and colored with the requested color.
     * Set to UgiUiUtil.NULL_COLOR to reset to no tint (this is the default state).
     *
     * @param color the tint color, or UgiUiUtil.NULL_COLOR for none
     */
    public void setColor(int color) {
        // Only stored here; setting NULL_COLOR takes effect on the next callback, which then also
        // clears any earlier filter.
        this.color = color;
        // When the next status is received is when the color gets applied
    }

    public boolean getDisplayVersionInfoOnTouch() {
        return displayVersionInfoOnTouch;
    }

    /**
     * Set whether touching this view displays version info. The version info is only shown
     * if all of the following are true:
     * * The inventory is paused or not active
     * * The user lifts up the finger (the action up touch event)
     * * The display version info property is true
     *
     * @param displayVersionInfoOnTouch whether to display version info on touch
     */
    public void setDisplayVersionInfoOnTouch(boolean displayVersionInfoOnTouch) {
        this.displayVersionInfoOnTouch = displayVersionInfoOnTouch;
    }

    public boolean getHideOnPD67() {
        return hideOnPD67;
    }

    /**
     * Set whether this view hides itself (visibility GONE) on PD67 when its window visibility changes.
     *
     * @param hideOnPD67 whether to hide on PD67
     */
    public void setHideOnPD67(boolean hideOnPD67) {
        this.hideOnPD67 = hideOnPD67;
    }

    /**
     * This will start or stop reporting based on the current states of the visible and window
     * visible properties, and whether or not we are already reporting
     */
    private void updateReporting() {
        // We want to report when our window is visible (getWindowVisibility()) and WE are visible
        int visibility = getWindowVisibility();
        boolean windowVisible = visibility == View.VISIBLE;
        // isInEditMode keeps the layout editor preview from registering with the Ugi singleton.
        boolean visible = getVisibility() == View.VISIBLE && !isInEditMode();
        boolean shouldBeReporting = windowVisible && visible;

        // Nothing to do if the reporting state already matches
        if (shouldBeReporting == (reportingHandle != null)) {
            // This guard makes the method safe to call on every visibility event: it never
            // registers twice and never unregisters without a handle.
            return;
        }

        if (shouldBeReporting) {
            // start reporting
            if (Ugi.isPD67()) {
                // For PD67, we'll register for connection state changes and show the connected/not connected image
                Ugi.ConnectionStateListener connectionStateListener = new Ugi.ConnectionStateListener() {
                    @Override
                    public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
                        // Every state other than CONNECTED, including connecting, shows the
                        // not-connected image.
                        if (connectionState == Ugi.ConnectionStates.CONNECTED) {
                            setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_connected : R.drawable.ugi_pd67_white_connected);
                        } else {
                            setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_not_connected : R.drawable.ugi_pd67_white_not_connected);
                        }
                        // The white variants take the tint, as the battery images do
                        if (color != UgiUiUtil.NULL_COLOR) {
                            setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            setColorFilter(null);
                        }
                    }
                };
                // Register the listener, we'll store it as our reporting handle
                reportingHandle = Ugi.getSingleton().addConnectionStateListener(connectionStateListener);
                // Now force an initial update of the connection status
                ((Ugi.ConnectionStateListener) reportingHandle).connectionStateChanged(Ugi.getSingleton().getConnectionState());
            } else {
                Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback = new Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback() {
                    @Override
                    public void exec(Ugi.ConnectionStates connectionState, Ugi.OngoingOperations ongoingOperation, boolean batteryInfoValid,
                                     boolean externalPowerConnected, boolean charging, boolean chargingViaHigherPower, boolean inventoryPaused,
                                     boolean hot, boolean usingBackupSource, boolean warm, boolean usbDetected, int batteryLevelRemaining,
                                     String batteryStatusDetailString) {
                        switch (connectionState) {
                            // If not connected...
                            case NOT_CONNECTED:
                                setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_not_connected : R.drawable.ugi_white_battery_not_connected);
                                break;

                            // If connecting...
                            case CONNECTING:
                                setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_connecting : R.drawable.ugi_white_battery_connecting);
                                ((AnimationDrawable) getDrawable()).start();
                                break;

                            // If connected...
                            default:
                                // show the battery state unless an operation is in progress
                                boolean connected = true;
                                if (ongoingOperation == Ugi.OngoingOperations.INVENTORY) {
                                    // a paused inventory is shown as a normal battery update
                                    if (!inventoryPaused) {
                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_scanning : R.drawable.ugi_white_battery_scanning);
                                        ((AnimationDrawable) getDrawable()).start();
                                        connected = false;
                                    }
                                } else if (ongoingOperation != Ugi.OngoingOperations.INACTIVE) {
                                    // We're in the middle of some other operation. Show the busy icon
                                    setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_busy : R.drawable.ugi_white_battery_busy);
                                    ((AnimationDrawable) getDrawable()).start();
                                    connected = false;
                                }
                                if (connected) {
                                    // Without valid battery info, an animated connected image is
                                    // shown instead of a level.
                                    if (batteryInfoValid) {
                                        // on external power, show charging or fully charged
                                        if (externalPowerConnected) {
                                            // On external power, not charging is shown as fully
                                            // charged.
                                            if (!charging) {
                                                // hot is checked before warm, so hot wins when both
                                                // flags are set; every battery image below follows
                                                // the same order.
                                                if (hot) {
                                                    setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_fully_charged_hot : R.drawable.ugi_white_battery_fully_charged_hot);
                                                } else if (warm) {
                                                    setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_fully_charged_warm : R.drawable.ugi_white_battery_fully_charged_warm);
                                                } else {
                                                    setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_fully_charged : R.drawable.ugi_white_battery_fully_charged);
                                                }
                                            } else {
                                                if (hot) {
                                                    setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_charging_hot : R.drawable.ugi_white_battery_charging_hot);
                                                } else if (warm) {
                                                    setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_charging_warm : R.drawable.ugi_white_battery_charging_warm);
                                                } else {
                                                    setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_charging : R.drawable.ugi_white_battery_charging);
                                                }
                                            }
                                        } else {
                                            // On battery... so show the battery power indicator
                                            // Round down to the nearest 20%
                                            int displayLevel = batteryLevelRemaining / 20;
                                            // But never go above 4
                                            displayLevel = (displayLevel <= 4 ? displayLevel : 4);
                                            // Example: 57% gives 57 / 20 = 2, and 100% gives 5,
                                            // which is clamped to 4 so a full battery still maps
                                            // to an image.
                                            switch (displayLevel) {
                                                case 0:
                                                    if (hot) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery0_hot : R.drawable.ugi_white_battery0_hot);
                                                    } else if (warm) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery0_warm : R.drawable.ugi_white_battery0_warm);
                                                    } else {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery0 : R.drawable.ugi_white_battery0);
                                                    }
                                                    break;
                                                case 1:
                                                    if (hot) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery1_hot : R.drawable.ugi_white_battery1_hot);
                                                    } else if (warm) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery1_warm : R.drawable.ugi_white_battery1_warm);
                                                    } else {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery1 : R.drawable.ugi_white_battery1);
                                                    }
                                                    break;
                                                case 2:
                                                    if (hot) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery2_hot : R.drawable.ugi_white_battery2_hot);
                                                    } else if (warm) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery2_warm : R.drawable.ugi_white_battery2_warm);
                                                    } else {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery2 : R.drawable.ugi_white_battery2);
                                                    }
                                                    break;
                                                case 3:
                                                    if (hot) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery3_hot : R.drawable.ugi_white_battery3_hot);
                                                    } else if (warm) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery3_warm : R.drawable.ugi_white_battery3_warm);
                                                    } else {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery3 : R.drawable.ugi_white_battery3);
                                                    }
                                                    break;
                                                case 4:
                                                    if (hot) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery4_hot : R.drawable.ugi_white_battery4_hot);
                                                    } else if (warm) {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery4_warm : R.drawable.ugi_white_battery4_warm);
                                                    } else {
                                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery4 : R.drawable.ugi_white_battery4);
                                                    }
                                                    break;
                                            }
                                        }
                                    } else {
                                        setImageResource(color == UgiUiUtil.NULL_COLOR ? R.drawable.ugi_battery_connected : R.drawable.ugi_white_battery_connected);
                                        ((AnimationDrawable) getDrawable()).start();
                                    }
                                }
                                break;
                        }
                        // Now apply the tint if necessary
                        if (color != UgiUiUtil.NULL_COLOR) {
                            // SRC_ATOP paints the color only over the image's opaque pixels, so
                            // the white variants take the tint and keep their transparent areas.
                            // This runs after every case, so a tint change shows on the next
                            // report.
                            setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            setColorFilter(null);
                        }
                    }
                };
                // The returned handle is the only way to end this reporting later.
                reportingHandle = Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(callback);
            }
        } else {
            if (Ugi.isPD67()) {
                // This relies on isPD67 giving the same answer as when the handle was stored, so
                // the cast and the end call match the registration.
                Ugi.getSingleton().removeConnectionStateListener((Ugi.ConnectionStateListener) reportingHandle);
            } else {
                Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(reportingHandle);
            }
            // Clearing the handle is what the guard above compares against, so reporting can start
            // again later.
            reportingHandle = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (hideOnPD67 && Ugi.isPD67()) {
            // This goes through the overridden setVisibility, which already calls updateReporting;
            // the call below then returns early at the guard.
            setVisibility(GONE);
        }

        updateReporting();
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a real change reaches super and updateReporting. super must run first because
        // updateReporting reads getVisibility().
        if (visibility != getVisibility()) {
            super.setVisibility(visibility);
            updateReporting();
        }
    }
}
