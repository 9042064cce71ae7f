/*
 * Sets up every screen the same way: onCreate lays out the content first, then makes the toolbar
 * the action bar, and onPostCreate reports the primary colour. Subclasses supply the layout, the
 * parent list and the flags through the abstract methods, and onCreate consults them in that
 * order. The up arrow is shown only when isParentReachable says so. Pressing it arrives at
 * onOptionsItemSelected, which closes the screen.
 */
package com.Lannevio.top.music;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the content, makes the toolbar the action bar and tells the
 * screen the toolbar's colour once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when the screen has one before it in its class list.
     */
    public static class ParentChecker {
        /**
         * Takes the class name, drops the package prefix, and looks for what remains in
         * getParentClassNamesArray. For example, "<package>.Foo" becomes "Foo", and a list of
         * {"Home", "Foo"} gives index 1, which is true. Only index 1 or later counts, so a list
         * where the screen is first, or is missing, gives false.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String name = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            return Arrays.asList(activity.getParentClassNamesArray()).indexOf(name.substring(prefix.length())) > 0;
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen is created, with the toolbar colour and -1 for its theme's text
     * colour.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before findViewById, or the toolbar lookup finds nothing and the
        // action bar is left unset.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The arrow only shows; pressing it is handled by the android.R.id.home case
                    // below.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // onPostCreate runs after onCreate and after state is restored, so the subclass gets the
        // colour once its views exist. ThemeUtils reads colorPrimary from the current theme.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Home finishes the screen instead of starting a parent, so the user goes back to
            // whatever screen lies beneath it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Called when an ad is due to be loaded again; the screen reloads its ad slot.
     */
    public void onDelayedAdLoad() {
    }
}
