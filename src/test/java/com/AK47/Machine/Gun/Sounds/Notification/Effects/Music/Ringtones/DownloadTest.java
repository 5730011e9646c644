/*
 * Before each test, a four-track playlist pointing at a LocalServer is saved so the screen loads
 * it. Each test then chooses context-menu actions on rows and waits until the row's status text
 * changes. Rows 0 to 3 are, in order, a normal file, a file whose body stalls halfway until
 * released, a 404, and an HTML page. Downloads land in the shared cache from
 * AudioCacheService.getCache(AudioCacheMap.SHARED_FILE_NAME). A row with no download to show
 * displays its description instead. Stopping the server after each test also releases any stalled
 * body.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Downloads of remote tracks into the audio cache, from a server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DownloadTest
{
    /**
     * 64 KiB filled with the byte 7 before each test, so a cached file can be compared byte for
     * byte and the slow path splits it into two 32 KiB halves.
     */
    private static final byte[] SOUND = new byte[64 * 1024];

    private LocalServer server;
    private Audio530571 screen;

    @Before
    public void saveAPlaylistOfRemoteTracks() throws Exception {
        Arrays.fill(SOUND, (byte) 7);
        server = new LocalServer()
                .serve("/track.wav", 200, "audio/x-wav", SOUND, false)
                .serve("/slow.wav", 200, "audio/x-wav", SOUND, true)
                .serve("/missing.wav", 404, "text/plain", "not here".getBytes("UTF-8"), false)
                .serve("/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), false);
        // The parallel arrays give each track's URL, title and description; the track-type array
        // is empty.
        Playlist playlist = new Playlist.PlaylistExpander("Audio530571/playlist_0", null)
                .addTracks(new String[] { server.url("/track.wav"), server.url("/slow.wav"), server.url("/missing.wav"), server.url("/page.wav") },
                        new String[] { "Remote", "Slow", "Missing", "Page" }, new String[] { "remote", "slow", "missing", "page" }, new String[0])
                .build();
        new Playlist.PlaylistLoader(playlist).save(AppHost.app(), "Audio530571_playlist.json");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns an empty string when the row has no child view yet, so waitFor can poll this before
     * the row exists.
     */
    private String status(int row) {
        View view = AppHost.trackList(screen).getChildAt(row);
        return (view != null ? ((TextView) view.findViewById(R.id.row_status)).getText().toString() : "");
    }

    /**
     * Maps a track URL to the path the shared cache uses for it; the file may or may not exist.
     */
    private static File cached(String url) {
        return new File(AudioCacheService.getCache(AudioCacheMap.SHARED_FILE_NAME).getPath(url));
    }

    /**
     * Starts a download from the row's context menu and blocks until the row reads Downloaded.
     */
    private void download(int row) throws Exception {
        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(row), R.string.audio_context_menu_download);
        AppHost.runServices();
        AppHost.waitFor(() -> "Downloaded".equals(status(row)));
    }

    private static byte[] read(File file) throws Exception {
        // Reads the whole file with one read call into a buffer sized from its length, then
        // asserts that the call filled the buffer; this suits the 64 KiB files here.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        assertEquals(bytes.length, in.read(bytes));
        in.close();
        return bytes;
    }

    @Test
    public void aDownloadedTrackIsInTheCacheAndShownAsDownloaded() throws Exception {
        screen = AppHost.openAudioScreen();
        download(0);

        File file = cached(server.url("/track.wav"));
        // The cached file sits under files/audio, and once the download finishes, no .part file
        // with the same name remains.
        assertTrue(file.getParent().endsWith("files/audio"));
        assertArrayEquals(SOUND, read(file));
        assertFalse(new File(file.getPath() + ".part").exists());

        // Offline no download starts, and the download notification stays down.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(1), R.string.audio_context_menu_download);
        AppHost.runServices();
        // Row 1 keeps showing its description, slow, rather than a download status.
        assertEquals("slow", status(1));
        assertTrue(shadowOf(AppHost.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCachedFile() throws Exception {
        screen = AppHost.openAudioScreen();
        // Download-and-play: once the service plays, it plays Remote from the cached file rather
        // than streaming it.
        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(0), R.string.audio_context_menu_download_and_play);
        AppHost.runServices();

        AudioService service = AppHost.service(AudioService.class);
        AppHost.waitFor(() -> service.isPlaying());
        assertEquals("Remote", service.getCurrentItem().title);
        assertFalse(service.isStreaming());
        assertTrue(cached(server.url("/track.wav")).exists());
    }

    @Test
    public void aCancelledDownloadStopsAndLeavesNoFile() throws Exception {
        screen = AppHost.openAudioScreen();
        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(1), R.string.audio_context_menu_download);
        // The slow body stalls after 32 KiB, so the row stays at Downloading until the cancel is
        // chosen.
        AppHost.startServices();
        AppHost.waitFor(() -> "Downloading".equals(status(1)));

        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(1), R.string.audio_context_menu_cancel_download);
        AppHost.startServices();
        // Releasing the latch lets the server send the second half; sentSlowly confirms that the
        // handler finished within 10 seconds.
        server.released.countDown();
        assertTrue(server.sentSlowly.await(10, TimeUnit.SECONDS));

        File file = cached(server.url("/slow.wav"));
        // Waits until the .part file is gone, then checks that no finished file exists and that
        // the cache records CANCELLED for the URL.
        AppHost.waitFor(() -> !new File(file.getPath() + ".part").exists());
        AppHost.runServices();
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, AudioCacheService.getCache(AudioCacheMap.SHARED_FILE_NAME).getStatus(server.url("/slow.wav")));
        assertEquals("slow", status(1));

        // A cancel request with no download running is not taken for a download request.
        Intent cancel = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, AppHost.app(), FileDownloader.class);
        cancel.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", server.url("/slow.wav"));
        AppHost.app().startService(cancel);
        AppHost.runServices();
        assertEquals("slow", status(1));
    }

    @Test
    public void deletingACachedTrackRemovesItsFile() throws Exception {
        screen = AppHost.openAudioScreen();
        download(0);
        File file = cached(server.url("/track.wav"));

        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(0), R.string.audio_context_menu_delete);
        AppHost.waitFor(() -> "remote".equals(status(0)));

        assertFalse(file.exists());
    }

    @Test
    public void theScreensOwnCacheIsMergedIntoTheSharedOneAndTheCacheIsKeptAcrossRuns() throws Exception {
        // Sets up a cache the screen saved itself: an existing file is registered and flagged for
        // page.wav in an AudioCacheMap saved as Audio530571_cache.dat, so row 3 should show
        // Downloaded once that cache is merged.
        File folder = new File(new AudioCacheMap(1, null).getDirectory());
        folder.mkdirs();
        File earlier = new File(folder, "earlier.wav");
        earlier.createNewFile();
        AudioCacheMap screenCache = new AudioCacheMap(8, null);
        screenCache.setPath(server.url("/page.wav"), earlier.getPath());
        screenCache.setFlag(server.url("/page.wav"), true);
        screenCache.save(AppHost.app(), "Audio530571_cache.dat");

        screen = AppHost.openAudioScreen();
        AppHost.waitFor(() -> "Downloaded".equals(status(3)));
        // After the merge, the screen's own cache file is gone and is reported as not found; a
        // later download makes the shared audio_cache.dat appear.
        assertFalse(AppHost.app().getFileStreamPath("Audio530571_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(AppHost.app(), "Audio530571_cache.dat"));
        download(0);
        AppHost.waitFor(() -> AppHost.app().getFileStreamPath("audio_cache.dat").exists());

        // Reopening shows both tracks as downloaded, so the shared cache outlives a single screen.
        screen = AppHost.openAudioScreen();
        AppHost.waitFor(() -> "Downloaded".equals(status(0)) && "Downloaded".equals(status(3)));

        // A file deleted between runs is no longer shown as downloaded, also when the cache loads
        // before the saved playlist arrives: the playlist's load is held back until the cache has
        // loaded, and the cache check runs at once on the thread that starts it.
        assertTrue(cached(server.url("/track.wav")).delete());
        // Runs AsyncTask work at once on the calling thread. The playlist manager's start request
        // is taken from the queue, the other services run first, and only then is that request
        // started again by hand.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = AppHost.startAudioScreen();
        Intent playlistLoad = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(Audio530571_PlaylistManager.class.getName(), playlistLoad.getComponent().getClassName());
        AppHost.runServices();
        AppHost.app().startService(playlistLoad);
        AppHost.runServices();
        // Row 0, whose file was deleted, falls back to its description, remote, while row 3 still
        // shows Downloaded.
        AppHost.waitFor(() -> "remote".equals(status(0)) && "Downloaded".equals(status(3)));
    }

    @Test
    public void anHttpErrorOrARefusedContentTypeEndsInAnErrorAndNoFile() throws Exception {
        screen = AppHost.openAudioScreen();
        // A one-element array, so the anonymous receiver can increment the count.
        final int[] errors = new int[1];
        IntentFilter filter = new IntentFilter("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors[0]++;
            }
        }, filter);

        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(2), R.string.audio_context_menu_download);
        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(3), R.string.audio_context_menu_download);
        AppHost.runServices();
        // Two errors are expected: one for the 404 response and one for the text/html content
        // type; neither leaves a cached file.
        AppHost.waitFor(() -> errors[0] == 2);

        assertEquals("Download failed", status(2));
        assertEquals("Download failed", status(3));
        assertFalse(cached(server.url("/missing.wav")).exists());
        assertFalse(cached(server.url("/page.wav")).exists());
    }
}
