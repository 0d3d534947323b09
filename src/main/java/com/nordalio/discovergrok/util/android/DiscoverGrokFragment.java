/*
 * Base fragment that supplies shared behavior. It reaches the application object and the Ugi
 * instance, wires a back button that finishes the host activity with a slide animation, and hides
 * the keyboard on pause. It also stops any running inventory, draws a layered gradient-and-dots
 * background once the root view has been measured, and releases view drawables on destroy.
 * Subclasses must supply getRootView(), which onDestroy uses to find the views to unbind, and may
 * override the four blob hooks to recolor or move the gradients.
 */
package com.nordalio.discovergrok.util.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiInventory;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;

public abstract class DiscoverGrokFragment extends Fragment
{
	private static final String TAG = "DiscoverGrokFragment";
	
	/**
	 * Casts the host activity's Application to the app's singleton type; this needs an attached
	 * activity.
	 */
	public DiscoverGrokSingleton getDiscoverGrokSingleton()
	{
		return (DiscoverGrokSingleton)getActivity().getApplication();
	}

    public void configureBackButton(View rootView, int buttonId)
    {
    	final ImageButton backButton = (ImageButton)rootView.findViewById(buttonId);
    	backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnToCallingActivity(backButton);
			}
		});
    }

	public void returnToCallingActivity() { returnToCallingActivity(null); }
    
	/**
	 * Disabling the button first stops further taps while the activity closes. The slide animation
	 * is set right after finish(), the point at which the exit transition takes effect. With no
	 * attached activity, only an error is logged.
	 */
	public void returnToCallingActivity(ImageButton button)
	{
		if(button != null) { button.setEnabled(false); }
		final Activity currentActivity = getActivity();
		if(currentActivity != null)
		{
		    currentActivity.finish();
		    currentActivity.overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_exit_right);
		}
        else
		{
            Log.e(TAG, "No activity to close.");
		}
	}

    @Override
    public void onPause()
    {
        // Hides the keyboard before the pause proceeds, while the activity and its focused view
        // are still reachable.
        dismissKeyboard();
    	super.onPause();
    }

    /**
     * Hides the soft keyboard only when some view in the activity holds focus, using that view's
     * window token; an attached activity is required.
     */
    public void dismissKeyboard()
    {
        final Activity currentActivity = getActivity();
        final View focusedView = currentActivity.getCurrentFocus();
        if(focusedView != null)
        {
            final InputMethodManager inputManager = (InputMethodManager)currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0) ;
        }
    }    
    
    public Ugi getUgi()
    {
    	return DiscoverGrokSingleton.getUgi();
    }
    
    public boolean isConnected()
    {
    	return getUgi().isConnected();
    }
    
    /**
     * Returns true when an active inventory was asked to stop, and passes the completion on to it.
     * Otherwise it runs the completion at once on the caller's thread and returns false; a null
     * completion is allowed in that idle case.
     */
    public boolean stopInventory(UgiInventory.StopInventoryCompletion completionRunnable)
	{
		final UgiInventory activeInventory = getUgi().getActiveInventory();
		if(activeInventory != null)
		{
			Log.d(TAG, "Stopping inventory.");
			activeInventory.stopInventory(completionRunnable);
			return true;
		} else
		{
			Log.w(TAG, "No active inventory, so no stopping.");
			if(completionRunnable != null) { completionRunnable.exec(); }
			return false;
		}
	}

    public abstract View getRootView();
    
    /**
     * Default gradient colors and centers; subclasses override these hooks. The centers default to
     * the top-left corner and the bottom-right corner of the measured view.
     */
    public int getBlobStartColor() { return Color.WHITE; }
    public int getBlobEndColor() { return Color.BLACK; }
    public Point getUpperLeftBlobLocation(int screenWidth, int screenHeight) { return new Point(0, 0); }
    public Point getLowerRightBlobLocation(int screenWidth, int screenHeight) { return new Point(screenWidth, screenHeight); }
    
    /**
     * Defers setBackground until the first global layout, when measured sizes are known, then
     * removes the listener so it runs only once.
     */
    public void setDynamicBackground(final View rootView)
    {
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressLint("NewApi")
			@Override
            public void onGlobalLayout()
            {
                setBackground(rootView);
                ViewTreeObserver vto = rootView.getViewTreeObserver();
                // The removal method was renamed in Jelly Bean; older releases only have the
                // deprecated spelling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { vto.removeOnGlobalLayoutListener(this); }
                else { vto.removeGlobalOnLayoutListener(this); }
            }

        });
    }
    
    /**
     * Layers draw bottom to top: white base, first gradient, second gradient, tiled dots. Radii
     * scale with width: on a 1080-px-wide view the first radius is 0.86 × 1080 = 928.8 px and the
     * second 0.50 × 1080 = 540 px. CLAMP extends each end color past its radius. A zero measured
     * width gives a zero radius, which RadialGradient rejects.
     */
    public void setBackground(View rootView)
	{
		// Build the layered background: a white base, two radial gradient overlays and a repeating dot pattern

		final int screenHeight = rootView.getMeasuredHeight();
		final int screenWidth = rootView.getMeasuredWidth();
		final int blobStartColor = getBlobStartColor();
		final int blobEndColor = getBlobEndColor();

		final ShapeDrawable base = new ShapeDrawable(new RectShape());
		base.getPaint().setColor(Color.WHITE);

		//edit this to find a new center point
		final Point upperLeftBlob = getUpperLeftBlobLocation(screenWidth, screenHeight);
		final ShapeDrawable grad1 = new ShapeDrawable(new RectShape());
		grad1.getPaint().setShader(new RadialGradient(upperLeftBlob.x, upperLeftBlob.y, 0.86f * screenWidth, blobStartColor, blobEndColor, Shader.TileMode.CLAMP));

		// Edit this to find a new center point
		final Point lowerRightBlob = getLowerRightBlobLocation(screenWidth, screenHeight);
		final ShapeDrawable grad2 = new ShapeDrawable(new RectShape());
		grad2.getPaint().setShader(new RadialGradient(lowerRightBlob.x, lowerRightBlob.y, screenWidth * 0.50f, blobStartColor, blobEndColor, Shader.TileMode.CLAMP));

		// The dot bitmap is tiled in both directions so it covers the whole view at any size.
		final ShapeDrawable dots = new ShapeDrawable(new RectShape());

		// Load an overlay bitmap
		dots.getPaint().setShader(new BitmapShader(BitmapFactory.decodeResource(getResources(), R.drawable.home_dots), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

		// Add it all together
		final LayerDrawable bgd = new LayerDrawable(new Drawable[] { base, grad1, grad2, dots });
		rootView.setBackgroundDrawable(bgd);
	}

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy() called");
        // Drawables are released before the base class's destroy runs.
        unbindRootViewDrawables();
        super.onDestroy();
    }

    /**
     * Does nothing when the subclass returns no root view; otherwise unbinds the whole tree and
     * then requests a garbage collection.
     */
    private void unbindRootViewDrawables()
    {
        final View rootView = getRootView();
        if(rootView != null)
        {
            unbindDrawables(rootView);
            System.gc();
        }

    }

    /**
     * Walks the tree depth first. It clears each background drawable's callback so the drawable no
     * longer references the view, removes the background, recurses into the children, then empties
     * the group. An AdapterView keeps its children because its removeAllViews throws
     * UnsupportedOperationException.
     */
    private void unbindDrawables(final View view)
    {
        // Unbind the background drawable
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
            view.setBackgroundDrawable(null);
        }

        // Unbind the background of the child views
        if (view instanceof ViewGroup)
        {
            // Children are unbound before removal, since after removeAllViews they could no longer
            // be reached from here.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unbindDrawables(((ViewGroup) view).getChildAt(i));

            // Remove child views unless AdapterView
            if(!(view instanceof AdapterView))
            {
                //Remove all views, to release references
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
