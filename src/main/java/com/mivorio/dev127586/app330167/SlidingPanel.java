/*
 * A LinearLayout that fades out before it hides. Calling setVisibility(GONE) on a visible panel
 * starts a fade animation, and the animation listener calls setVisibility(GONE) again when the
 * fade ends. The animating flag lets that second call fall through to the real visibility change.
 * Visibility is saved and restored through SavedState, and a panel that is mid-fade is recorded as
 * GONE.
 */
package com.mivorio.dev127586.app330167;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// The fade duration comes from the styleable attribute and falls back to 300 ms, the same
		// as the field's default.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(animationDuration);
        fadeAnimation.setAnimationListener(animationListener);
	}

    /**
     * Hiding a shown panel fades it out first; the listener hides it when the fade ends.
     */
    @Override
    public void setVisibility(int visibility) {
        // Only the first GONE request on a visible, non-fading panel is deferred; the view stays
        // visible until the fade ends.
        if (visibility == GONE && getVisibility() == VISIBLE && !animating) {
            animating = true;
            startAnimation(fadeAnimation);
            return;
        }
        // Any call that reaches this line clears the flag, which includes the listener's own GONE
        // call at the end of the fade.
        animating = false;
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // A panel caught mid-fade is saved as GONE, so restoring never brings back a panel that
        // was being hidden.
        state.visibility = animating ? GONE : getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Calls super directly to skip the fade when restoring.
        super.setVisibility(savedState.visibility);
    }

    final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            setVisibility(GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source);
            // Fields must be read in the same order writeToParcel writes them, after the
            // superclass data.
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }

        @SuppressWarnings({"UnusedDeclaration"})
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
