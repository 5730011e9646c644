package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen through setContentView(), sets up its toolbar,
 * and calls the hooks its subclasses override.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected Toolbar toolbar;
    protected boolean transitionsEnabled;
    /**
     * Created with the activity on the main thread, so posted work runs only after onCreate has
     * returned.
     */
    private final Handler handler = new Handler();

    /**
     * Decides whether a screen can go up to its parent screen.
     */
    static class ParentChecker
    {
        /**
         * True when the screen is one of the classes of its parent dashboard, so that up
         * navigation leads there.
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            // Any other kind of activity has no parent class names, so it is never reachable.
            if (activity instanceof AndromoActivity) {
                String prefix = activity.getPackageName() + ".";
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    // Full names are compared, so for package p the entry "Home" matches only the
                    // class p.Home.
                    if (activity.getClass().getName().equals(prefix + className)) {
                        return true;
                    }
                }
            }
            return false;
        }
    } // class AndromoActivity.ParentChecker

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * The order matters: the layout must be set before the toolbar can be found in it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);
        // Screen transitions need Lollipop (API 21) or later.
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves toolbar null, which also skips the colour hook
            // in onPostCreate.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Posting defers the ad load past this onCreate pass. A screen that finishes in the
        // meantime loads no ads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // -1 leaves the title colour to the toolbar theme.
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Called once the screen is shown, so that ads load after the screen's own content.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background and title colours once they are known.
     */
    protected void onToolbarSwatchReady(int background, int titleTextColor) {
    }

    /**
     * Shows the options menu that the subclass inflated; handled tells whether it added items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // True if either the framework menu or the subclass's own items are to be shown.
        return super.onCreateOptionsMenu(menu) || handled;
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only closes this screen, returning to whichever screen lies below it.
        finish();
        return true;
    }
} // class AndromoActivity
