/*
 * An ImageView that reads a tint colour or colour-state list from XML attributes and applies it as
 * a colour filter using the tint mode. When the view's drawable state changes and the tint list is
 * stateful, the colour for the new state is applied again.
 */
package com.gallabex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    // =========================================
    // Fields
    // =========================================

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colour with the tint, so opaque pixels
     * take the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    // =========================================
    // Constructors
    // =========================================

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing 0 as defStyleAttr means no default style attribute supplies the tint.
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    // =========================================
    // Methods for/from SuperClass/Interfaces
    // =========================================

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A tint list that is not stateful gives one colour for every state, so it only needs
        // applying once, at load time.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    // =========================================
    // Methods
    // =========================================

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches, the colour is 0, fully transparent. With SRC_IN
            // that makes the whole image transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0),
                    tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            try {
                TintTypedArray style = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyleAttr, 0);
                // The tint is read as a resource id first so AppCompatResources can resolve a
                // colour-state-list resource. Otherwise the raw value is read as a colour.
                int tintResId = style.getResourceId(R.styleable.TintableImageView_tint, 0);
                // For example, @color/selector yields a non-zero id and resolves through
                // AppCompatResources, while a literal #FF0000 has id 0 and is read directly.
                tintList = tintResId != 0 ? AppCompatResources.getColorStateList(context, tintResId) :
                        style.getColorStateList(R.styleable.TintableImageView_tint);
                style.recycle();

                // Applied straight away so the first draw already shows the tint, without waiting
                // for a state change.
                applyTint();
            }
            catch (Resources.NotFoundException ex) {
            }
        }
    }
}
