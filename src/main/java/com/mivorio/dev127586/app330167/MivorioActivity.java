package com.mivorio.dev127586.app330167;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the radio screens. It lays out the screen's content, shows the screen's title in the
 * toolbar (the theme's action bar) with an up arrow to the dashboard when the screen is in its
 * parent's class list, hands the toolbar's colours to the screen once it is built, calls its
 * delayed ad load once it is shown, and logs its opening through Analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to its parent: the parent (the dashboard) lists the screen's
     * class in the class names that the screen hands back from getParentClassNamesArray(), by its
     * name in the app's package.
     */
    public static class ParentChecker {

        /** style names the parent's look; the dashboard has only one ("material"). */
        public boolean isReachable(MivorioActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                String className = activity.getClass().getName();
                for (String name : classNames) {
                    if (className.equals(activity.getPackageName() + "." + name))
                        return true;
                }
            }
            return false;
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** Whether the screen shows the toolbar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether up goes back to the screen that opened this one rather than to the dashboard. */
    protected abstract boolean isDetailActivity();

    /** Whether the toolbar offers up navigation, mostly through a ParentChecker. */
    protected abstract boolean isParentReachable();

    /** The class names that the screen's parent lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours its window itself; the base colours none either way. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's colours, once the screen is built: its background, and the text colour of the
     * toolbar theme (attribute toolbar_theme); -1 where there is none.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /** Called once the screen is shown, for the ad that waits for it. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled())
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                toolbar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        int textColor = -1;
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            TypedValue value = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true))
                toolbarColor = value.data;
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        onToolbarSwatchReady(toolbarColor, textColor);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends the screen's options menu: show says whether the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Up: back to the dashboard, or, for a detail screen, to the screen that opened it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity())
                startActivity(new Intent(this, Dashboard_000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
