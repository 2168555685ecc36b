/*
 * Supplies two app-wide values from a Context: the theme's accent colour, read through ThemeUtils,
 * and the application label, loaded through the package manager and turned into a String; nothing
 * is kept between calls.
 */
package com.mivorio.dev601399.app628826;

import android.content.Context;

/**
 * The app's own label and accent colour.
 */
public class AppInfo {

    /**
     * The theme's colorAccent, or -1 when it sets none.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label, which the share text falls back to. The accent colour does not change it.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
