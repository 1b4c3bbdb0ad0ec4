package com.ixlerel.dev14664.app790259;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate sets the screen's content through the no-argument
 * setContentView hook and makes the layout's toolbar the action bar; once the activity is created,
 * onToolbarSwatchReady gets the toolbar colour and the colour for controls drawn on it (-1 when
 * there is none).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A screen's parent is reachable when one of the classes in its getParentClassNamesArray is an
     * activity of this app.
     */
    public static class ParentReachabilityChecker {
        /**
         * The key names the look the caller is built with; this app has only that one, so it does
         * not change the answer.
         */
        public boolean isReachable(final Activity activity, final String key) {
            // Only this base class supplies parent class names, so any other activity has no
            // reachable parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String name : names) {
                try {
                    // Throws NameNotFoundException unless the name is an activity declared in this
                    // app's package. Flags 0 asks for no extra info.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours the status bar itself from the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    /** toolbarColor and controlColor are -1 when the theme gives none. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int controlColor);

    /**
     * Called when an ad held back at start may be loaded. The ad service is a stand-in (AdManager)
     * that holds nothing back, so the base has nothing to add here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar exists only once the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // A detail screen shows Up even when no parent resolves; onOptionsItemSelected
                    // handles Up by finishing.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; any other drawable leaves -1.
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
        }
        int controlColor = -1;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        // A theme id of 0 is taken as no toolbar theme, and controlColor then stays -1.
        if (themeId != 0) {
            controlColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
        }
        // Applies only to screens that colour the status bar themselves, and only when a toolbar
        // colour was read.
        if (getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // Runs after onCreate has set up the views, so the subclass can tint them.
        onToolbarSwatchReady(toolbarColor, controlColor);
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's own menu setup. The flag asks for items this base would add; it adds none,
     * so the flag does not change the result.
     */
    public boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean addItems) {
        // Delegates to the framework's one-argument version, whose result says whether the menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is shown only for a detail screen or a reachable parent; it leaves this
        // screen for the one below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
