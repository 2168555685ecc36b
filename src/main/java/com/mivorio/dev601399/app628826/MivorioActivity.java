/*
 * Gives the audio screens a common onCreate. It calls the screen's setContentView hook, shows or
 * hides the action bar and its Up arrow, and then posts one runnable. After onCreate has returned,
 * that runnable passes the toolbar colour to the screen and triggers the delayed ad load.
 * onDestroy removes the runnable, so it never runs on a destroyed screen. Subclasses override hook
 * methods whose defaults do nothing or return false, and the parent lookup tries each declared
 * parent class name in turn.
 */
package com.mivorio.dev601399.app628826;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens: lays out the screen through its setContentView() hook, sets up the
 * action bar, hands the screen the toolbar colour and the delayed ad load a moment after start,
 * and navigates Up to the first declared parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * This is a main-thread handler, so the runnable posted in onCreate runs on a later turn of
     * the main loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs after onCreate has returned, so the screen's own views (such as the music controls it
     * inflates in its onCreate) exist.
     */
    private final Runnable startedRunnable = new Runnable() {
        @Override
        public void run() {
            // A screen that finished during onCreate receives neither callback.
            if (!isFinishing()) {
                // Without a toolbar the colour is -1; the text colour is always -1 here, so the
                // screens take their tints from the toolbar theme.
                onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.getAttrColor(MivorioActivity.this, R.attr.colorPrimary) : -1, -1);
                onDelayedAdLoad();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable returns true, and the base class
                // returns false.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        handler.post(startedRunnable);
    }

    @Override
    protected void onDestroy() {
        // The pending runnable is removed when the screen is destroyed before it ran.
        handler.removeCallbacks(startedRunnable);
        super.onDestroy();
    }

    /**
     * Lays the screen out; called from onCreate.
     */
    protected abstract void setContentView();

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The toolbar colour is known: color is the action bar's colour (-1 when there is none);
     * textColor -1 lets the screen take its tints from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * The moment after start at which the screen loads its content ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Completes the screen's options menu; the screens pass false, and the base adds no items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Only the framework's result for the menu is returned; inflater and addCommonItems are
        // not used here.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The first of getParentClassNamesArray() that the app declares, or null.
     */
    private String getParentClassName() {
        for (String name : getParentClassNamesArray()) {
            try {
                // getActivityInfo throws NameNotFoundException for a class the manifest does not
                // declare, and the loop then moves on to the next name.
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: try the next one.
            }
        }
        return null;
    }

    /**
     * Class names of the screens above this one, nearest first.
     */
    public String[] getParentClassNamesArray() {
        // The list is empty by default, so getParentClassName returns null and the checker reports
        // no parent.
        return new String[0];
    }

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True for a screen that shows one item's details. */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the Up arrow leads to a parent screen (see ReachabilityChecker).
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** The screen's name in analytics events (none are sent here): its title. */
    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    /** The screen's kind in analytics events: its class name. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Tells whether a screen above the calling one can be reached.
     */
    public static class ReachabilityChecker {

        /**
         * True when context is a screen with a declared parent; style names the navigation style
         * the screen asks for ("material": the Up arrow in the action bar).
         */
        public boolean isReachable(Context context, String style) {
            // style is not consulted, and any Context that is not a MivorioActivity, such as an
            // application context, gives false.
            return context instanceof MivorioActivity && ((MivorioActivity) context).getParentClassName() != null;
        }
    }
}
