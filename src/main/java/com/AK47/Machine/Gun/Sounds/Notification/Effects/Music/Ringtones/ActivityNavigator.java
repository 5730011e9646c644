package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's screens by class name.
 */
final class ActivityNavigator
{

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ActivityNavigator() {
    }

    /**
     * The class name is relative to the package, as in R.array.activity_000_classes.
     */
    static void openActivity(Activity activity, String className) {
        // "Home" opens <package>.Home. A name that already includes the package would get the
        // package twice.
        activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + className));
    }
} // class ActivityNavigator
