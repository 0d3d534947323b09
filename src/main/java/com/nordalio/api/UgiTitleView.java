package com.nordalio.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A view designed to be used at the top of an Activity, providing a back button, a title (text
 * and/or image), a battery status indicator and an optional right button. A wave animation can be
 * displayed while the active inventory is scanning.
 * <p>
 * This view changes theme colors based upon {@link UgiUiUtil#getThemeColorToUse()}. A per-instance
 * override of the theme color is possible via {@link #setThemeColorOverride(int)}.
 */
public class UgiTitleView extends LinearLayout implements UgiUiUtil.UgiThemeColored {
  private Object objFromAddInventoryStateListener;
  private int rightButtonResourceId=0;
  private Drawable rightButtonDrawable=null;
  private int rightButtonColor=UgiUiUtil.NULL_COLOR;
  private int rightButtonHighlightedResourceId=0;
  private Drawable rightButtonHighlightedDrawable=null;
  private int rightButtonHighlightedColor=UgiUiUtil.NULL_COLOR;
  private Runnable backButtonCompletion;
  private Runnable rightCompletion;
  private int themeColorOverride=UgiUiUtil.NULL_COLOR;
  private int textColorOnThemeColorOverride=UgiUiUtil.NULL_COLOR;
  private boolean useBackgroundBasedOnThemeColor=false;
  private boolean displayWaveAnimationWhileScanning=false;
  private boolean hideBatteryStatusIndicator=false;
  private boolean batteryStatusIndicatorDisplayVersionInfoOnTouch=false;
  private String theTitle=null;
  private boolean useAppNameAsTitle=true;
  private String appName;
  private boolean titleImageExists=false;

  public UgiTitleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.ugi_tltle_view, this, true);
    // In the layout editor preview, only the layout is inflated. The title, listeners and Ugi
    // singleton are not touched.
    if(!isInEditMode()) {
      //noinspection ConstantConditions
      appName=context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
      // This must follow the appName assignment so that a null title shows the application name by
      // default.
      setTheTitleLow(null);
      getBackButton().setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if(backButtonCompletion!=null) backButtonCompletion.run();
        }
      });
      // This starts with no back action, which leaves the button INVISIBLE.
      setBackButtonCompletion(null);
      getRightButton().setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if(rightCompletion!=null) rightCompletion.run();
        }
      });
      getRightButton().setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          int action = motionEvent.getAction();
          // A cancel, such as a parent taking over the gesture for scrolling, must clear the
          // highlight, because no ACTION_UP will follow.
          if (action == MotionEvent.ACTION_CANCEL) {
            updateRightButton(false);
          } else {
            switch (action) {
              case MotionEvent.ACTION_DOWN:
                updateRightButton(true);
                break;
              case MotionEvent.ACTION_UP:
                updateRightButton(false);
                break;
            }
          }
          // Returning false leaves the event unconsumed, so the click listener still fires. This
          // listener only swaps the highlighted image.
          return false;  //don't consume
        }
      });
      // This starts with no right button image, so the button is GONE.
      setRightButton(0, 0, 0, 0, null);
    }
  }

  private void updateRightButton(boolean isHighlighted) {
    int useResourceId=isHighlighted&&rightButtonHighlightedResourceId!=0?rightButtonHighlightedResourceId:rightButtonResourceId;
    Drawable useDrawable=isHighlighted&&rightButtonHighlightedDrawable!=null?rightButtonHighlightedDrawable:rightButtonDrawable;
    // Unlike the image, the color has no fallback. If the highlighted color is NULL_COLOR, the
    // image is untinted while pressed, even when a non-highlighted tint is set.
    int useColor=isHighlighted?rightButtonHighlightedColor:rightButtonColor;
    ImageButton ib=getRightButton();
    // A resource ID takes precedence over a drawable. Each setRightButton overload clears the
    // other kind, so only one is normally set.
    if(useResourceId!=0)
      ib.setImageResource(useResourceId);
    else
      ib.setImageDrawable(useDrawable);
    if(useColor!=UgiUiUtil.NULL_COLOR)
      ib.setColorFilter(useColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
    else
      ib.setColorFilter(null);
    // With no image at all, the button is GONE and takes no room in the bar.
    if(useResourceId==0&&useDrawable==null) {
      ib.setVisibility(GONE);
    } else {
      ib.setVisibility(VISIBLE);
      ib.invalidate();
    }
  }

  private ImageButton getBackButton() {
    return (ImageButton)findViewById(R.id.ugi_title_bar_back_button);
  }

  private ImageButton getRightButton() {
    return (ImageButton)findViewById(R.id.ugi_title_bar_right_button);
  }

  /** Set the completion handler to execute on touch of the back button (null hides the button). */
  public void setBackButtonCompletion(final Runnable backCompletion) {
    this.backButtonCompletion=backCompletion;
    // Without a completion, the button stays INVISIBLE and keeps its space, unless the battery
    // indicator is hidden, in which case it is GONE. The hide flag is read only here, so it must
    // be set before this call to affect the back button.
    getBackButton().setVisibility(backCompletion!=null?VISIBLE:hideBatteryStatusIndicator?GONE:INVISIBLE);
  }

  /**
   * Set the right button options. There are two sets of image data; one for non-highlighted state,
   * the other for highlighted or pushed state. If no highlighted resource is specified, the
   * non-highlighted resource is used when highlighted, tinted with the highlighted color.
   * If no resource is specified at all, the button is hidden.
   *
   * @param nonHighlightedResourceId drawable resource ID for the non-pushed state, or 0.
   * @param nonHighlightedColor color to tint the non-highlighted image with, or {@link UgiUiUtil#NULL_COLOR}.
   * @param highlightedResourceId drawable resource ID for the pushed state, or 0.
   * @param highlightedColor color to tint the highlighted image with, or {@link UgiUiUtil#NULL_COLOR}.
   * @param completion if not null, a completion handler to be invoked on tap of the button.
   */
  public void setRightButton(int nonHighlightedResourceId, int nonHighlightedColor,
      int highlightedResourceId, int highlightedColor,
      Runnable completion) {
    this.rightButtonResourceId=nonHighlightedResourceId;
    this.rightButtonColor=nonHighlightedColor;
    this.rightButtonDrawable=null;
    this.rightButtonHighlightedResourceId=highlightedResourceId;
    this.rightButtonHighlightedColor=highlightedColor;
    this.rightButtonHighlightedDrawable=null;
    this.rightCompletion=completion;
    updateRightButton(false);
  }

  /**
   * Set the right button options. There are two sets of image data; one for non-highlighted state,
   * the other for highlighted or pushed state. If no highlighted image is specified, the
   * non-highlighted image is used when highlighted, tinted with the highlighted color.
   * If no image is specified at all, the button is hidden.
   *
   * @param nonHighlightedImage an image to display when the button is in a non-pressed state, or null.
   * @param nonHighlightedColor color to tint the non-highlighted image with, or {@link UgiUiUtil#NULL_COLOR}.
   * @param highlightedImage an image to display when the button is pressed, or null.
   * @param highlightedColor color to tint the highlighted image with, or {@link UgiUiUtil#NULL_COLOR}.
   * @param completion if not null, a completion handler to be invoked on tap of the button.
   */
  public void setRightButton(Drawable nonHighlightedImage, int nonHighlightedColor,
    Drawable highlightedImage, int highlightedColor,
    Runnable completion) {
    this.rightButtonResourceId=0;
    this.rightButtonColor=nonHighlightedColor;
    this.rightButtonDrawable=nonHighlightedImage;
    this.rightButtonHighlightedResourceId=0;
    this.rightButtonHighlightedColor=highlightedColor;
    this.rightButtonHighlightedDrawable=highlightedImage;
    this.rightCompletion =completion;
    updateRightButton(false);
  }

  /** Get the theme color to override with for this instance. */
  public int getThemeColorOverride() {
    return themeColorOverride;
  }

  /**
   * Override the theme color for this instance, as an ARGB color int. Specify {@link UgiUiUtil#NULL_COLOR}
   * to default back to {@link UgiUiUtil#getThemeColorToUse()}.
   */
  public void setThemeColorOverride(int colorToUseForOverride) {
    this.themeColorOverride=colorToUseForOverride;
    updateThemeColors();
  }

  private int getThemeColorToUse() {
    // The per-instance override wins unless it is NULL_COLOR.
    return themeColorOverride!=UgiUiUtil.NULL_COLOR?themeColorOverride:UgiUiUtil.getThemeColorToUse();
  }

  /** Get the override for the text color used on the theme color when {@link #getUseBackgroundBasedOnThemeColor()}. */
  public int getTextColorOnThemeColorOverride() {
    return textColorOnThemeColorOverride;
  }

  /**
   * Override the text color on the theme color for this instance when {@link #getUseBackgroundBasedOnThemeColor()},
   * as an ARGB color int. Specify {@link UgiUiUtil#NULL_COLOR}
   * to default back to {@link UgiUiUtil#getTextColorOnThemeColorToUse()}.
   */
  public void setTextColorOnThemeColorOverride(int textColorOnThemeColorOverride) {
    this.textColorOnThemeColorOverride=textColorOnThemeColorOverride;
    updateThemeColors();
  }

  private int getTextColorOnThemeColorToUse() {
    return textColorOnThemeColorOverride!=UgiUiUtil.NULL_COLOR?textColorOnThemeColorOverride:UgiUiUtil.getTextColorOnThemeColorToUse();
  }

  /** Get the {@link #setUseBackgroundBasedOnThemeColor(boolean) useBackgroundBasedOnThemeColor} property. */
  public boolean getUseBackgroundBasedOnThemeColor() {
    return useBackgroundBasedOnThemeColor;
  }

  /**
   * Set whether or not the UgiTitleView should use a background based upon
   * the theme color instead of just the title text being colored based upon the theme color.
   */
  public void setUseBackgroundBasedOnThemeColor(final boolean useBackgroundBasedOnThemeColor) {
    this.useBackgroundBasedOnThemeColor=useBackgroundBasedOnThemeColor;
    updateThemeColors();
  }

  /** Get the whether or not the view should display the wave animation while scanning property. */
  public boolean getDisplayWaveAnimationWhileScanning() {
    return displayWaveAnimationWhileScanning;
  }

  /**
   * Set whether or not the wave animation should display while the active inventory is scanning.
   * By default it is not displayed.
   */
  public void setDisplayWaveAnimationWhileScanning(final boolean displayWaveAnimationWhileScanning) {
    this.displayWaveAnimationWhileScanning=displayWaveAnimationWhileScanning;
    updateSearchingAnimation();
  }

  /** Get the whether or not to hide the battery status indicator property. */
  public boolean getHideBatteryStatusIndicator() {
    return hideBatteryStatusIndicator;
  }

  /**
   * Set whether or not to hide the battery status indicator.
   */
  public void setHideBatteryStatusIndicator(final boolean hideBatteryStatusIndicator) {
    this.hideBatteryStatusIndicator=hideBatteryStatusIndicator;
    // All theme-dependent views are reapplied, not just the indicator.
    updateThemeColors();
  }

  /** Get the whether or not the battery status indicator should display version info on touch property. */
  public boolean getBatteryStatusIndicatorDisplayVersionInfoOnTouch() {
    return batteryStatusIndicatorDisplayVersionInfoOnTouch;
  }

  /**
   * Set whether or not the battery status indicator should display version info on touch.
   */
  public void setBatteryStatusIndicatorDisplayVersionInfoOnTouch(
      final boolean batteryStatusIndicatorDisplayVersionInfoOnTouch) {
    this.batteryStatusIndicatorDisplayVersionInfoOnTouch=batteryStatusIndicatorDisplayVersionInfoOnTouch;
    updateThemeColors();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if(!isInEditMode()) {
      // The listener is registered on attach and removed on detach, so the singleton does not keep
      // a detached view alive. The returned token is the only handle for removal.
      objFromAddInventoryStateListener=Ugi.getSingleton().addInventoryStateListener(new Runnable() {
        @Override
        public void run() {
          updateSearchingAnimation();
        }
      });
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if(!isInEditMode()) {
      // The token is cleared so that a later attach registers a fresh listener.
      Ugi.getSingleton().removeInventoryStateListener(objFromAddInventoryStateListener);
      objFromAddInventoryStateListener=null;
    }
  }

  @Override
  public void updateThemeColors() {
    int theme=getThemeColorToUse();
    // This is the theme color adjusted against white. It is used for the title text and bottom
    // line when no theme background is drawn.
    int themeUsableWithText=UgiUiUtil.modifyColorToBeSufficientlyDarkForText(theme, Color.WHITE);
    int textUseForBackground=getTextColorOnThemeColorToUse();
    Drawable themeBackgroundDrawable;
    if(useBackgroundBasedOnThemeColor) {
      // The gradient runs from the theme color lightened by 0.4 at the top to the plain theme
      // color at the bottom.
      int colorLighten=UgiUiUtil.lightenColor(theme, 0.4);
      int[] colors=new int[2];
      colors[0]=colorLighten;
      colors[1]=theme;
      GradientDrawable gradient=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
      gradient.setCornerRadius(0f);
      themeBackgroundDrawable=gradient;
    } else
      themeBackgroundDrawable=new ColorDrawable(Color.TRANSPARENT);
    // setBackground exists only from API 16. Older releases use the deprecated
    // setBackgroundDrawable.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
      setBackground(themeBackgroundDrawable);
    else
      setBackgroundDrawable(themeBackgroundDrawable);
    UgiStatusImageView iv=(UgiStatusImageView)findViewById(R.id.ugi_title_bar_status_view);
    iv.setDisplayVersionInfoOnTouch(batteryStatusIndicatorDisplayVersionInfoOnTouch);
    if(hideBatteryStatusIndicator) {
      iv.setVisibility(GONE);
    } else {
      iv.setVisibility(VISIBLE);
      // NULL_COLOR is passed when the background is transparent. The text-on-theme color is passed
      // only over the gradient.
      iv.setColor(useBackgroundBasedOnThemeColor?textUseForBackground:UgiUiUtil.NULL_COLOR);
    }
    TextView tv=(TextView)findViewById(R.id.ugi_title_bar_title);
    tv.setTextColor(useBackgroundBasedOnThemeColor?textUseForBackground:themeUsableWithText);
    ImageButton ib=getBackButton();
    // The back image is reset before its tint is applied on every theme update.
    ib.setImageResource(R.drawable.ugi_btn_back);
    if(useBackgroundBasedOnThemeColor) ib.setColorFilter(textUseForBackground, android.graphics.PorterDuff.Mode.SRC_ATOP); else
    ib.setColorFilter(theme, android.graphics.PorterDuff.Mode.SRC_ATOP);
    ImageView iv2=(ImageView)findViewById(R.id.ugi_title_bar_searching_animation);
    // The layout must give this view an AnimationDrawable background, or this cast fails.
    AnimationDrawable searchingAnimation=(AnimationDrawable)iv2.getBackground();
    View bottomLine=findViewById(R.id.ugi_title_bar_bottom_line);
    if(useBackgroundBasedOnThemeColor) {
      searchingAnimation.setColorFilter(textUseForBackground, PorterDuff.Mode.SRC_ATOP);
      // The bottom line is dropped over a theme background and shown in the text-safe theme color
      // otherwise.
      bottomLine.setVisibility(GONE);
    } else {
      searchingAnimation.setColorFilter(theme, PorterDuff.Mode.SRC_ATOP);
      bottomLine.setBackgroundColor(themeUsableWithText);
      bottomLine.setVisibility(VISIBLE);
    }
    // Recolouring can run while scanning, so the wave state is refreshed here as well.
    updateSearchingAnimation();
  }

  private void updateSearchingAnimation() {
    final ImageView iv=(ImageView)findViewById(R.id.ugi_title_bar_searching_animation);
    final AnimationDrawable searchingAnimation=(AnimationDrawable)iv.getBackground();
    UgiInventory inventory=Ugi.getSingleton().getActiveInventory();
    // The wave shows only when the flag is set, an active inventory exists, and that inventory is
    // scanning.
    boolean searching=displayWaveAnimationWhileScanning&&inventory!=null&&inventory.isScanning();
    // INVISIBLE rather than GONE keeps the title layout from shifting when scanning toggles.
    iv.setVisibility(searching? View.VISIBLE: View.INVISIBLE);
    if(searching) {
      // The start is posted instead of run directly. AnimationDrawable.start() may have no effect
      // while the view is still being set up.
      iv.post(new Runnable() {
        @Override
        public void run() {
          searchingAnimation.start();
        }
      });
    } else
      iv.post(new Runnable() {
        @Override
        public void run() {
          searchingAnimation.stop();
        }
      });
  }

  /**
   * Get whether the UI will, by default if the text is set to null, automatically display the
   * application name as the title of the view.
   */
  public boolean isUseAppNameAsTitle() {
    return useAppNameAsTitle;
  }

  /**
   * Set whether the UI should, by default if the text is set to null, automatically display the
   * application name as the title of the view.
   *
   * @param useAppNameAsTitle true to set to display the application name by default; false to set to never display it by default.
   */
  public void setUseAppNameAsTitle(boolean useAppNameAsTitle) {
    this.useAppNameAsTitle=useAppNameAsTitle;
  }

  /** Get the title (if any has been set). */
  public String getTheTitle() {
    return theTitle;
  }

  private void setTheTitleLow(String theTitle) {
    this.theTitle=theTitle;
    TextView tv=(TextView)findViewById(R.id.ugi_title_bar_title);
    // A null title shows the app name only when useAppNameAsTitle is set. Otherwise, no text is
    // shown.
    tv.setText(this.theTitle!=null?this.theTitle:useAppNameAsTitle?appName:null);
    updateTitleLayout();
  }

  /**
   * Set the title. If the title is set to null, the application name is displayed
   * when {@link #isUseAppNameAsTitle()}.
   */
  public void setTheTitle(String theTitle) {
    setTheTitleLow(theTitle);
    // The new text may change the title width, so a relayout is requested.
    invalidate();
    requestLayout();
  }

  /**
   * Get whether or not a title image exists for this title view.
   */
  public boolean doesTitleImageExist() {
    return titleImageExists;
  }

  /**
   * Set a drawable for the "title image". Passing null hides the title image.
   */
  public void setTitleImage(final Drawable image) {
    // On null, the previous image stays on the ImageView and is only hidden.
    if(image!=null) {
      ImageView iv=(ImageView)findViewById(R.id.ugi_title_bar_title_image);
      iv.setImageDrawable(image);
      titleImageExists=true;
    } else
      titleImageExists=false;
    updateTitleLayout();
  }

  /**
   * Set a drawable resource for the "title image". Passing zero ({@code 0}) hides the title image.
   */
  public void setTitleImage(final int resourceId) {
    // On zero, the previous image stays on the ImageView and is only hidden.
    if(resourceId!=0) {
      ImageView iv=(ImageView)findViewById(R.id.ugi_title_bar_title_image);
      iv.setImageResource(resourceId);
      titleImageExists=true;
    } else
      titleImageExists=false;
    updateTitleLayout();
  }

  private void updateTitleLayout() {
    TextView tv=(TextView)findViewById(R.id.ugi_title_bar_title);
    ImageView iv=(ImageView)findViewById(R.id.ugi_title_bar_title_image);
    // With no title and the app-name option off, the text is GONE, so an image alone can fill the
    // bar.
    boolean textShown=theTitle!=null||useAppNameAsTitle;
    tv.setVisibility(textShown?VISIBLE:GONE);
    // Image visibility does not depend on the text, so both may show together.
    if(!titleImageExists) iv.setVisibility(GONE); else {
      iv.setVisibility(VISIBLE);
    }
  }
}
