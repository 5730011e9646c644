package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Titles of the dashboard's screens, by their index in R.array.activity_000_classes.
 */
final class ActivityTitles
{

    private ActivityTitles() {
    }

    /**
     * The app's name stands in for a screen that is not on the dashboard.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // An index below zero or past the end of the titles array gives the app's name instead of
        // throwing.
        return (activityIndex >= 0 && activityIndex < titles.length ? titles[activityIndex] : context.getString(R.string.app_name));
    }
} // class ActivityTitles
