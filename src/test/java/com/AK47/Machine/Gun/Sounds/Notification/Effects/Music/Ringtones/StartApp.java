package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as a phone's launcher would, and prints what the
 * screen shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        // A RecyclerView has children only for the rows it has laid out, so this prints the rows
        // on screen, not the whole list.
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < items.getChildCount(); i++) {
            System.out.println("  item " + (i + 1) + ": " + ((TextView) items.getChildAt(i).findViewById(R.id.title)).getText());
        }
    }
}
