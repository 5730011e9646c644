package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.view.View;

/**
 * Told when a dashboard item is tapped.
 */
public interface OnItemClickListener
{
    /**
     * view is the tapped item's root view, which is the holder's itemView.
     */
    void onItemClick(View view, ItemViewHolder viewHolder);
}
