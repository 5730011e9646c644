package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.databinding.ViewDataBinding;

/**
 * Tells the dashboard adapter how to make and fill its items.
 */
public interface ItemBindingHost
{
    /**
     * The binding class of an item; it has the generated static inflate(LayoutInflater,
     * ViewGroup, boolean).
     */
    Class<? extends ViewDataBinding> getItemBindingClass();

    /**
     * The adapter asks for this on every bind, not once.
     */
    ItemBindingUtils getItemBindingUtils();

    /**
     * One class name per item, relative to the package.
     */
    String[] getClassNamesArray(Context context);
}
