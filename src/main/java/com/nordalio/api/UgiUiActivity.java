/*
 * Base screen that passes its create, resume, pause and destroy steps to the Ugi singleton and
 * listens for connection changes while it exists. Its title and footer views are found by
 * searching the window's view tree by class, not by id. A not-connected dialog is shown or hidden
 * by updateDisconnectedDialog, which runs on resume, on each connection change and when
 * setDisplayDialogIfDisconnected is called. The back key and the title's back button both end in
 * goBackWithData.
 */
package com.nordalio.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen of the library's style: its content holds a UgiTitleView and a UgiFooterView, found by type.
 * It tells Ugi of its lifecycle and, when asked, shows a dialog while the reader is not connected.
 */
public class UgiUiActivity extends Activity implements Ugi.ConnectionStateListener {

    private boolean displayDialogIfDisconnected = false;
    /** The user cancelled the dialog; it shows again only after the reader has been connected. */
    private boolean cancelledWhileDisconnected = false;
    private AlertDialog disconnectedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ugi.getSingleton().activityOnCreate(this, true, false);
        Ugi.getSingleton().addConnectionStateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ugi.getSingleton().activityOnResume(this);
        updateDisconnectedDialog();
    }

    @Override
    protected void onPause() {
        // Ugi hears of the pause before the platform's own pause runs; onResume does the reverse
        // and calls super first.
        Ugi.getSingleton().activityOnPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first so no connection change reaches a screen being torn down,
        // and an open dialog is dismissed so it does not outlive the window.
        Ugi.getSingleton().removeConnectionStateListener(this);
        Ugi.getSingleton().activityOnDestroy(this);
        if (disconnectedDialog != null) {
            disconnectedDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public UgiTitleView getTitleView() {
        return find(getWindow().getDecorView(), UgiTitleView.class);
    }

    public UgiFooterView getFooterView() {
        return find(getWindow().getDecorView(), UgiFooterView.class);
    }

    /** The title view's back button goes back. */
    public void configureTitleViewNavigation() {
        // Precondition: the content holds a UgiTitleView, since getTitleView returns null when it
        // finds none.
        getTitleView().setBackButtonCompletion(new Runnable() {
            @Override
            public void run() {
                goBack();
            }
        });
    }

    public void goBack() {
        goBackWithData(null);
    }

    /** Finishes the screen; data, if any, goes back to the caller as the result's "data" extra. */
    public void goBackWithData(Object data) {
        // With null data no result is set, so the caller gets whatever result was set before,
        // RESULT_CANCELED by default.
        if (data != null) {
            setResult(RESULT_OK, new android.content.Intent().putExtra("data", data.toString()));
        }
        finish();
    }

    /** Called when the user cancels the not-connected dialog. */
    public void disconnectedDialogCancelled() {
    }

    public void setDisplayDialogIfDisconnected(boolean display) {
        displayDialogIfDisconnected = display;
        updateDisconnectedDialog();
    }

    @Override
    public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
        updateDisconnectedDialog();
    }

    private void updateDisconnectedDialog() {
        boolean connected = Ugi.getSingleton().isConnected();
        if (connected) {
            // Any connection clears the cancel flag, so a later disconnect can show the dialog
            // again.
            cancelledWhileDisconnected = false;
        }
        // A finishing screen never gets a new dialog, and a dialog already up when any of these
        // conditions turns false is dismissed below.
        boolean show = displayDialogIfDisconnected && !connected && !cancelledWhileDisconnected && !isFinishing();
        if (show && disconnectedDialog == null) {
            // Not cancelable, so only the Cancel button or a change that makes show false closes
            // it.
            disconnectedDialog = new AlertDialog.Builder(this)
                    .setTitle("Grokker not connected")
                    .setMessage("please connect your Grokker")
                    .setCancelable(false)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The field is cleared before the subclass hook runs, so the hook
                            // starts from no dialog; the flag keeps the dialog from reappearing
                            // until a connection is seen.
                            disconnectedDialog = null;
                            cancelledWhileDisconnected = true;
                            disconnectedDialogCancelled();
                        }
                    }).show();
        } else if (!show && disconnectedDialog != null) {
            disconnectedDialog.dismiss();
            disconnectedDialog = null;
        }
    }
}
