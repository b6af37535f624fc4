/*
 * Shows a full-screen loading overlay with a fading background and a rotating logo. start adds the
 * overlay to the given parent and stop removes it, and the active flag keeps both from repeating.
 * While shown, the overlay takes all clicks. colorChanged records whether a logo tint has been
 * applied, so start sets the default green tint only before that has happened.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NordaRex_LoadingAnimation {
    public enum Colors {
        DEFAULTGREEN,
        BLUE_PARK
    }

    ViewGroup mParentView = null;
    Context mContext = null;

    /**
     * This is true exactly while the overlay is attached to mParentView through start.
     */
    boolean active = false;

    RelativeLayout mBackgroundView = null;

    boolean colorChanged = false;

    public NordaRex_LoadingAnimation(Context context, final ViewGroup parentView) {
        this.mParentView =parentView;
        this.mContext = context;

        // The view is inflated with no parent; it takes layout params from mParentView when
        // addView runs.
        mBackgroundView = (RelativeLayout) View.inflate(mContext, R.layout.nordarex_overlay_loadinganimation_overlay, null);

        // Both animations are started once, here, rather than in start.
        Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.nordarex_loadfade_animation);
        mBackgroundView.startAnimation(fadeIn);

        Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.nordarex_rotation_animation);
        mBackgroundView.findViewById(R.id.overlay_loading_logo).startAnimation(rotate);

        // The empty listener takes the taps, so views under the overlay do not receive them.
        mBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Do nothing. Click capturer.
            }
        });
    }


    public void start() {
        // setColor(int) sets colorChanged when it succeeds, so the default green is normally
        // applied only on the first start.
        if (!this.colorChanged)
            setColor(R.color.nordaRexGreen);

        if (!this.active) {
            this.active = true;
            mBackgroundView.setVisibility(View.VISIBLE);
            // addView throws if the view already has a parent; the active check stops this class
            // from adding it twice.
            mParentView.addView(mBackgroundView);
            overrideFonts(mContext, mBackgroundView);
        }

    }
    public void stop() {
        if (this.active) {
            this.active =false;
            mBackgroundView.setVisibility(View.GONE);
            mParentView.removeView(mBackgroundView);
            mBackgroundView.invalidate();
        }
    }

    /**
     * colorChanged is set before the switch, so any enum value, including DEFAULTGREEN, stops
     * start from re-tinting. DEFAULTGREEN clears the filter, which shows the logo's own colours.
     */
    public void setColor(Colors color) {
        colorChanged = true;
        switch (color) {
            case DEFAULTGREEN:
                ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).clearColorFilter();
                break;
            case BLUE_PARK:
                ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).setColorFilter(Color.argb(255, 36, 141, 221));
                break;
            default:
                ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).clearColorFilter();
                break;

        }
    }

    /**
     * The int is a colour resource id, resolved through ContextCompat. colorChanged is set only if
     * that succeeds.
     */
    public void setColor(int color) {
        try {
            ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).setColorFilter(ContextCompat.getColor(mContext, color));
            colorChanged=true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setColor(String hexaColor) {
        try {
            // Parsing as a Long lets eight hex digits fit. "#FF8800" gives r 255, g 136, b 0, and
            // "#80FF8800" gives the same values because the masks drop the top byte. Input that
            // does not parse is caught, and the tint stays as it was.
            int color = (int) Long.parseLong(hexaColor.replace("#", ""), 16);
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = (color >> 0) & 0xFF;
            ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).setColorFilter(Color.rgb(r, g, b));
            colorChanged=true;
        } catch (Exception e) {e.printStackTrace();}
    }



    /**
     * Same recursive font routine as in the challenge screen, but exceptions are printed here.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
}
}
