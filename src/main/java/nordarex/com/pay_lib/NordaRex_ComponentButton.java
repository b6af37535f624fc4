/*
 * A RelativeLayout button that fills itself from the standard button layout in every constructor
 * and then calls inflateLayout. inflateLayout optionally tints the background with the colour
 * configured in NordaRex_Lib4all and sets the asset font on the label. In the layout editor's edit
 * mode both steps are skipped.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NordaRex_ComponentButton extends RelativeLayout {

    private TextView textView;
    /**
     * Never assigned in the code shown here.
     */
    private ProgressBar loadingView;

    public NordaRex_ComponentButton(Context context) {
        super(context);
        if (!isInEditMode()) {
            // Before the view has a parent, getRootView returns the view itself, so the layout's
            // children are attached to this button.
            inflate(context, R.layout.nordarex_button_standardbutton, (ViewGroup) getRootView());
            inflateLayout();
        }
    }

    public NordaRex_ComponentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            inflate(context, R.layout.nordarex_button_standardbutton, (ViewGroup) getRootView());
            inflateLayout();
        }
    }

    public NordaRex_ComponentButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            inflate(context, R.layout.nordarex_button_standardbutton, (ViewGroup) getRootView());
            inflateLayout();
        }
    }

    /**
     * Must run after the layout is inflated into this view, because it looks up rl_standardbutton
     * and the label by id. When a colour is configured, the SRC mode replaces the background's
     * colours with it. The value is used directly as a colour when isHexaColor is true, and
     * otherwise it is resolved as a colour resource id.
     */
    public void inflateLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.nordarex_button_standardbutton, (ViewGroup) getRootView(), false);
        if(NordaRex_Lib4all.getInstance().isColorChanged()){
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_standardbutton);
            int color = NordaRex_Lib4all.getInstance().getNordarexComponentsColor();
            if(NordaRex_Lib4all.getInstance().isHexaColor()){
                relativeLayout.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
            } else {
                relativeLayout.getBackground().setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.SRC);
            }
        }
        textView = (TextView) findViewById(R.id.textview_stdButton_buttontext);
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Dosis-Regular_4all.ttf");
        textView.setTypeface(myTypeface);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Works only after inflateLayout has set textView, which does not happen in edit mode.
     */
    public void setText(String stringButtonText) {
        textView.setText(stringButtonText);
    }

}
