/*
 * loadContentAd ignores a null layout, so callers may pass one that was not found; refresh does
 * nothing.
 */
package com.mivorio.dev601399.app628826;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service (not part of the app's own code). The real service would load a
 * content ad into the screen's contentAdLayout; this one loads nothing, uses no network and
 * leaves the layout as the app shows it when no ad is available: empty and hidden.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Would let the next load fetch a fresh ad; there is nothing to drop here.
     */
    public static void refresh() {
    }
}
