package com.melrevik.strongestga3asi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

// An image view that allows the color of a drawable to be changed programmatically
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's shape and alpha but replaces its colours with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 0 means no default style attribute is consulted.
        this.loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // Set the tint color
        if (tintList != null) {
            // Transparent is used when no entry in the list matches the current state.
            int tintColor = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(tintColor, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            // With no context no attributes are read and the view stays untinted.
            if (context != null) {
                // Read the xml attributes
                TintTypedArray attrArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // Retrieve tint color
                int resColor = attrArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A nonzero id means the attribute references a resource, resolved through
                // AppCompat; otherwise it is read as a direct colour.
                if (resColor != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resColor);
                } else {
                    tintList = attrArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                // Recycle array
                attrArray.recycle();
                // Apply tint
                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
            // Missing resource: the view stays untinted
        }
    }

    // Sets up the colour tint and its blend mode
    public final void setTint(ColorStateList color, PorterDuff.Mode mode) {
        tintList = color;
        tintMode = mode;
        if (tintList != null) {
            int tintColor = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            // The colour is chosen for the current drawable state; invalidate forces a redraw with
            // it.
            super.setColorFilter(tintColor, tintMode);
            invalidate();
        } else {
            // A null list removes any tint previously applied.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Reapply the tint when the drawable state changes (must be stateful)
        super.drawableStateChanged();
        // A non-stateful list yields the same colour in every state, so there is nothing to
        // reapply.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
