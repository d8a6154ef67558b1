/*
 * A vertical or horizontal layout panel whose constructor reads an optional duration attribute
 * from XML and loads a fade animation from resources. When an animation that uses the hide
 * listener ends, the panel is set to gone. The nested saved state stores a single int in a parcel
 * so it can survive a view-state save and restore.
 */
package com.gallabex;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    // =========================================
    // Fields
    // =========================================

    private int duration = 300;

    private boolean hidden = false;

    private Animation fadeAnimation = null;
    /**
     * On end the view becomes GONE rather than INVISIBLE, so it stops taking space in its parent's
     * layout as well as stopping drawing.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation) { }
    };

    // =========================================
    // Constructors
    // =========================================

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The duration falls back to 300 ms when the attribute is absent, the same as the field
        // default.
        duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        // Recycling hands the array back to the framework, so it must come after the last read
        // from it.
        attributes.recycle();

        // Loaded once per instance in the constructor, so every use of the field shares one
        // animation object.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // =========================================
    // Inner Classes and Interfaces
    // =========================================

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Reads must follow the same order as writeToParcel: the superclass state first, then the
         * int.
         */
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable requires this static field; the framework calls it to rebuild SavedState
         * objects, and arrays of them, from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
