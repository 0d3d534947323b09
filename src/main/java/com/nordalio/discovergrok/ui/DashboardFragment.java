/*
 * Builds the home screen: it inflates the layout, paints a layered background scaled to the root
 * view's measured size, places three icons at fractional offsets, and wires each button to launch
 * another screen with a slide transition. The RFID and settings screens are started for a result,
 * and the serialized config that comes back is kept and handed to the next RFID launch. Tapping
 * the logo seven times within four seconds builds a password dialog whose answer sets the branding
 * value, after which loadBranding swaps the logo image. mRootView is assigned in onCreateView and
 * read by the logo, branding and icon code.
 */
package com.nordalio.discovergrok.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.common.base.Strings;
import com.nordalio.api.UgiStatusImageView;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.Initializer;
import com.nordalio.discovergrok.ui.basicRfid.BasicRfidActivity;
import com.nordalio.discovergrok.ui.data.DataActivity;
import com.nordalio.discovergrok.ui.inventory.InventoryActivity;
import com.nordalio.discovergrok.ui.locate.LocateActivity;
import com.nordalio.discovergrok.ui.settings.SettingsActivity;
import com.nordalio.discovergrok.ui.tag.TagActivity;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.util.Date;

public class DashboardFragment extends DiscoverGrokFragment {

    protected static final String TAG = "Home screen";

    /**
     * Seven logo taps must fall within this many seconds, compared in milliseconds, to build the
     * branding dialog.
     */
    private static final long LOGO_CLICK_WINDOW_SECONDS = 4;
    /**
     * Kept in a field so the dialog's own button listeners can read its text and dismiss it after
     * build() returns.
     */
    private DiscoverGrokDialog brandingDialog;
    /**
     * Timestamps of the last seven logo taps, newest at index 0 and oldest at the end; null slots
     * mean fewer than seven taps since the last reset.
     */
    private Date logoClicks[] = new Date[7];

    /**
     * Request code shared by the RFID and settings launches, so onActivityResult cannot tell their
     * results apart.
     */
    protected static final int ACTIVITY_START_ID = 1;

    protected View mRootView;
    /**
     * Config string returned by a launched activity; forwarded to the RFID screen only when it is
     * non-null and non-empty.
     */
    protected String mSerializedGrokkerConfig;

