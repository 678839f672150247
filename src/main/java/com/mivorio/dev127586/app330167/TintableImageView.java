/*
 * An ImageView that tints its image with a ColorStateList. The list is read from the tint
 * attribute or passed to setTintList, and it is applied as a color filter with a PorterDuff mode
 * that defaults to SRC_IN. The filter is reapplied when the drawable state changes, so pressed or
 * focused colours follow the view's state.
 */
package com.mivorio.dev127586.app330167;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

                // A referenced colour resource is loaded through AppCompatResources; otherwise the
                // attribute is read as an inline colour.
                if (resourceId != 0) {
                    tint = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tint = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();

                applyTint();

            } catch (Resources.NotFoundException e) {
            }
        }
    }

    private void applyTint() {
        if (tint != null) {
            // Picks the colour for the current drawable state, or 0 when no state in the list
            // matches.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;

        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // Passing a null list removes any tint filter.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists need reapplying, because a single-colour list gives the same colour
        // in every state.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
