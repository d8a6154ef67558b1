/*
 * Gives every screen a shared lifecycle. onCreate sets the layout through the subclass hook, may
 * install the layout's toolbar as the action bar, and schedules a call to onDelayedAdLoad about
 * one second later. onPostCreate then colours that toolbar, and onDestroy cancels the pending
 * call. Subclasses steer all of this through the boolean hooks and getParentClassNamesArray, while
 * onOptionsItemSelected opens the About screen or goes Up to the first parent class name before
 * finishing. DetailFilter is a separate helper that checks the name of a screen's theme resource.
 */
package com.gallabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import java.util.Locale;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, adds the About item to the
 * options menu, and leads Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay after creation before the screen's ads are loaded. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Bound to the main looper, so the delayed ad load always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove this exact Runnable from the handler; a new instance
     * there would not match the posted one.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Stays null unless the toolbar is enabled and the layout holds R.id.toolbar; while it is
     * null, onPostCreate colours nothing.
     */
    private Toolbar toolbar;

    /**
     * Tells whether a screen's theme carries a given name, e.g. "material".
     */
    public static class DetailFilter {

        public DetailFilter() {
        }

        /** True when the name of the activity's theme (else the app's theme) contains themeName. */
        public boolean matches(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                try {
                    // ActivityInfo.getThemeResource gives the activity's own theme or, when the
                    // activity declares none, the application's theme.
                    theme = activity.getPackageManager()
                            .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a declared activity: the app's theme applies.
                }
            }
            // A theme of 0 means none is set, and it gives false before getResourceEntryName is
            // reached, which would throw for id 0. Both names are lowercased with Locale.US, so
            // the match ignores case and the device language; e.g. the entry name
            // "AppTheme.Material.Light" with themeName "Material" gives true.
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
        }
    }

    /**
     * Sets the screen's layout through the setContentView() hook and, when the toolbar is enabled,
     * makes the layout's toolbar the action bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, which looks for the toolbar in this layout.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getActionBar() != null) {
                    getActionBar().setDisplayHomeAsUpEnabled(
                            isDetailActivity() || getParentClassNamesArray().length > 0);
                }
            }
        }
        // Posted on every creation, including a recreation after a configuration change; the call
        // comes about one second later unless onDestroy removes it first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * Once the screen has set up its views, colours the toolbar (and, if the screen wants it, the
     * status bar) with the theme's primary colour and hands that colour to onToolbarSwatchReady.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            int toolbarColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
            toolbar.setBackgroundColor(toolbarColor);
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            // No text colour comes with it: -1 lets the screen take it from its toolbar theme.
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a still pending ad load, so onDelayedAdLoad is never called on a screen
        // destroyed within that first second.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Whether the screen shows one item of a list; such a screen always offers Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the screen colours the status bar with its toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the parent screens, the direct parent first; empty when there is none. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Whether Up may open the parent screen; otherwise Up just closes this screen. */
    protected boolean isParentReachable() {
        return true;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the toolbar's colour is known; -1 stands for a colour that is not known. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called a moment after creation, when the screen's ads are loaded; the base has none. */
    public void onDelayedAdLoad() {
    }

    /** Sets the toolbar's title from a string resource. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        if (getActionBar() != null) {
            getActionBar().setTitle(titleRes);
        }
    }

    /**
     * Adds the base items to a screen's options menu: the About item, as an action when
     * showAboutAsAction is set, else in the overflow.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAboutAsAction) {
        // This does not override the framework callback, so subclasses must call it from their own
        // menu setup. CATEGORY_SECONDARY orders the item after items in the default category, and
        // its title is the about_dialog_title format filled in with the app name.
        MenuItem about = menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY,
                getString(R.string.about_dialog_title, getString(R.string.app_name)));
        about.setShowAsAction(showAboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM
                : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0 && isParentReachable()) {
                // A name that matches no declared activity makes startActivity throw
                // ActivityNotFoundException.
                Intent up = new Intent().setClassName(this, parents[0]);
                // CLEAR_TOP with SINGLE_TOP brings a parent that is already in the task back to
                // the front, closing the screens above it and reusing that instance instead of
                // stacking a new one.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            // Runs whether or not a parent was started, so without a reachable parent Up simply
            // closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
