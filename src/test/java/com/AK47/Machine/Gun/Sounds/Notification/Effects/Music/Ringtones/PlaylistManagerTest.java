/*
 * Each test starts from AppHost.freshProcess and records every local broadcast of the manager's
 * three result actions. Requests go straight to Audio530571_PlaylistManager as intents built from
 * the shared package prefix. request starts one service call, runs it, and returns the status that
 * readStatus then reports. lastBroadcast reduces the newest broadcast to its action's last segment
 * plus its STATUS extra.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The status the playlist manager keeps and reports for each request.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String PREFIX = "com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.";
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        AppHost.freshProcess();
        IntentFilter filter = new IntentFilter(PREFIX + "Audio530571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "Audio530571.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "Audio530571.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * maxAge is passed as the MAX_AGE_MILLISECS extra; 0 is used where no age check is under test.
     */
    private PlaylistStatus request(String action, String filename, long maxAge) throws Exception {
        Intent intent = new Intent(PREFIX + "Audio530571.PlaylistManager.action." + action, null, AppHost.app(), Audio530571_PlaylistManager.class);
        intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        AppHost.app().startService(intent);
        AppHost.runServices();
        return Audio530571_PlaylistManager.readStatus(AppHost.app());
    }

    private String lastBroadcast() {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // For example, an action ending in .PLAYLIST_NOT_LOADED with STATUS NOT_FOUND gives
        // "PLAYLIST_NOT_LOADED NOT_FOUND"; a missing STATUS extra prints as null.
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + " " + last.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
    }

    @Test
    public void loadingReportsWhetherTheSavedPlaylistIsMissingStaleOrFresh() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, request("LOAD", "list.json", 0));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        Audio530571_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list", null).build());
        assertEquals(PlaylistStatus.SAVED, request("SAVE", "list.json", 0));
        // Sleeping 5 ms makes the saved file older than 1 ms, so a load with maxAge 1 reports
        // STALE, while the same file with maxAge 60000 loads as FRESH.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, request("LOAD", "list.json", 1));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        assertEquals(PlaylistStatus.FRESH, request("LOAD", "list.json", 60000));
        // A successful load broadcasts PLAYLIST_LOADED with no STATUS extra and makes the loaded
        // playlist current.
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        assertEquals("list", Audio530571_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandingOrSavingWithoutAPlaylistIsAnError() throws Exception {
        // setCurrentPlaylist is not called here, and EXPAND and SAVE each end with their own error
        // status and an ERROR broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, request("EXPAND", "list.json", 0));
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_SAVING, request("SAVE", "list.json", 0));
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
    }

    @Test
    public void aPlayRequestForAnExpandedPlaylistPlaysItsAddedTracks() throws Exception {
        // EXPAND adds the bundled tracks from the four resource arrays to the current playlist,
        // list; a PLAY intent naming that id with index 2 then gives Reload, the third bundled
        // track.
        Audio530571_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list", null).build());
        Intent expand = new Intent(PREFIX + "Audio530571.PlaylistManager.action.EXPAND", null, AppHost.app(), Audio530571_PlaylistManager.class);
        expand.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio530571_track_files);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530571_track_titles);
        expand.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530571_track_descriptions);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530571_track_types);
        AppHost.app().startService(expand);
        AppHost.runServices();
        assertEquals(PlaylistStatus.EXPANDED, Audio530571_PlaylistManager.readStatus(AppHost.app()));

        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, AppHost.app(), AudioService.class);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "list");
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        // The service is built and its onStartCommand is called directly, so the play request has
        // been handled by the time the next line asserts on it.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(play, 0, 1);
        assertEquals("Reload", service.getCurrentItem().title);
    }
}