    public DashboardFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dashboard_fragment, container, false);
        // Stored before the calls below because wireLogo and loadBranding look up views through
        // mRootView rather than the local.
        mRootView = view;

        super.setDynamicBackground(mRootView);

        ((UgiStatusImageView)mRootView.findViewById(R.id.statusImage)).setDisplayVersionInfoOnTouch(true);


        wireUpButtons(view);
        wireLogo();
        loadBranding();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void loadBranding() {

        int id = R.drawable.home_logo;
        // Falls back to the default logo for any branding value other than the two recognized
        // names, including the empty string stored after a wrong password.
        if(DiscoverGrokSingleton.getBranding().equals("hid")) id = R.drawable.custom_logo_hid;
        if(DiscoverGrokSingleton.getBranding().equals("anatech")) id = R.drawable.custom_logo_anatech;
        ImageView logo = ((ImageView)mRootView.findViewById(R.id.logo));
        logo.setImageDrawable(getResources().getDrawable(id));
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * Reads measured sizes, so it must run after layout has measured rootView; Bitmap.createBitmap
     * below rejects a zero width or height.
     */
    public void setBackground(View rootView) {

        RelativeLayout layout = (RelativeLayout)rootView;

        // Get the dimensions of the root view.
        int h = rootView.getMeasuredHeight();
        int w = rootView.getMeasuredWidth();

        Log.d(TAG, String.format("rootview dimensions: (%d, %d)", w, h));

        // Define background.
        setIconPositions(mRootView);
        Drawable background = null;

        ShapeDrawable rect = new ShapeDrawable(new RectShape());
        Paint paint = rect.getPaint();
        paint.setColor(Color.WHITE);

        ShapeDrawable leftGlow = new ShapeDrawable(new RectShape());
        paint = leftGlow.getPaint();
        // The gradient is centered on the top-left corner and fades from gray to transparent over
        // 0.86 of the width; with w = 1000 the glow reaches 860 px.
        paint.setShader(new RadialGradient(0, 0, 0.86f * w,
                Color.parseColor("#FFA4A4A4"),
                Color.parseColor("#00FFFFFF"), Shader.TileMode.CLAMP));

        ShapeDrawable rightGlow = new ShapeDrawable(new RectShape());
        paint = rightGlow.getPaint();
        // Same glow, mirrored onto the bottom-right corner.
        paint.setShader(new RadialGradient(w, h, 0.86f * w,
                Color.parseColor("#FFA4A4A4"),
                Color.parseColor("#00FFFFFF"), Shader.TileMode.CLAMP));

        ShapeDrawable dots = new ShapeDrawable(new RectShape());
        paint = dots.getPaint();
        Bitmap dotsBmp = BitmapFactory.decodeResource(getResources(), R.drawable.home_dots);
        // Repeating the dot bitmap in both directions tiles it across the whole background
        // whatever the view size.
        paint.setShader(new BitmapShader(dotsBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(Color.parseColor("#33C7C7C7"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(10.0f);

        // All accents are drawn onto one offscreen bitmap the size of the view, which is then
        // wrapped as a single layer.
        Bitmap arcsBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas arcCanvas = new Canvas(arcsBitmap);

        // Starting at 270 degrees and sweeping 180 draws the right half of an oval centered on the
        // left edge; for h = 1000 the oval is (-470, 250, 470, 1150), so a half-ellipse 470 px
        // wide bulges in from the left.
        arcCanvas.drawArc(new RectF(-(int)(.47f * h), (int)(.25f * h),
                (int)(.47f * h), (int)(.9 * h) + (int)(.25f * h)),
                270, 180, false, arcPaint);

        arcPaint.setColor(Color.parseColor("#26C7C7C7"));
        // A smaller, fainter arc drawn the same way: h = 1000 gives (-340, 600, 340, 1280).
        arcCanvas.drawArc(new RectF(-(int)(.34f * h), (int)(.6f * h),
                (int)(.34f * h), (int)(.68 * h) + (int)(.6f * h)),
                270, 180, false, arcPaint);

        // Bounds of the half-circle at the bottom, sized relative to the height.
        RectF spaceRect = new RectF(
                (int)( w / 2 - .6 * h),
                (int)(.8f * h),
                (int)( w / 2 + .6 * h),
                (int)(1.2f * h) + (int)(.8f * h));

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.parseColor("#FFF2F2F2"));
        fillPaint.setStyle(Paint.Style.FILL);

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStrokeWidth(2.0f);
        shadowPaint.setColor(Color.parseColor("#ffffffff"));
        shadowPaint.setStyle(Paint.Style.STROKE);

        shadowPaint.setShadowLayer(4.0f, 1.0f, 4.0f, Color.parseColor("#cc000000"));

        // Start 180 with sweep 180 draws the top half of the oval; with w = 600 and h = 1000 the
        // rect is (-300, 800, 900, 2000), so only the strip from y 800 to 1000 lands inside the
        // bitmap. The fill goes first so the stroke and its shadow sit on top of it.
        arcCanvas.drawArc(spaceRect, 180, 180, false, fillPaint);
        arcCanvas.drawArc(spaceRect, 180, 180, false, shadowPaint);


        Drawable accents = new BitmapDrawable(getResources(), arcsBitmap);

        // Layers paint in array order, so the white base is at the bottom and the accent bitmap is
        // on top.
        Drawable layers[] = {
                rect,
                leftGlow,
                rightGlow,
                dots,
                accents};

        background = new LayerDrawable(layers);
        layout.setBackgroundDrawable(background);
    }

    protected void setIconPositions(View activityView) {
        int h = activityView.getMeasuredHeight();
        int w = activityView.getMeasuredWidth();

        // These are representations of the fraction of the display size.
        // The positions only have to change if the set of icons changes.
        ImageButton locButton = (ImageButton) activityView.findViewById(R.id.locateButton);
        // Margins are fractions of the measured size: on a 1080 x 1920 view the locate button sits
        // at left 270, top 441.
        setIconPosition(locButton, w, h, 0.25f, 0.23f);

        ImageButton invButton = (ImageButton) activityView.findViewById(R.id.inventoryButton);
        setIconPosition(invButton, w, h, 0.58f, 0.47f);

        ImageButton basicRfidButton = (ImageButton)activityView.findViewById(R.id.basicRfidButton);
        setIconPosition(basicRfidButton, w, h, 0.05f, 0.655f);
    }

    private void setIconPosition(ImageButton button, int w, int h, float leftRatio, float topRatio) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The fresh params carry no RelativeLayout rules, so any alignment from the layout file is
        // replaced by these top-left margins; the casts truncate toward zero.
        layoutParams.setMargins((int)(w * leftRatio), (int)(h * topRatio), 0, 0);
        button.setLayoutParams(layoutParams);
    }

    private void wireUpButtons(View view) {
        wireBasicRfidButton(view);
        wireSettingsButton(view);
        wireButton(view, R.id.dataButton, DataActivity.class);
        wireButton(view, R.id.inventoryButton, InventoryActivity.class);
        wireButton(view, R.id.locateButton, LocateActivity.class);
        wireButton(view, R.id.tagButton, TagActivity.class);
    }

    /**
     * Each click builds an Intent for goTo from the host activity; overridePendingTransition is
     * called right after startActivity so the slide animation applies to that launch.
     */
    private ImageButton wireButton(View view, int buttonId, final Class<?> goTo) {

        ImageButton button = (ImageButton)view.findViewById(buttonId);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, goTo);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
            }
        });

        return button;
    }
    
    private ImageButton wireBasicRfidButton(View view) {

        ImageButton button = (ImageButton)view.findViewById(R.id.basicRfidButton);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { startBasicRfidActivity(false); }
        });

        // A long press opens the same screen with the extra UI flag; returning true consumes the
        // event so the plain click does not also fire.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                startBasicRfidActivity(true);
                return true;
            }
        });

        return button;
    }

    private void startBasicRfidActivity(boolean showExtraUi) {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, BasicRfidActivity.class);

        // The last config returned by a child activity is passed back so the RFID screen can start
        // from it.
        if (!Strings.isNullOrEmpty(mSerializedGrokkerConfig)) {
            intent.putExtra("com.nordalio.discovergrok.BasicRfidFragment.serializedConfig", mSerializedGrokkerConfig);
        }
        if (showExtraUi) {
            intent.putExtra("com.nordalio.discovergrok.BasicRfidFragment.showExtraUi", true);
        }

        // Started for a result so onActivityResult can capture the config it returns.
        startActivityForResult(intent, ACTIVITY_START_ID);
        activity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
    }

    private ImageButton wireSettingsButton(View view) {

        ImageButton button = (ImageButton)view.findViewById(R.id.settingsButton);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { startSettingsActivity(false); }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                startSettingsActivity(true);
                return true;
            }
        });

        return button;
    }

    private void startSettingsActivity(boolean showExtraUi) {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, SettingsActivity.class);

        if (showExtraUi) {
            // Only a long press sets this flag; a normal tap sends no extra at all.
            intent.putExtra("com.nordalio.discovergrok.ui.settings.extraUiKey", true);
        }

        startActivityForResult(intent, ACTIVITY_START_ID);
        activity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries data overwrites the stored config for either request;
        // getStringExtra yields null when the extra is absent, which clears it.
        if (data != null) {
            mSerializedGrokkerConfig = data.getStringExtra("com.nordalio.discovergrok.BasicRfidFragment.serializedConfig");
        }
    }

    private void wireLogo() {
        ImageView logoView = (ImageView)mRootView.findViewById(R.id.logo);

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shifts every timestamp one slot toward the end and drops the oldest, so slot 0
                // is free for this tap.
                System.arraycopy(logoClicks, 0, logoClicks, 1, logoClicks.length - 1);
                Date now = new Date();
                logoClicks[0] = now;
                Date windowStart = logoClicks[logoClicks.length - 1];
                // The oldest slot is non-null only after seven taps; taps at 0.0, 0.5 … 3.0 s give
                // 3000 ms < 4000 ms and build the dialog, while a seventh tap at 4.5 s does not.
                if (windowStart != null && now.getTime() - windowStart.getTime() < (LOGO_CLICK_WINDOW_SECONDS * 1000)) {
                    // Clearing the history means another seven fresh taps are needed before the
                    // dialog is built again.
                    logoClicks = new Date[7];
                    DiscoverGrokDialog.Builder builder = new DiscoverGrokDialog.Builder();
                    builder.withContext(getActivity());
                    builder.withColor(DiscoverGrokDialog.Color.Blue);
                    builder.withTitle("Branding");
                    builder.withMessage("Password:");
                    builder.withLeftButtonStringId(R.string.cancel);
                    builder.withLeftButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            brandingDialog.dismiss();
                        }
                    });
                    builder.withRightButtonString("use branding");
                    builder.withRightButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String pw = brandingDialog.getText();
                            brandingDialog.dismiss();
                            // The first recognized password also loads its matching zip through
                            // Initializer, and the second needs nothing extra; any other text
                            // becomes an empty string, which resets branding to the default logo.
                            if(pw.equals("hid")) {
                                Initializer.useOtherZip(getActivity(), "hid.zip", "HID");
                            } else if(pw.equals("anatech")) {
                            } else {
                                pw = "";
                            }
                            DiscoverGrokSingleton.setBranding(pw);
                            // Refreshes the logo right away from the branding just stored.
                            loadBranding();
                        }
                    });
                    brandingDialog = builder.build();
                }
            }
        });
    }
}
