/*
 * A Glide module that asks Glide to decode images in ARGB_8888 rather than its default format, and
 * registers no extra components.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration
	implements GlideModule
{

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

    /**
     * Left empty, so Glide keeps its standard loaders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }

} // public class GlideConfiguration implements GlideModule
