/*
 * Static helpers that resolve theme attributes with obtainStyledAttributes, recycling each
 * TypedArray after reading from it. obtainStyle reads a style's two text colours once into a
 * StyleColors. getTextColor and getSecondaryTextColor then read that object without touching the
 * theme again.
 */
package com.gallabex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from the current theme, e.g. the toolbar theme's text colours.
 */
public final class ThemeAttrs {

    /** The style attributes obtainStyle reads, in ascending order as obtainStyledAttributes needs. */
    private static final int[] STYLE_ATTRS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeAttrs() {
    }

    /** The colour the theme gives the attribute, 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // An attribute the theme does not set reads as 0, which is also the transparent colour, so
        // the two cannot be told apart.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource (e.g. a style) the theme gives the attribute, 0 when it gives none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The text colours a style sets, as getTextColor and getSecondaryTextColor read them. */
    public static final class StyleColors {

        final int textColor;
        /**
         * An Integer, so that null can mark a secondary colour the style does not set; the primary
         * colour falls back to white instead.
         */
        final Integer secondaryTextColor;

        StyleColors(int textColor, Integer secondaryTextColor) {
            this.textColor = textColor;
            this.secondaryTextColor = secondaryTextColor;
        }
    }

    /** Reads the text colours of a style; a primary text colour it does not set reads as white. */
    public static StyleColors obtainStyle(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, STYLE_ATTRS);
        // Indexes 0 and 1 follow STYLE_ATTRS. hasValue tells a secondary colour that is not set
        // apart from one set to 0.
        StyleColors colors = new StyleColors(a.getColor(0, Color.WHITE),
                a.hasValue(1) ? Integer.valueOf(a.getColor(1, 0)) : null);
        a.recycle();
        return colors;
    }

    /** The style's primary text colour. */
    public static int getTextColor(StyleColors style) {
        return style.textColor;
    }

    /** The style's secondary (dimmed) text colour, or the fallback when it sets none. */
    public static int getSecondaryTextColor(StyleColors style, int fallback) {
        // For example, a style that sets no secondary colour returns whatever fallback is passed
        // in.
        return style.secondaryTextColor != null ? style.secondaryTextColor : fallback;
    }
}
