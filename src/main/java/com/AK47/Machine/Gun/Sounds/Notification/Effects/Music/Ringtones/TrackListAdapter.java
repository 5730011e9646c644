/*
 * Binds the current Playlist to RecyclerView rows: a row's status line shows the shared audio
 * cache's download state for a track, or the track's description when there is none, and the
 * current track's row is activated unless playback is Stopped. Taps and long presses go back to
 * the screen through the two listener interfaces with the row's adapter position, and the
 * long-press menu is built from the same playlist and cache state. A null playlist shows an empty
 * list.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlaybackState;
import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheStatus;

/**
 * Rows of the track list: each shows a track's title and its download state or description, and
 * the row of the current track is marked. A tap plays the track; a long press opens its menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null; counts and lookups then treat the list as empty.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Every row is redrawn, since the new list can differ in size and order.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItemAt(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        CacheItem cacheItem = cacheItem(item);
        // Checked in order: a downloaded copy wins over any status, then queued, downloading and
        // failed; 0 means no state, so the description is shown.
        int status = 0;
        if (cacheItem.flagged) {
            status = R.string.track_downloaded;
        } else if (cacheItem.status == CacheStatus.QUEUED) {
            status = R.string.track_queued;
        } else if (cacheItem.status == CacheStatus.DOWNLOADING) {
            status = R.string.track_downloading;
        } else if (cacheItem.status == CacheStatus.ERROR) {
            status = R.string.track_download_failed;
        }
        holder.status.setText(status != 0 ? context.getString(status) : item.description);
        // Only the current index is marked, and not once playback is Stopped; other rows are
        // cleared, which matters as holders are reused.
        holder.itemView.setActivated(position == playlist.getCurrentIndex() && playlist.playbackState != PlaybackState.Stopped);
    }

    /**
     * What the shared audio cache knows of a remote track; a bundled track is never cached.
     */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILE_NAME);
        // Non-downloadable tracks, and every track while no shared cache is registered, get
        // CacheItem.empty() with no lookup.
        return (cache != null && item.isDownloadable() ? cache.getItem(item.url) : CacheItem.empty());
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        /**
         * Besides the screen's own items, offers playback of the track and, for a remote file,
         * its download; the group of each item is the action that onContextItemSelected takes.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen adds its items first, so the track's items follow them.
            menuListener.onCreateTrackContextMenu(menu, position);
            AudioItem item = getItemAt(position);
            // Without a playlist there is no track, so only the screen's items are shown.
            if (item == null) {
                return;
            }
            // Only the current row takes the playlist's state and any other row counts as Stopped,
            // e.g. with row 2 Paused, row 2 offers Resume, Stop and Restart while row 3 offers
            // Play.
            PlaybackState state = (position == playlist.getCurrentIndex() ? playlist.playbackState : PlaybackState.Stopped);
            if (state == PlaybackState.Paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else if (state == PlaybackState.Stopped) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop and Restart appear only for the current track, and only unless it is Stopped.
            if (state != PlaybackState.Stopped) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            // Download entries are offered only for downloadable items whose stream is not live.
            if (item.isDownloadable() && !item.streamInfo.isLive()) {
                CacheItem cacheItem = cacheItem(item);
                // A downloaded copy can be deleted and a pending download cancelled; otherwise
                // both download entries are offered.
                if (cacheItem.flagged) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else if (cacheItem.status == CacheStatus.QUEUED || cacheItem.status == CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    } // class TrackListAdapter.TrackViewHolder
} // class TrackListAdapter
