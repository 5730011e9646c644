package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, so downloads are only tried when one is.
 */
final class ConnectivityChecker
{
    private static Context context;

    private ConnectivityChecker() {
    }

    /**
     * Keeps the application context that later checks use; the activities call it as they start.
     */
    static void init(Context anyContext) {
        // The application context is kept rather than the activity itself, so this static field
        // does not hold on to an activity after it finishes.
        context = anyContext.getApplicationContext();
    }

    /**
     * Without a context nothing can be asked, and the download is tried.
     */
    static boolean isAvailable() {
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity manager, or no active network, counts as offline.
        NetworkInfo network = (manager != null ? manager.getActiveNetworkInfo() : null);
        return network != null && network.isConnected();
    }
} // class ConnectivityChecker
