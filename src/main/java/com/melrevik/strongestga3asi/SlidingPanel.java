/*
 * Extends LinearLayout into a panel that reads an optional duration attribute from XML and loads
 * the fade animation resource with that duration applied. It also holds a listener that sets the
 * panel to GONE when an animation it is attached to ends. The nested SavedState carries one int
 * through a Parcel, after the base view state.
 */
package com.melrevik.strongestga3asi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Milliseconds, the unit Animation.setDuration uses; the constructor overwrites it with the
     * XML attribute, which falls back to the same value.
     */
    private int duration = 300;

    // The fade animation
    private Animation fadeAnimation = null;

    // Hides the panel once an animation it listens to has ended
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE removes the panel from layout entirely, so neighbouring views reclaim its space
            // rather than leaving a blank area.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    };

    /**
     * This two-argument form is the constructor layout inflation calls, so attrs comes from the
     * XML element.
     */
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read custom XML attributes
        TypedArray styledAttributes =
                context.obtainStyledAttributes(
                        attrs,
                        R.styleable.SlidingPanel,
                        0, 0);
        // 300 applies when the attribute is absent.
        duration = styledAttributes.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must be recycled only after every attribute has been read from it.
        styledAttributes.recycle();
        // Setup animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Set after loading, so the XML duration overrides whatever duration the anim resource
        // declares.
        fadeAnimation.setDuration(duration);
    }

    // Saved instance state of the panel
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        int value;

        /**
         * Reads must mirror writeToParcel's order: base state first, then the int.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }
    }
}
