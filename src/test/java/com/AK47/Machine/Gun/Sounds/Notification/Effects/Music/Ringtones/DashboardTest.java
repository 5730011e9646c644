/*
 * Robolectric tests for the launcher screen. AppHost.launch must return a Dashboard_000 titled
 * Sound Board, with one list item that opens the Audio530571 screen. The second test reads Glide's
 * private decodeFormat field by reflection to confirm the app's Glide setup has taken effect once
 * the dashboard starts.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    @Test
    public void launcherShowsTheAudioItemAndTappingItOpensTheAudioScreen() throws Exception {
        Activity dashboard = AppHost.launch();
        assertTrue(dashboard instanceof Dashboard_000);
        assertEquals("Sound Board", dashboard.getTitle().toString());
        RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.recycler);
        assertEquals(1, items.getChildCount());
        assertEquals("Gun Sounds", ((TextView) items.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // The click is checked through the component of the next started activity; that activity
        // is not actually run.
        items.getChildAt(0).performClick();

        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio530571.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void glideAppliesTheAppsGlideModuleWhenTheDashboardLoadsItsImages() throws Exception {
        AppHost.launch();
        // decodeFormat is private in Glide, so the field is made accessible before it is read from
        // the instance that Glide.get returns for the application.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(AppHost.app())));
    }
}
