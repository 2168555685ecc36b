/*
 * Reads colours and style references from the current theme and derives readable tints from them.
 * getAttrColor and getThemeColor fetch a base colour, getContrastingColor picks black or white for
 * it, and getSecondaryColor dims that choice.
 */
package com.mivorio.dev601399.app628826;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the theme: attr → theme resource → colour → control tints. -1 means no colour.
 */
public class ThemeUtils {

    /**
     * The colour a theme attribute (such as colorPrimary) holds, or -1 when the theme sets none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so an attribute pointing at a colour resource still
        // yields the colour; any non-colour result gives -1.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * The resource id a theme attribute refers to (such as toolbar_theme's style), or 0.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps the reference itself, so the id of the referenced resource is
        // returned rather than its contents.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The colorPrimary of the theme or style themeRes, or -1.
     */
    public static int getThemeColor(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
        int color = values.getColor(0, -1);
        // The TypedArray is recycled only after the colour has been read out of it.
        values.recycle();
        return color;
    }

    /**
     * Black or white, whichever reads better on color: the tint of the main controls.
     */
    public static int getContrastingColor(int color) {
        // Example: 0xFF3F51B5 has red 63, green 81 and blue 181, giving (18837 + 47547 + 20634) /
        // 1000 = 87. That is below 128, so the result is white.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The dimmed tint of an indicator that is off: the contrasting colour at half opacity, or
     * fallback when color is -1.
     */
    public static int getSecondaryColor(int color, int fallback) {
        if (color == -1) {
            return fallback;
        }
        // Keeps the red, green and blue of the contrasting colour and sets alpha to 0x80, so black
        // becomes 0x80000000 and white becomes 0x80FFFFFF.
        return (getContrastingColor(color) & 0x00FFFFFF) | 0x80000000;
    }
}
