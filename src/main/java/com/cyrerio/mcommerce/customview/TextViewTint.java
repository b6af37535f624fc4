/*
 * Tints every compound drawable of a text view, meaning the left, top, right and bottom icons,
 * with one color state list read from a custom layout attribute. The tint is applied once after
 * the attributes are read, then reapplied on every drawable state change. Each drawable is mutated
 * before its SRC_IN color filter is set.
 */
package com.cyrerio.mcommerce.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;

/**
 * Classe View para TextView com suporte ao tint.
 * Essa componente permite a aplicação de multiplos drawables.
 */
public class TextViewTint extends TextView {

    private ColorStateList tint;

    public TextViewTint(Context context) {
        super(context);
        obtainLayoutAttribute(context, null);
    }

    public TextViewTint(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainLayoutAttribute(context, attrs);
    }

    public TextViewTint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainLayoutAttribute(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TextViewTint(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        obtainLayoutAttribute(context, attrs);
    }

    private void obtainLayoutAttribute(Context context, AttributeSet attrs) {

        TypedArray arrayAttr = null;
        // attrs is null when the single-argument constructor is used.
        arrayAttr = context.obtainStyledAttributes(attrs, R.styleable.TextViewTint);
        for (int i = 0; i < arrayAttr.getIndexCount(); i++) {
            int attr = arrayAttr.getIndex(i);
            if (attr == R.styleable.TextViewTint_tint) {
                this.tint = arrayAttr.getColorStateList(attr);
            } else {
                // Any other index throws, so new styleable attributes need a branch here.
                throw new IllegalArgumentException("O item informado não foi implementado em TextViewTint");
            }
        }
        arrayAttr.recycle();
        // Applied only after the loop and recycle, so the tint is set once from the final
        // attribute values.
        if (this.tint != null) {
            updateTintColor();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Reapplied on every state change, on all versions.
        if (this.tint != null) {
            updateTintColor();
        }
    }

    private void updateTintColor() {
        // getCompoundDrawables returns four slots in left, top, right, bottom order, with null for
        // empty slots, which are skipped. Mutating keeps the filter off other views that share the
        // same drawable.
        for (Drawable draw : getCompoundDrawables()) {
            if (draw != null && draw.mutate() != null) {
                draw.mutate().setColorFilter(this.tint.getColorForState(getDrawableState(),
                        0), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
