/*
 * Shows a playable track list with transport controls and drives a playback service and a cache
 * service, binding both in onStart and releasing them in onStop. The list is built directly from
 * parallel resource string arrays, or is loaded or re-expanded from a saved file by a playlist
 * manager service. Results from the manager, playback state and cache changes all arrive as local
 * broadcasts, and their receivers refresh the list, seek bar, title and buttons. currentPlaylist
 * is the central shared state: matches() against the service's playlist decides whether the
 * controls reflect real playback. Context menu actions set tones through a chain of permission
 * requests, manage downloads, and open a track info dialog that background metadata tasks fill in;
 * shuffle and repeat choices persist in shared preferences.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlaybackState;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheStatus;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.ExpansionMode;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistAdvanceReason;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistExpander;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistExpander.ExpandState;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio530571 extends AndromoActivity
implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Position of this class in the activity_000_classes resource array, resolved once in
	 * onCreate. It stays -1 when the class is not listed, and it is passed to ActivityTitles to
	 * build fallback share text.
	 */
	int activityIndex = -1;
	private int toolbarColor;
	/**
	 * The list shown on screen. It may be a different object from the service's playlist;
	 * matches() decides whether the two denote the same list, and most UI updates depend on that
	 * answer.
	 */
	private Playlist currentPlaylist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private String statusText;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady; // whether to start refresh animation when refresh action ready
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. It is set when a saved playlist
	 * file exists and is kept across recreation through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when a saved playlist file backs the list. It decides whether onStop saves the file and
	 * whether onRestart reloads or re-expands it.
	 */
	private boolean playlistIsExpandable;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheApi;
	private boolean cacheBound;
	/**
	 * Tone type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a permission
	 * or settings result; -1 in either field means nothing is pending. The tone type also serves
	 * as the permission request code.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean retainingForConfig;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while the track info dialog (id 2) should be visible. Closing it by OK or cancel clears
	 * the flag, and the flag is saved so the dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset and texts of the track info dialog. They live in fields rather than in the
	 * views so that onPrepareDialog can refill the dialog after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private Toast toast = null;
	/**
	 * Track whose metadata is being fetched while the progress dialog (id 3) shows; null when no
	 * fetch is pending. It is saved as a parcelable so a restored activity resumes the fetch.
	 */
	AudioItem gettingTrackInfoItem;
	MetadataTask metadataTask;
	/**
	 * Compared by isNewBadHtml: a live stream whose URL equals this value skips the remote
	 * metadata fetch and shows empty metadata instead.
	 */
	volatile String lastBadHtml;
	/**
	 * White ANDed with 0xDFFFFFFF keeps the RGB bits and lowers alpha from 255 to 223 (0xDF),
	 * giving a slightly translucent default until applyThemeColors replaces both colors.
	 */
	private int activeColor = Color.WHITE & 0xDFFFFFFF;
	private int inactiveColor = Color.WHITE & 0xDFFFFFFF;
	/**
	 * Set in onCreate only for a fresh launch not opened from a notification. Whichever of
	 * onServiceConnected or bindPlaylistToList first finds both a playlist and the service
	 * consumes it and clears it.
	 */
	private boolean autoPlay;
	/**
	 * serviceBinding marks a bind request in flight so onStart and playTrack don't bind a second
	 * time; onStop unbinds when either flag is set, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private boolean blinkOn = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. When set
	 * it takes precedence over autoPlay, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	// toggles the current time text while playback is paused
	private TextBlinker textBlinker = new TextBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			// blinkOn starts false, so the first tick hides the time text, the next shows it, and
			// so on; flipping it after each tick makes the view alternate.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds share text as title, then album, artist and year in parentheses with missing parts
	 * left out, then the URL when the item asks for it. Example: title "A", artist "B", no album
	 * or year gives "A (B)". An untitled item uses only its URL, and a null item formats an empty
	 * title into the listening_to template.
	 */
	private String getListeningText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// The URL is appended only in the titled branch, because the untitled branch below
				// already uses the URL as the whole title.
				if (item.shouldShowUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}
			}
			else
			{
				// With no title, the URL stands in for it; with neither, an empty string goes into
				// the template.
				title = "";
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					title = item.url;
				}
			}
		}
		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * the MAX_AGE_MILLISECS extra. onCreate passes 0 when a track info dialog is being restored
	 * and a day otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter makes the receiver rebuild the list from resources.
	 */
	private void schedulePlaylistLoad(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.action.LOAD", null, this, Audio530571_PlaylistManager.class);
		loadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio530571_playlist.json");
		loadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Binding callbacks for the playback service. On connect it refreshes the controls, then
	 * reconciles playlists: an empty service receives this screen's list, a service holding a
	 * matching list has its object adopted here, and a non-matching list is left playing
	 * untouched. Pending autoplay is then consumed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the running service through serviceReference, so later calls
			// reach the service object directly instead of going through intents.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A paused service means the time text should blink, but only when the paused list is
			// the one shown here.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
			{
				startBlinking();
			}
			if (currentPlaylist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.playIndex = 0;
					audioService.setAutoplay(false);
				}
				else
				{
					// Adopting the service's object makes both sides and the adapter share one
					// playlist, so index or mode changes made by either side are seen by the
					// other.
					if (currentPlaylist.matches(audioPlaylist))
					{
						currentPlaylist = audioPlaylist;
						audioService.playIndex = 0;
						audioService.setAutoplay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				// Pending autoplay is consumed here when the service connects after the playlist
				// was bound; bindPlaylistToList consumes it when the order is reversed.
				// autoPlayTrack wins over autoPlay.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay)
				{
					playTrack(0);
					autoPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for the cache service. On connect the service is switched to the shared
	 * cache file, this screen's own cache file is merged in, and a cache sync pass starts; on
	 * disconnect the cache API reference is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// switch the service over to the shared cache file
			AudioCacheService cacheService = audioCacheService;
			if ("audio_cache.dat".length() > 0)
			{
				if (cacheService.cache != null)
				{
					if (!"audio_cache.dat".equals(cacheService.currentFileName))
					{
						// The second argument to setCurrentFile differs by path: true only when the
						// service had no file name yet, false when switching from a named file or
						// when no cache object exists.
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
						{
							cacheService.setCurrentFile("audio_cache.dat", true);
						}
						else
						{
							cacheService.saveCache(cacheService.currentFileName);
							AudioCacheService.registerCache(cacheService.currentFileName, null);
							cacheService.setCurrentFile("audio_cache.dat", false);
						}
					}
				}
				else
				{
					cacheService.setCurrentFile("audio_cache.dat", false);
				}
			}
			// merge this activity's own cache file into the shared one
			// The per-activity cache file is merged into the shared one and then deleted by the
			// loader; the check skips this once the file is gone or is already the open cache, so
			// the merge runs at most once per file.
			if ("Audio530571_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio530571_cache.dat")
				&& !"Audio530571_cache.dat".equals(cacheService.currentFileName))
			{
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", "Audio530571_cache.dat");
				intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
			// Cache entries may not match the files on storage or the live playback state, so a
			// sync pass runs on every connect.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
	 * holds the list shown here, so playback started from another screen never moves this seek bar
	 * or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
					intent.getIntExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for an unknown state name and
					// NullPointerException when the extra is absent, so senders must always
					// include a valid state.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state)
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getTitle());
							}
							setPlayingState(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// seekBar is cleared in onStop, so it is looked up again before being
						// reset to 0.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							setPlayingState(false);
							stopBlinking();
							// After a stop the title is blanked unless it already shows the
							// no-track text, which is left in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							updateNowPlayingUi();
							setPlayingState(true);
							stopBlinking();
							break;
						case Paused:
							setPlayingState(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Rows show per-track play state, so every state change redraws the whole
					// list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position uses the same units as getDuration, which
						// updateNowPlayingUi sets as the seek bar maximum, so it can go straight
						// into setProgress.
						int seekPosition = intent.getIntExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text means nothing is loaded and shows the no-track label; a
					// non-empty text arriving while stopped is blanked instead, mirroring the
					// Stopped case above.
					String title = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
					setTrackTitle(title);
				}
				else if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for cache status change, download, delete and load broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The rows show each track's download state, so the list is redrawn on every change of
			// the cache; a cache loaded from disk is first checked against the files on storage.
			if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED".equals(intent.getAction()) && cacheBound)
			{
				startCacheSync();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reports the outcome of SetRingtoneService as a toast. The type extra defaults to ringtone
	 * and is named through getTypeName, which throws for any value other than the three
	 * RingtoneManager types.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			int type = intent.getIntExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				showToast(getString(R.string.ringtone_set, getTypeName(type)));
			}
			else if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action))
			{
				showToast(getString(R.string.unable_to_set_tone, getTypeName(type)));
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. A loaded or expanded playlist replaces
	 * currentPlaylist while keeping the current shuffle and repeat modes, is handed to the service
	 * and bound to the list; NOT_LOADED falls back to expanding from resources; an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// autoplay ends true when the service has no playlist or holds one matching the
				// old currentPlaylist, and false when there is no service or it holds another
				// list. It is computed before currentPlaylist is replaced, so the comparison is
				// against the old list.
				boolean autoplay = true;
				if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(currentPlaylist) == false))
				{
					autoplay = false;
				}
				// Modes are read before the swap because getShuffleMode and getRepeatMode can fall
				// back to currentPlaylist, and the new list's own modes must not win over the
				// user's.
				RepeatMode oldRepeat = getRepeatMode();
				ShuffleMode oldShuffle = getShuffleMode();
				Playlist newPlaylist = Audio530571_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = oldRepeat;
					currentPlaylist.shuffleMode = oldShuffle;
					syncServicePlaylist(currentPlaylist);
					bindPlaylistToList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the loaded path saves here; the expansion request already asked the
					// manager to save after expanding.
					savePlaylistFile();
					if (autoplay)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playIndex = 0;
					}
					updateNowPlayingUi();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so expandPlaylist asks the manager to build the list
				// from the resource arrays and starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoplay = true;
				if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(currentPlaylist) == false))
				{
					autoplay = false;
				}
				RepeatMode oldRepeat = getRepeatMode();
				ShuffleMode oldShuffle = getShuffleMode();
				Playlist newPlaylist = Audio530571_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = oldRepeat;
					currentPlaylist.shuffleMode = oldShuffle;
					syncServicePlaylist(currentPlaylist);
					bindPlaylistToList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (autoplay)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playIndex = 0;
					}
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			}
			else if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException when the status string names no
					// PlaylistStatus constant.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new list nothing happens; when the service has no playlist yet,
		// the new list is handed over as is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.refresh();
				Playlist current = currentPlaylist;
				// same stays true when currentPlaylist is the service's own object or equals it
				// field by field; only when they differ is the service's current track searched
				// for in the new list.
				boolean same = true;
				if (current != audioPlaylist)
				{
					if (current != null)
					{
						if (!ObjectUtils.equal(audioPlaylist.name, current.name) ||
							!ObjectUtils.equal(audioPlaylist.id, current.id) ||
							!ObjectUtils.equal(audioPlaylist.sourceUri, current.sourceUri) ||
							!ObjectUtils.equal(audioPlaylist.audioFolder, current.audioFolder) ||
							!ObjectUtils.equal(audioPlaylist.shuffleMode, current.shuffleMode) ||
							!ObjectUtils.equal(audioPlaylist.expansionState, current.expansionState) ||
							!ObjectUtils.equal(audioPlaylist.repeatMode, current.repeatMode) ||
							!ObjectUtils.equal(audioPlaylist.startIndex, current.startIndex) ||
							!ObjectUtils.equal(audioPlaylist.items, current.items) ||
							!ObjectUtils.equal(audioPlaylist.shuffledItems, current.shuffledItems))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}
				if (!same)
				{
					// A service list that denotes another playlist is left alone, and the new list
					// is not handed over at all.
					if (!audioPlaylist.matches(newPlaylist))
					{
						return;
					}
					// The track to keep is the service's current track. First its index in the
					// service list is reused if that slot still holds the same track, otherwise an
					// equals() search runs over the new list, then a case-insensitive URL search.
					// Example: service plays url "B.MP3", new list urls ["a.mp3", "b.mp3"], equals
					// fails, so index becomes 1.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.isSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null)
						{
							if (newPlaylist.items != null)
							{
								for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
								{
									if (item.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if (index == -1)
							{
								String currentUrl = item.url;
								if (newPlaylist.items != null && currentUrl != null)
								{
									for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
									{
										if (currentUrl.equalsIgnoreCase(newPlaylist.items.get(i).url))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so the state saved later with
				// the list stays in step with real playback.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playIndex = 0;
		}
	}

	/**
	 * Starts a new cache sync pass in place of one that may still be running.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads this activity's fields from its background thread through this reference.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reconciles the cache entry of every track in currentPlaylist with files on storage and with
	 * live playback, returning true when anything changed so the list is redrawn. Each loop checks
	 * isCancelled, so a replaced or stopped task ends early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio530571 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean result = false; // true if some info was updated
			if (activity.currentPlaylist != null && activity.audioCacheService != null)
			{
				// Storage mounted read-only still counts, because the checks below only need to
				// see whether files exist.
				boolean externalStorageAvailable = false;
				String externalStorageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
				{
					externalStorageAvailable = true;
				}
				// Queued downloads are started only when this is true.
				boolean wifi = ConnectivityChecker.isAvailable();
				if (activity.audioService != null)
				{
					// Without a matching playlist serviceItem is AudioItem.empty(); because
					// matchedItem is acted on only together with matchedPlaylist, no row is then
					// marked as playing.
					boolean matchedPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					AudioItem serviceItem = (matchedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.url;
							boolean matchedItem = false;
							if (serviceItem != null && item.url != null && serviceItem.url != null)
							{
								// URLs are normalized and compared ignoring case, so two spellings
								// of the same address still count as the current track.
								matchedItem = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(serviceItem.url));
							}
							if (activity.audioCacheService.hasItem(itemUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								// A flagged entry is unflagged once its file is gone or storage is
								// unavailable. A DOWNLOADED entry becomes flagged if its file
								// exists and is reset to NONE otherwise; either way the pass
								// reports a change.
								if (cacheItem.flagged)
								{
									boolean flagged = externalStorageAvailable && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (!flagged)
									{
										activity.audioCacheService.setItemFlag(itemUrl, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheStatus.DOWNLOADED)
								{
									boolean flagged = externalStorageAvailable && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (flagged)
									{
										activity.audioCacheService.setItemFlag(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUrl, CacheStatus.NONE);
									}
									result = true;
								}
								CacheStatus status = cacheItem.status;
								// A QUEUED entry is handed to the download queue unless the track
								// cannot be downloaded or is live. A PLAYING or STREAMING entry
								// that is not the service's current track of this list is set to
								// STOPPED.
								if (wifi && status == CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.streamInfo.isLive())
									{
										activity.audioCacheService.queueDownload(item.url);
									}
								}
								else if (status == CacheStatus.PLAYING ||
										 status == CacheStatus.STREAMING)
								{
									if (!matchedPlaylist || !matchedItem)
									{
										activity.audioCacheService.setItemStatus(itemUrl, CacheStatus.STOPPED);
										result = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state, even when it has no cache entry yet; any
							// other state leaves its entry unchanged.
							if (matchedPlaylist && matchedItem)
							{
								boolean updateItemStatus = true;
								CacheStatus status = CacheStatus.NONE;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										status = CacheStatus.STREAMING;
									}
									else
									{
										status = CacheStatus.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									status = CacheStatus.PAUSED;
								}
								else
								{
									updateItemStatus = false;
								}
								if (updateItemStatus)
								{
									activity.audioCacheService.setItemStatus(itemUrl, status);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the file checks run; download queueing
					// and play states wait for a later pass.
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.url;
							if (activity.audioCacheService.hasItem(itemUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.flagged)
								{
									boolean flagged = externalStorageAvailable && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (!flagged)
									{
										activity.audioCacheService.setItemFlag(itemUrl, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheStatus.DOWNLOADED)
								{
									boolean flagged = externalStorageAvailable && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (flagged)
									{
										activity.audioCacheService.setItemFlag(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUrl, CacheStatus.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled task never touches the list, so a superseded pass cannot redraw after
			// its replacement has started.
			if (!isCancelled())
			{
				if (result && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * The same array onCreate searches to find activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Cancelling the progress dialog (id 3) cancels the running metadata task and clears the
	 * pending item. removeDialog drops the managed dialog, so the next showDialog(3) creates it
	 * afresh.
	 */
	class MetadataDialogOnCancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			if (metadataTask != null)
			{
				metadataTask.cancel(true);
				metadataTask = null;
				gettingTrackInfoItem = null;
				removeDialog(3);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio530571_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three tone types.
	 */
	private String getTypeName(int type)
	{
		String result = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return result;
	}

	/**
	 * statusText is updated even when the view is missing; other code compares it with the
	 * no-track string to decide whether to blank or replace the title. The view is looked up again
	 * after onStop or playTrack cleared the cached field.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Installs an empty expander with the current modes as the manager's current playlist, then
	 * asks the manager to build tracks from the four parallel resource arrays and to save the
	 * result to the playlist file. The id matches the one built in onCreate, so both lists carry
	 * the same identity.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio530571_PlaylistManager.class);
		PlaylistExpander pe = new PlaylistExpander(this);
		pe.id = "Audio530571/" + "playlist_" + String.valueOf(0);
		pe.expansionMode = ExpansionMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.owner = getClass().getName();
		Audio530571_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530571_track_files);
		intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530571_track_titles);
		intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530571_track_descriptions);
		intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530571_track_types);
		intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio530571_playlist.json");
		intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner now or defers it until the menu exists; the PLAYLIST_EXPANDED
		// and ERROR_EXPANDING broadcasts stop it.
		startRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Moves currentPlaylist to index, then, only if the adapter has an item there and the service
	 * is known, hands the list to the service and starts a play intent carrying the index. When
	 * the service is not bound yet, the same intent is used to bind, and onServiceConnected then
	 * refreshes the controls.
	 */
	private void playTrack(int index)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItemAt(index);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.playIndex = 0;
			audioService.setAutoplay(false);
			Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * True when the service holds a list matching currentPlaylist, whether or not it is actually
	 * playing; most UI updates depend on this.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && currentPlaylist != null &&
				currentPlaylist.matches(audioService.getPlaylist()));
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service when it holds this
	 * list; otherwise resets everything to the no-track state. The seek bar maximum is the
	 * duration, and positions from the service use the same units.
	 */
	private void updateNowPlayingUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean update = true;
			if (audioService == null)
			{
				update = false;
			}
			if (!isCurrentPlaylistPlaying())
			{
				update = false;
			}
			if (update)
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the label only when no label is set or it still
					// says no track, so an error or status text already shown stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}
					int at = audioService.getPosition();
					if (at != -1)
					{
						seekBar.setProgress(at);
						setCurrentTime(TimeFormatter.format(at));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// progressUpdater reposts itself every second while playing; this post
						// starts the chain.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call. Only user drags seek, and only when
				// this list is the one the service holds; the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});
				setPlayingState(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingState(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Attaches the current playlist to the list view, creating the adapter on first use, checks
	 * its cache entries, then restores the scroll position and handles pending autoplay.
	 */
	private void bindPlaylistToList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}
		startCacheSync();
		restoreListPosition();
		// Autoplay fires only when the service reports isActive(), or is paused on a list other
		// than this one. autoPlayTrack is cleared even when nothing played, and autoPlay is
		// cleared whenever both the list and the service exist.
		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matchedPlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && matchedPlaylist == false))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlay)
			{
				boolean matchedPlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && matchedPlaylist == false))
				{
					playTrack(0);
				}
			}
			autoPlay = false;
		}
	}

	/**
	 * Scrolls to the first fully visible row that saveListPosition stored in this activity's
	 * preferences; 0 when nothing was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no fully visible row) turned into 0, together
	 * with the playlist's playback state and current index. Nothing is written without a layout
	 * manager; commit writes synchronously.
	 */
	private void saveListPosition()
	{
		int firstVisible = 0;
		if (layoutManager != null)
		{
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (currentPlaylist != null)
					{
						// name() needs a non-null playbackState on the playlist.
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself travels through
	 * setCurrentPlaylist, which is set before the service is started.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.action.SAVE", null, this, Audio530571_PlaylistManager.class);
		intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio530571_playlist.json");
		Audio530571_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and every
	 * item id carries the track position, which onContextItemSelected decodes. Invalid positions
	 * produce no menu items.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null)
			{
				String headerTitle = item.title;
				menu.setHeaderTitle(headerTitle);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone choice is hidden on devices without a phone radio.
			if (showRingtoneOption && canSetRingtone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * False only when TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as able
	 * to set a ringtone.
	 */
	private boolean canSetRingtone()
	{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}

	private static boolean hasExternalStorage()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The running flag keeps a second call from posting another chain of ticks.
	 */
	private void startBlinking()
	{
		if (textBlinker != null)
		{
			TextBlinker blinker = textBlinker;
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * The item id is the track position and the group id the action. Groups not listed here go to
	 * the base class; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != ListView.INVALID_POSITION)
		{
			int groupId = item.getGroupId();
			boolean trackEvent = false;
			switch (groupId)
			{
				case 6:
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null)
						{
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Setting a tone needs the write-settings grant first. requestWriteSettings
				// resumes through onActivityResult, which then calls setToneWithPermission for the
				// storage permission.
				case 1:
					if (showRingtoneOption)
					{
						if (canWriteSettings())
						{
							setToneWithPermission(1, position);
						}
						else
						{
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					if (showNotificationOption)
					{
						if (canWriteSettings())
						{
							setToneWithPermission(2, position);
						}
						else
						{
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					if (showAlarmOption)
					{
						if (canWriteSettings())
						{
							setToneWithPermission(3, position);
						}
						else
						{
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4:
				{
					if (showShareOption)
					{
						Intent i = null;
						if (currentPlaylist != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null)
							{
								String listening = getListeningText(audioItem);
								if (listening.length() == 0)
								{
									listening = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, listening);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null)
						{
							startActivity(i);
						}
					}
					break;
				}
				case 11:
				{
					// download the track and play it once the download completes
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodeGenerator, one for the play intent and one for the
							// playlist load it carries.
							int requestCode = RequestCodeGenerator.next();
							Playlist playlist = currentPlaylist;
							String title = audioItem.title;
							Intent intent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
							intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio530571_PlaylistManager.getPreferencesName());
							if (title != null && !title.isEmpty())
							{
								intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);
							}
							Intent loadIntent = Audio530571_PlaylistManager.createLoadIntent(this, "Audio530571_playlist.json");
							intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(
								this,
								requestCode,
								intent,
								0);
							if (autoplayIntent != null)
							{
								// Uses the bound cache service directly when available, otherwise
								// starts it with a DOWNLOAD intent carrying the same autoplay
								// PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.url, false, true, autoplayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								trackEvent = true;
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Queues a download without playing it; live streams and tracks that cannot be
				// downloaded are skipped.
				case 12:
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive())
						{
							if (audioCacheService == null)
							{
								Intent downloadIntent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
								startService(downloadIntent);
								trackEvent = true;
							}
							else
							{
								audioCacheService.queueDownload(audioItem.url);
							}
						}
					}
					break;
				case 13:
					// cancel a queued or running download
					if (currentPlaylist != null && audioCacheService != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null)
						{
							AudioCacheService cacheService = audioCacheService;
							String url = audioItem.url;
							if (cacheService.cache != null && url != null && url.length() > 0)
							{
								CacheStatus status = cacheService.cache.getStatus(url);
								// Only queued or running downloads are cancelled; the request also
								// carries a timestamp and the current cache file name.
								if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
								{
									Intent cancelIntent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
									cancelIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				// Both groups play the chosen track exactly as a row tap does.
				case 14:
				case 15:
					playTrack(position);
					trackEvent = true;
					break;
				// Pause and stop apply only when the service holds this list and the position is
				// playable. The position itself is not sent; the service acts on its own current
				// track.
				case 16:
					if (audioService != null && currentPlaylist != null &&
						currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isPlayableAt(position))
					{
						audioService.playIndex = 0;
						audioService.setAutoplay(false);
						Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						trackEvent = true;
					}
					break;
				case 17:
					if (audioService != null && currentPlaylist != null &&
						currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isPlayableAt(position))
					{
						audioService.playIndex = 0;
						audioService.setAutoplay(false);
						Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						trackEvent = true;
					}
					break;
				// Seeks the playing track to 0 when it belongs to this list, resets the chosen
				// track's cached size to 0 when the cache service is bound, and then redraws the
				// list.
				case 18:
				{
					if (audioService != null && currentPlaylist != null)
					{
						boolean requestUpdate = false;
						if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isPlayableAt(position))
						{
							audioService.playIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(currentPlaylist.getItemUrl(position), 0);
							}
							requestUpdate = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemSize(currentPlaylist.getItemUrl(position), 0);
							requestUpdate = true;
						}
						if (requestUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the track's cached file, through the bound service when available or a
				// DELETE intent otherwise.
				case 19:
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService == null)
							{
								Intent deleteIntent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
								trackEvent = true;
							}
							else
							{
								audioCacheService.deleteCachedFile(audioItem.url);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			if (trackEvent)
			{
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return, an expanded list is expanded again and a saved one is reloaded if older than
		// a day.
		if (playlistIsExpandable)
		{
			AdHelper.onResume();
			// readStatus returns the manager's last recorded status; statuses other than EXPANDED
			// and SAVED trigger nothing.
			PlaylistStatus status = Audio530571_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * When the refresh item exists its action view is expanded now. Otherwise
	 * startProgressWhenReady records the request and onCreateOptionsMenu replays it once
	 * refreshItem is found.
	 */
	private void startRefreshAnimation()
	{
		boolean animate = true;
		if (refreshItem != null)
		{
			animate = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = animate;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sets up the controls and list, restores dialog and title state, then gets a playlist in one
	 * of three ways: asks the manager to load a saved file, builds one directly from resources,
	 * or, when the manager is already busy, waits for its broadcast. Binding and receivers follow
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio530571_activity_title);
		// The stub is replaced by the music_controls layout so the button lookups below can find
		// play, pause and the rest.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
		   stub.setLayoutResource(R.layout.music_controls);
		   stub.setInflatedId(View.NO_ID);
		   View inflated = stub.inflate();
		   if (inflated == null)
		   {
			   stub.setVisibility(View.GONE);
		   }
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		// Compares the full class name with the package name plus each array entry; index stays -1
		// when no entry matches.
		if (activityIndex == -1)
		{
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String activityName = getClass().getName();
			String activityNamePrefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0, n = activityClasses.length; i < n; i++)
			{
				if (activityName.equals(activityNamePrefix + activityClasses[i]))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}
		boolean showingInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay happens only on a fresh launch: not after recreation, and not when opened with
		// the fromNotification extra.
		autoPlay = (savedInstanceState == null && !fromNotification);
		// A load or expansion already in progress will report by broadcast, so no new request is
		// made here.
		if (!Audio530571_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.hasSaved(this);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// A restored track info dialog requests age 0; every other launch allows a day.
				schedulePlaylistLoad(
					(showingTrackInfo || showingInfo ? 0 : DateUtils.DAY_IN_MILLIS));
			}
			else
			{
				// Without a saved file the list is built synchronously from the four resource
				// arrays, where entry i of each array describes track i.
				PlaylistExpander pe = new PlaylistExpander(this);
				pe.id = "Audio530571/" + "playlist_" + String.valueOf(0);
				pe.state = ExpandState.RESOURCES;
				Resources res = getResources();
				pe.setTracks(
					res.getStringArray(R.array.Audio530571_track_files),
					res.getStringArray(R.array.Audio530571_track_titles),
					res.getStringArray(R.array.Audio530571_track_descriptions),
					res.getStringArray(R.array.Audio530571_track_types));
				pe.expansionMode = ExpansionMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.owner = getClass().getName();
				currentPlaylist = pe.build();
				bindPlaylistToList();
			}
		}
		else
		{
			// After recreation the restored flags are kept; only a fresh start checks for a saved
			// file.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.hasSaved(this);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio530571_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and this list is the one the service
	 * holds; every other case shows play. Example: passing true while another screen's list plays
	 * still shows play.
	 */
	private void setPlayingState(boolean isPlaying)
	{
		boolean update = true;
		if (!isPlaying || !isCurrentPlaylistPlaying())
		{
			update = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (update)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (update)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while metadata loads; dialog 2 is the track
	 * info view. Both are filled in onPrepareDialog, and other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new MetadataDialogOnCancelListener());
				break;
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// fields and its scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing by OK or by cancel clears showingTrackInfo, so the dialog is
							// not restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		boolean handled = false;
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshItem is captured only when the refresh action is needed, and a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, handled);
	}

	/**
	 * Checks the submenu items for the current modes: any shuffle mode other than SEQUENTIAL shows
	 * as on, and repeat defaults to off when neither single nor all applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				item = sub.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = sub.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A white background leaves the controls' background untouched; the text and icon colors still
	 * follow titleTextColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int titleTextColor)
	{
		if (background != Color.WHITE)
		{
			toolbarColor = background;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	/**
	 * Play, pause, previous, next, title and times use activeColor; the shuffle and repeat
	 * indicators start with inactiveColor, and the icon update methods switch them to activeColor
	 * when a mode is on. When the theme cannot be resolved, the current colors stay.
	 */
	private void applyThemeColors(int themeTextColor)
	{
		if (themeTextColor == -1)
		{
			int resolvedId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (resolvedId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeData(this, resolvedId));
			}
		}
		else
		{
			activeColor = themeTextColor;
		}
		inactiveColor = activeColor;
		int resolvedId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (resolvedId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeData(this, resolvedId), activeColor);
		}
		ImageView ic = (ImageView)findViewById(R.id.play);
		if (ic != null)
		{
			ic.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ic = (ImageView)findViewById(R.id.pause);
		if (ic != null)
		{
			ic.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		ic = (ImageView)findViewById(R.id.prev);
		if (ic != null)
		{
			ic.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ic = (ImageView)findViewById(R.id.next);
		if (ic != null)
		{
			ic.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ic = (ImageView)findViewById(R.id.indicator_shuffle);
		if (ic != null)
		{
			ic.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ic = (ImageView)findViewById(R.id.indicator_repeat);
		if (ic != null)
		{
			ic.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Records the pending tone and position, then sets the tone at once when storage write
	 * permission is held, or requests it, first explaining in a dialog when the platform says a
	 * rationale is due. The tone type is the request code, so onRequestPermissionsResult can tell
	 * the types apart.
	 */
	private void setToneWithPermission(int toneType, int selectedPosition)
	{
		pendingRequestCode = toneType;
		pendingPosition = selectedPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// OK requests the permission with the pending tone type as request code; Cancel or
			// dismissal clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio530571.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, toneType);
			}
		}
		else
		{
			switch (toneType)
			{
				case 1:
					setRingtone(selectedPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(selectedPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Pending values are cleared only after a direct set; on the request path
			// onRequestPermissionsResult still needs them.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, told apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 are the tone types; an empty grant array, as when the request is
	 * interrupted, counts as refused. Pending values are cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks before opening the system write-settings screen; the pending tone survives until
	 * onActivityResult checks the grant.
	 */
	private void requestWriteSettings(int toneType, int selectedPosition)
	{
		pendingRequestCode = toneType;
		pendingPosition = selectedPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the write-settings screen for this package with request code
							// 50, which onActivityResult recognises.
							Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri.parse("package:com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones"));
							startActivityForResult(i, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			});
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so it always counts as granted there.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			writeSettings = Settings.System.canWrite(this);
		}
		else
		{
			writeSettings = true;
		}
		return writeSettings;
	}

	/**
	 * Code 50 returns from the write-settings screen. The result code is ignored and the grant is
	 * checked directly; if granted, the pending tone continues into the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					setToneWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks storage, playlist, index and track before starting SetRingtoneService with the item,
	 * the playlist's audio folder and the tone type; live streams and missing items get a toast
	 * instead. The outcome comes back through SetRingtoneReceiver.
	 */
	private void setRingtone(int selectedPosition, int selectedType)
	{
		if (hasExternalStorage())
		{
			if (currentPlaylist != null)
			{
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(selectedPosition))
				{
					item = currentPlaylist.getItem(selectedPosition);
				}
				if (item != null)
				{
					if (item.streamInfo.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(selectedType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Ringtones are refused when canSetRingtone is false, while notification
						// and alarm tones are still allowed.
						if (!canSetRingtone() && selectedType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
							intent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", selectedType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(selectedType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * For dialog 3 it starts the metadata fetch for gettingTrackInfoItem: a remote task for live
	 * streams, an asset task for cacheable tracks and a stream task otherwise. Every successful
	 * path ends in showTrackInfo, which closes dialog 3 and opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 3:
				final AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					// A live URL equal to lastBadHtml skips the remote fetch and shows empty
					// metadata at once.
					if (item.streamInfo.isLive())
					{
						if (isNewBadHtml(item.url))
						{
							gettingTrackInfoItem = item;
							MetadataAdapter adapter = new MetadataAdapter()
							{
								@Override
								public void onMetadataReady(TrackMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}
							};
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(adapter);
							metadataTask = remoteTask;
							remoteTask.execute(new String[] { item.url });
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = item;
						MetadataAdapter adapter = new MetadataAdapter()
						{
							@Override
							public void onMetadataReady(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						// Tracks reported as cacheable are read from the packaged assets; others
						// are fetched from their URL.
						if (item.isCacheable())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(adapter);
							metadataTask = assetTask;
							try
							{
								String assetPath = item.url;
								String folder = currentPlaylist.audioFolder;
								// The asset path is folder/url when the playlist has a non-empty
								// audio folder. Example: folder "audio" and url "a.mp3" give
								// "audio/a.mp3".
								if (folder != null && "".equals(folder) == false)
								{
									assetPath = folder + "/" + assetPath;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException e)
							{
								// An asset that cannot be opened still leads to the dialog, with
								// empty metadata, posted to the main handler.
								e.printStackTrace();
								metadataTask = null;
								gettingTrackInfoItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask streamTask = new StreamMetadataTask(adapter);
							metadataTask = streamTask;
							streamTask.execute(new String[] { item.url });
						}
					}
				}
				else
				{
					// With no item to fetch, removal of the progress dialog is posted rather than
					// done during its own preparation.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			case 2:
				// Each optional field's heading, divider and text are shown together only when its
				// value is non-empty, and hidden together otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						String titleText = trackInfoTitle;
						if (titleText == null || titleText.length() == 0)
						{
							titleText = getString(R.string.track_has_no_title);
						}
						tv.setText(titleText);
					}
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, restoring the offset
							// saved in onSaveInstanceState.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String url)
	{
		return (url != null && url.equals(lastBadHtml) == false);
	}

	/**
	 * Can be called from a task callback, so all UI work is posted to the main handler. With
	 * metadata, the description is appended to the title after a blank line and the status,
	 * listener and bitrate lines fill the stream section; otherwise only the title and the item's
	 * description are shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		metadataTask = null;
		gettingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String shoutcastInfo = "";
					// Both null and the value returned by empty() mean no metadata, leaving the
					// stream section blank.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String lineSep = System.getProperty("line.separator");
						if (metadata.getDescription().length() > 0)
						{
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getDescription();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						sb.append(Audio530571.this.getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(lineSep);
						sb.append(Audio530571.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.totalListeners)));
						sb.append(lineSep);
						sb.append(Audio530571.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
						sb.append(lineSep);
						sb.append(Audio530571.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
						sb.append(lineSep);
						sb.append(Audio530571.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
						shoutcastInfo = sb.toString();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Asks the shared parent checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is read from the live dialog only
	 * while it shows; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null)
				{
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Shuffle items leave handled false, so the base class also sees them; repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			// Always answers with a toast, whether or not a track is current.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text comes from the service's prepared track, then from the list's current
			// track, then from the activity title when both give nothing.
			case R.id.share:
			{
				String listening = "";
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						listening = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShowUrl())
					{
						if (listening.length() > 0)
						{
							listening += " ";
						}
						listening += currentItem.url;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					listening = getListeningText(currentPlaylist.getCurrentItem());
				}
				if (listening.length() == 0)
				{
					listening = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, listening);
				startActivity(i);
				handled = true;
				break;
			}
			// Saves the scroll position before re-expanding the list from resources.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on pause keeps the scroll position and playback state even if the activity is
		// killed afterwards.
		saveListPosition();
		retainingForConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds both services and registers the four receivers, each guarded so a repeated onStart
	 * doesn't duplicate them; onStop undoes all of it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playIntent = new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.Audio530571.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls now in case the service is already connected; otherwise
		// onServiceConnected does it.
		updateNowPlayingUi();
	}

	/**
	 * Saves a file-backed playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters the receivers and stops the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistIsExpandable)
		{
			if (!Audio530571_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still in flight is unbound as well, since bindService was already called for it.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so later lookups find the current ones.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata fetch before the activity goes away and drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Play hands the list to the service and starts it; pause and stop go straight to the service.
	 * Prev and next go to the service only when it holds this list. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View src)
	{
		if (src != null)
		{
			switch (src.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playIndex = 0;
						Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
						// Play starts from the list's current index, or 0 when there is no list.
						playIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
						playIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// When this list is not the one the service holds, prev and next only move the
					// list's current index and redraw the rows.
					if (isCurrentPlaylistPlaying())
					{
						Intent prevIntent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (currentPlaylist != null)
					{
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isCurrentPlaylistPlaying())
					{
						Intent nextIntent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (currentPlaylist != null)
					{
						currentPlaylist.advance(PlaylistAdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
				{
					ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Example: a repeat mode of OFF becomes ONE_TRACK with the "repeating current
				// song" toast.
				case R.id.indicator_repeat:
				{
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the list and the icon, then saves it as REPEAT_MODE, which
	 * getRepeatMode reads before any other source.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ only
	 * by tint, inactive versus active.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView ic = (ImageView)findViewById(R.id.indicator_repeat);
		if (ic != null)
		{
			int alphaColor;
			switch (repeatMode)
			{
				case OFF:
					ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					alphaColor = inactiveColor;
					break;
				case ONE_TRACK:
					ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					alphaColor = activeColor;
					break;
				case ALL_TRACKS:
					ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ic.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					alphaColor = activeColor;
					break;
				default:
					ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ic.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ic.setColorFilter(alphaColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reshuffles the local list, then gives the service's list the same order when sizes agree or
	 * the service list is empty, so both sides play one order; otherwise the service list shuffles
	 * itself. Example: a local shuffle of 5 and a service list of 5 share the copied order, while
	 * a service list of 4 gets its own.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// reuse the local shuffle order when it fits the service's playlist
				boolean shuffleCopied = false;
				// The service list receives a copy of the order list, so later reshuffles on
				// either side don't change the other.
				if (currentPlaylist != null && currentPlaylist.shuffledItems != null &&
					(audioPlaylist.items == null || audioPlaylist.items.size() == 0 ||
					 currentPlaylist.shuffledItems.size() == audioPlaylist.items.size()))
				{
					audioPlaylist.shuffledItems = new ArrayList<>(currentPlaylist.shuffledItems);
					shuffleCopied = true;
				}
				if (!shuffleCopied)
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL resets to the plain icon with the inactive tint; SHUFFLE keeps the current image
	 * and takes the active tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton ic = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ic != null)
		{
			int alphaColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					alphaColor = inactiveColor;
					break;
				case SHUFFLE:
					alphaColor = activeColor;
					break;
				default:
					ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ic.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ic.setColorFilter(alphaColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The saved preference wins. getSavedShuffleMode returns SEQUENTIAL by default whenever
	 * preferences exist, so the playlist and service fallbacks apply only when preferences are
	 * null.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
			{
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: the saved value, defaulting to OFF, comes first; the playlist
	 * and service are consulted only when preferences are null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
			{
				repeatMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * One named file shared by every instance, so modes persist across screens; the scroll
	 * position lives in getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException when the stored name no longer matches any
	 * ShuffleMode constant.
	 */
	private ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String savedValue = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(savedValue);
		}
		return result;
	}

	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String savedValue = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(savedValue);
		}
		return result;
	}

	/**
	 * Updates the seek bar and time once a second while playing, and stops reposting once playback
	 * stops, the service is gone or onStop has cleared the seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int at = audioService.getPosition();
					if (at != -1)
					{
						seekBar.setProgress(at);
						setCurrentTime(TimeFormatter.format(at));
					}
					else
					{
						seekBar.setProgress(at);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Forces the time text visible so a stop in mid-blink doesn't leave it hidden; nothing happens
	 * before the time view has been looked up.
	 */
	private void stopBlinking()
	{
		if (textBlinker != null)
		{
			if (currentTimeView != null)
			{
				textBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
}
