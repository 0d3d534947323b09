/*
 * Shows short, centered toasts so that each new one replaces the toast shown before it.
 */
package com.nordalio.discovergrok.util.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicReference;

public class AtomicToast
{
    private static final AtomicReference<Toast> sCurrentToast = new AtomicReference<Toast>();

    public static void shortToast(Context context, int resourceId)
    {
    	shortToast(context, context.getString(resourceId));
    }

    public static void shortToast(Context context, String contents)
    {
        Toast currentToast = sCurrentToast.getAndSet(null);
        if(currentToast != null)
        {
            currentToast.cancel();
        }

        Toast newToast = Toast.makeText(context, contents, Toast.LENGTH_SHORT);
        // The toast is centered, then shifted 100 pixels up from the middle.
        newToast.setGravity(Gravity.CENTER, 0, -100);
        newToast.show();

        // A second swap catches any toast that another call stored between the first swap and this
        // one, so that toast is canceled rather than left on screen.
        currentToast = sCurrentToast.getAndSet(newToast);
        if(currentToast != null)
        {
            currentToast.cancel();
        }
    }
}
