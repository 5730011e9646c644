/*
 * Drives the long-press menu of the Audio530571 track list and checks what each entry does:
 * setting a ringtone, notification or alarm sound, sharing, showing track info, and refusing a
 * live stream as a ringtone. AppHost helpers open the screen, pick menu entries and run pending
 * work, and the results are read from Robolectric shadows: started activities and services,
 * requested permissions, and the latest dialog and toast. The live-stream tests start a
 * LocalServer that serves a status page and save a one-track playlist before opening the screen.
 * The server field keeps that server so stopServer can shut it after each test.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest
{
    /**
     * Set only by openWithLiveStream, so it stays null in the other tests and stopServer checks
     * for that.
     */
    private LocalServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package; the tests use MODE_ERRORED to
     * switch it off and MODE_ALLOWED to switch it on.
     */
    private static void setWritingSettings(int mode) {
        shadowOf((AppOpsManager) AppHost.app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), AppHost.app().getPackageName(), mode);
    }

    /**
     * The default sound of the type is the bundled track's sound.
     */
    private static void assertSoundOf(int type, String asset) throws Exception {
        // Compares the bundled asset's bytes with the bytes behind the type's default sound URI,
        // so a URI pointing elsewhere or to an altered copy fails.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(AppHost.app(), type);
        assertNotNull(sound);
        assertArrayEquals(bytes(AppHost.app().getAssets().open(asset)), bytes(AppHost.app().getContentResolver().openInputStream(sound)));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, then closes the stream.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationAndAlarmSoundAfterThePermissionsAreGiven() throws Exception {
        Audio530571 screen = AppHost.openAudioScreen();
        // With write-settings off, choosing the ringtone entry first shows a dialog whose positive
        // button opens ACTION_MANAGE_WRITE_SETTINGS.
        setWritingSettings(AppOpsManager.MODE_ERRORED);

        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(0), R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending tasks so the settings activity started after the click is recorded before
        // it is read.
        AppHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app-op is allowed before the result arrives, as if the user had switched it on; only
        // then does the screen go on to ask for WRITE_EXTERNAL_STORAGE.
        setWritingSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with request code 1, and runServices lets the work it
        // starts finish before the sound is checked.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.runServices();

        // Items 0, 1 and 2 of the list are burst.wav, single_shot.wav and reload.wav.
        assertSoundOf(RingtoneManager.TYPE_RINGTONE, "burst.wav");
        assertEquals("The track is now your ringtone", ShadowToast.getTextOfLatestToast());

        // With both permissions held, these entries take effect without any dialog; the latest
        // toast comes from the last one, the alarm.
        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(1), R.string.audio_context_menu_notification_sound);
        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(2), R.string.audio_context_menu_alarm_sound);
        AppHost.runServices();

        assertSoundOf(RingtoneManager.TYPE_NOTIFICATION, "single_shot.wav");
        assertSoundOf(RingtoneManager.TYPE_ALARM, "reload.wav");
        assertEquals("The track is now your alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningTextOfTheTrack() throws Exception {
        Audio530571 screen = AppHost.openAudioScreen();

        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(1), R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the title of item 1.
        assertEquals("Listening to Single Shot", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheBundledTracksTitleAndDescription() throws Exception {
        Audio530571 screen = AppHost.openAudioScreen();

        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(0), R.string.audio_context_menu_track_info);
        // The info dialog appears after a delay, so the test waits until an AlertDialog is showing
        // before reading its text.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Burst", text(info, R.id.title_text));
        assertEquals("A short automatic burst", text(info, R.id.description_text));
    }

    private Audio530571 openWithLiveStream() throws Exception {
        // The page holds one comma-separated status line; going by the assertions below, it yields
        // 12 listeners, peak 30, maximum 100, 25 unique, 128 kbps and the song title Night Set.
        server = new LocalServer().serve("/7.html", 200, "text/html", "<html><body>12,1,30,100,25,128,Night Set</body></html>".getBytes("UTF-8"), false);
        Playlist playlist = new Playlist.PlaylistExpander("Audio530571/playlist_0", null)
                .addTracks(new String[] { server.url("/live") }, new String[] { "Radio" }, new String[] { "A live stream" }, new String[] { "stream" })
                .build();
        // The playlist is saved under this file name before the screen opens, so the stream shows
        // as item 0 of the list.
        new Playlist.PlaylistLoader(playlist).save(AppHost.app(), "Audio530571_playlist.json");
        return AppHost.openAudioScreen();
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatusListenersAndBitrate() throws Exception {
        Audio530571 screen = openWithLiveStream();

        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(0), R.string.audio_context_menu_track_info);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        Dialog info = ShadowDialog.getLatestDialog();
        // Expected lines join with the platform line separator: the title, a blank line and the
        // server's song title, then the status, listeners with the unique count, peak, maximum and
        // bitrate.
        String lineSep = System.getProperty("line.separator");
        assertEquals("Radio" + lineSep + lineSep + "Night Set", text(info, R.id.title_text));
        assertEquals("Stream is online" + lineSep + "Listeners: 12 (25 unique)" + lineSep + "Peak listeners: 30" + lineSep
                + "Maximum listeners: 100" + lineSep + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamCannotBeSetAsARingtone() throws Exception {
        Audio530571 screen = openWithLiveStream();
        // Storage permission is granted up front, so the refusal can come only from the track
        // being a live stream.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AppHost.chooseFromMenu(AppHost.trackList(screen).getChildAt(0), R.string.audio_context_menu_ringtone);

        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        // No service was started, so nothing tried to write the stream as a sound.
        assertEquals(null, shadowOf(AppHost.app()).peekNextStartedService());
    }
}
