/*
 * Robolectric tests that drive the audio screen as a user would: they open it through AppHost, tap
 * rows of its track list, press its playback controls and menu items, and check the AudioService
 * state against the views. Each test opens a new screen and gets the service from AppHost. After
 * each control that sends a request to the service, the test calls AppHost.runServices before
 * asserting, so the order is click, run, then check. Two tests first save a playlist file, which
 * the screen then shows in place of the three bundled tracks.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlaybackState;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest
{
    /**
     * Reads the row_title text inside the list's child view at that index, so it only works for
     * rows that currently have a child view.
     */
    private static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void theScreenListsTheBundledTracks() throws Exception {
        Audio530571 screen = AppHost.openAudioScreen();
        RecyclerView list = AppHost.trackList(screen);
        // The bundled list has three tracks in this order; the other tests rely on index 1 being
        // Single Shot and index 2 being Reload.
        assertEquals(3, list.getChildCount());
        assertEquals("Burst", rowTitle(list, 0));
        assertEquals("Single Shot", rowTitle(list, 1));
        assertEquals("Reload", rowTitle(list, 2));
    }

    @Test
    public void aSavedPlaylistIsLoadedByThePlaylistManagerAndShown() throws Exception {
        // Builds a one-track playlist with the screen's playlist id and saves it under the
        // screen's playlist file name, so opening the screen shows this track instead of the
        // bundled three.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio530571/playlist_0", null);
        // The four arrays are parallel, one entry per track: file, title, description and track
        // type.
        Playlist saved = expander.addTracks(new String[] { "reload.wav" }, new String[] { "Saved Reload" }, new String[] { "" }, new String[] { "file" }).build();
        new Playlist.PlaylistLoader(saved).save(AppHost.app(), "Audio530571_playlist.json");

        Audio530571 screen = AppHost.openAudioScreen();

        RecyclerView list = AppHost.trackList(screen);
        assertEquals(1, list.getChildCount());
        assertEquals("Saved Reload", rowTitle(list, 0));
        assertEquals(PlaylistStatus.SAVED, Audio530571_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio530571 screen = AppHost.openAudioScreen();
        RecyclerView list = AppHost.trackList(screen);
        AudioService service = AppHost.service(AudioService.class);

        // Row 1 is Single Shot, whose total time shows as 0:10 in minutes and seconds.
        list.getChildAt(1).performClick();
        AppHost.runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Single Shot", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:10", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Only the row of the playing track is activated.
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());

        screen.findViewById(R.id.pause).performClick();
        AppHost.runServices();
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.play).performClick();
        AppHost.runServices();
        assertEquals(PlaybackState.Playing, service.getState());

        // Calls the seek bar's listener directly with fromUser true, as a drag to 4000 ms would;
        // the service position and the current-time label both follow, and 4000 ms shows as 0:04.
        shadowOf(((SeekBar) screen.findViewById(R.id.seekbar))).getOnSeekBarChangeListener()
                .onProgressChanged((SeekBar) screen.findViewById(R.id.seekbar), 4000, true);
        // Idling the main looper, without running services, is enough here for the seek to reach
        // the service and the label.
        AppHost.idle();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        // Next from Single Shot lands on Reload and prev returns to Single Shot, following the
        // bundled list order.
        screen.findViewById(R.id.next).performClick();
        AppHost.runServices();
        assertEquals("Reload", service.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        AppHost.runServices();
        assertEquals("Single Shot", service.getCurrentItem().title);

        // Stopping clears the activated row as well as setting the playback state to Stopped.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertEquals(PlaybackState.Stopped, service.getState());
        assertFalse(list.getChildAt(1).isActivated());
    }

    @Test
    public void tappingAnotherTrackWhileOneIsPausedPlaysTheTappedTrack() throws Exception {
        Audio530571 screen = AppHost.openAudioScreen();
        RecyclerView list = AppHost.trackList(screen);
        AudioService service = AppHost.service(AudioService.class);
        list.getChildAt(1).performClick();
        AppHost.runServices();
        screen.findViewById(R.id.pause).performClick();
        AppHost.runServices();

        // The track paused here is Single Shot, so the tap must start the tapped Reload rather
        // than resume the paused track.
        list.getChildAt(2).performClick();
        AppHost.runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Reload", service.getCurrentItem().title);
        assertEquals("Reload", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatModesAreAppliedAndKeptWhenTheScreenOpensAgain() throws Exception {
        Audio530571 screen = AppHost.openAudioScreen();
        AudioService service = AppHost.service(AudioService.class);

        // One tap on the repeat indicator sets ONE_TRACK and announces it with a toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        // With shuffle on, the playlist holds a shuffled copy that contains all three items.
        assertEquals(3, service.getPlaylist().shuffledItems.size());

        // A track that ends is played again while one track repeats.
        AppHost.trackList(screen).getChildAt(2).performClick();
        AppHost.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Reload", service.getCurrentItem().title);

        // A second screen reads the modes back; onPrepareOptionsMenu is called by hand so the
        // toolbar menu's check marks are set from the service's current repeat and shuffle modes.
        Audio530571 reopened = AppHost.openAudioScreen();
        Toolbar toolbar = (Toolbar) reopened.findViewById(R.id.toolbar);
        reopened.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheIndicatorRunningUntilTheManagerReports() throws Exception {
        // The saved one-track list titled Old lets the test see the refresh replace it with the
        // three bundled tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio530571/playlist_0", null);
        new Playlist.PlaylistLoader(expander.addTracks(new String[] { "reload.wav" }, new String[] { "Old" }, new String[] { "" }, new String[] { "file" }).build())
                .save(AppHost.app(), "Audio530571_playlist.json");
        Audio530571 screen = AppHost.openAudioScreen();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

        // Right after the click, before services run, the refresh item's action view is expanded;
        // it collapses once the manager's work has run.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        AppHost.runServices();

        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(3, AppHost.trackList(screen).getChildCount());
        assertEquals(PlaylistStatus.SAVED, Audio530571_PlaylistManager.readStatus(screen));
    }

    @Test
    public void shareSharesTheTrackThatIsPlaying() throws Exception {
        Audio530571 screen = AppHost.openAudioScreen();
        AppHost.trackList(screen).getChildAt(2).performClick();
        AppHost.runServices();

        shadowOf(screen).clickMenuItem(R.id.share);

        // The share item starts an ACTION_SEND activity whose text names the track that is
        // playing.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Reload", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
