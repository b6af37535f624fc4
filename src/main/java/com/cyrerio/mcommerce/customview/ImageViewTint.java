/*
 * Displays an image and its background each tinted from a color state list read from the layout's
 * custom attributes. The image tint goes through the view's own color filter. The background tint
 * goes onto a mutated copy of the background drawable with SRC_IN. Both are set once while the
 * attributes are read, and again on each drawable state change while changedState is true and the
 * list is stateful.
 */
package com.cyrerio.mcommerce.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyrerio.mcommerce.R;

public class ImageViewTint extends ImageView {

    /**
     * Defaults to true. When the layout sets it to false, tints stay as applied at inflation and
     * do not follow pressed, selected or other states.
     */
    private boolean changedState = true;
    private ColorStateList tint;
    private ColorStateList tintBackground;

    public ImageViewTint(Context context) {
        super(context);
        obtainLayoutAttribute(context, null);
    }

    public ImageViewTint(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainLayoutAttribute(context, attrs);
    }

    public ImageViewTint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainLayoutAttribute(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ImageViewTint(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        obtainLayoutAttribute(context, attrs);

    }

    private void obtainLayoutAttribute(Context context, AttributeSet attrs) {
        TypedArray arrayAttr = context.obtainStyledAttributes(attrs, R.styleable.ImageViewTint);

        // Only attributes actually present are visited, in the order the TypedArray reports them.
        // Any index other than the three handled ones throws, so a new styleable attribute needs
        // its own branch here.
        for (int i = 0; i < arrayAttr.getIndexCount(); i++) {

            int attr = arrayAttr.getIndex(i);

            if (attr == R.styleable.ImageViewTint_tint) {
                tint = arrayAttr.getColorStateList(attr);
                updateTintColor();
            } else if (attr == R.styleable.ImageViewTint_tintBackground) {
                tintBackground = arrayAttr.getColorStateList(attr);
                // The background tint is applied at once, so the background drawable has to exist
                // by the time this attribute is read.
                updateTintColorBackground();
            } else if (attr == R.styleable.ImageViewTint_changedState) {
                changedState = arrayAttr.getBoolean(attr, true);
            } else {
                throw new IllegalArgumentException("O item informado não foi implementado em ImageViewTint");
            }
        }

        // Recycling returns the array to the shared pool, so it must come after the last read and
        // the array must not be used afterwards.
        arrayAttr.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The image and the background each follow the state when their tint is stateful.
        if (changedState && this.tint != null && tint.isStateful()) {
            updateTintColor();
        }
        if (changedState && this.tintBackground != null && tintBackground.isStateful()) {
            updateTintColorBackground();
        }
    }

    private void updateTintColor() {
        // Picks the color for the current drawable state, falling back to 0 when the list has no
        // entry for that state.
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void updateTintColorBackground() {
        // mutate() gives this view its own drawable state, so the filter does not spill onto other
        // views sharing the same background resource.
        this.getBackground().mutate().setColorFilter(this.tintBackground.getColorForState(
                this.getDrawableState(), 0), PorterDuff.Mode.SRC_IN);
    }
}
