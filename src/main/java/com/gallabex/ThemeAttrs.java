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

    /** The text colours of a style, read with getTextColor and getSecondaryTextColor. */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, STYLE_ATTRS);
    }

    /** The style's primary text colour, white when it sets none. */
    public static int getTextColor(TypedArray style) {
        return style.getColor(0, Color.WHITE);
    }

    /** The style's secondary (dimmed) text colour, or the fallback when it sets none. */
    public static int getSecondaryTextColor(TypedArray style, int fallback) {
        return style.getColor(1, fallback);
    }
}
