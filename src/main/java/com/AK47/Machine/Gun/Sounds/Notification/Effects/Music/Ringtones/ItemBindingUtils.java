package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.databinding.ViewDataBinding;

/**
 * Fills a dashboard item's binding with the item's content.
 */
public interface ItemBindingUtils
{
    /**
     * @param imageAspectRatio width to height of the item's image, as "3:1"
     */
    void bind(ViewDataBinding binding, int position, String imageAspectRatio);
}
