package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import com.bumptech.glide.f_2;

public class GlideConfiguration
	implements com.bumptech.glide.d.a_2
{

    @Override
    public final void a(f_2 builder) {
		// Asks Glide to decode bitmaps as ARGB_8888 for full color and alpha at twice the memory
		// of RGB_565.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

} // public class GlideConfiguration implements a_2
