/*
 * Checks how a three-track playlist moves between tracks under its repeat and shuffle modes, that
 * out-of-range indexes are neither returned nor played by AudioService, and how a playlist saved
 * to an app file loads back. Each test builds a fresh list through threeTracks. advance and
 * previous return whether the position moved, and the tests read getCurrentIndex after each call
 * to see where it went. Loading takes two steps: PlaylistLoader.load reads the file, then the
 * Playlist constructor builds from that loader.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlaybackState;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistAdvanceReason;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The rules that playback order, and the saved playlist, rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Indexes 0 to 2 hold A, B and C, so 3 is the first index out of range; the last two arrays
     * passed are empty.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("list", "List")
                .addTracks(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" }, new String[0], new String[0])
                .build();
    }

    @Test
    public void inOrderTheListEndsAtTheLastTrackUnlessAllTracksRepeat() {
        Playlist playlist = threeTracks();
        // Before repeatMode is changed, ending the last track (index 2) returns false and keeps
        // index 2, and previous from index 0 stays at 0.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(PlaylistAdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS the ends wrap: previous from 0 lands on 2, and a manual advance from 2
        // lands on 0.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(PlaylistAdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatPlaysAnEndedTrackAgainButNextStillMovesOn() {
        Playlist playlist = threeTracks();
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // Under ONE_TRACK the reason passed to advance decides the move: TRACK_ENDED keeps index
        // 1, while MANUAL still goes on to 2.
        assertTrue(playlist.advance(PlaylistAdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(PlaylistAdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceBeforeTheListEnds() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // shuffle fills shuffledItems, but the current index counts positions in items, so it is
        // set to wherever the first shuffled item sits in items.
        playlist.shuffle();
        playlist.setCurrentIndex(playlist.items.indexOf(playlist.shuffledItems.get(0)));
        Set<AudioItem> played = new HashSet<>();
        played.add(playlist.getCurrentItem());
        // HashSet.add returns false on a repeat, so each successful advance must reach a track not
        // yet played; the loop stops once advance returns false at the end.
        while (playlist.advance(PlaylistAdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentItem()));
        }
        // Three tracks give three distinct items, ending on the third entry of shuffledItems.
        assertEquals(3, played.size());
        assertEquals(playlist.shuffledItems.get(2), playlist.getCurrentItem());
    }

    @Test
    public void anInvalidTrackIndexIsNotPlayed() {
        Playlist playlist = threeTracks();
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertFalse(playlist.isPlayableAt(3));

        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        // A play intent asking for track 3 must leave the service Stopped with no current item.
        service.onStartCommand(new Intent(service.playAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 3), 0, 1);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aSavedPlaylistLoadsWithItsTracksModesAndCurrentTrack() throws Exception {
        Playlist playlist = threeTracks();
        // ALL_TRACKS and index 1 are set before saving, so the loaded copy shows whether both were
        // written and read back.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(AppHost.app(), "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(AppHost.app(), "saved.json");
        Playlist loaded = new Playlist(loader, AppHost.app());

        assertTrue(loaded.matches(playlist));
        assertEquals(playlist.items, loaded.items);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        // The loader's timestamp must be within 60000 ms of now, so it comes from this run.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }

    @Test
    public void aMissingPlaylistFileIsNotFoundAndABrokenOneFailsToLoad() throws Exception {
        // A missing file must throw FileNotFoundException; reaching the AssertionError means load
        // returned normally.
        try {
            new Playlist.PlaylistLoader().load(AppHost.app(), "missing.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = AppHost.app().openFileOutput("broken.json", 0);
        // The file holds truncated JSON; load does not throw on it but leaves the loader's state
        // FAILED.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(AppHost.app(), "broken.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
    }
}
