/*
 * Stand-in for the ad service, which is not part of this build: no ad network is called and no
 * ad is shown. It only lets the screens that ask for ads run; the ad container stays empty and
 * hidden.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper
{

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void onResume() {
    }
} // class AdHelper
