/*
 * Casts the binding to ItemBinding, sets the title for the position and loads the bundled image
 * centre-cropped. The image height is fixed only after layout, from the view's measured width and
 * the ratio.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.widget.ImageView;

import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.databinding.ItemBinding;
import com.bumptech.glide.Glide;

/**
 * Shows an item's title from R.array.activity_000_titles and loads its image through Glide,
 * sized to the aspect ratio once the item's width is known.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils
{

    public DefaultItemBindingUtils() {
    }

    @Override
    public void bind(ViewDataBinding binding, int position, String imageAspectRatio) {
        ItemBinding item = (ItemBinding) binding;
        Context context = item.getRoot().getContext();
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Positions past the title array show an empty title; with five items and three titles,
        // items 3 and 4 are blank.
        item.title.setText(position < titles.length ? titles[position] : "");
        String[] sides = imageAspectRatio.split(":");
        // Second number over first: "3:1" gives 1 / 3, about 0.333 height per unit of width.
        final float heightPerWidth = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
        final ImageView image = item.imageView;
        // Posted because the width is still zero before layout; once it runs, a 300-pixel-wide
        // image becomes 100 pixels tall at "3:1".
        image.post(new Runnable() {
            @Override
            public void run() {
                image.getLayoutParams().height = Math.round(image.getWidth() * heightPerWidth);
                image.requestLayout();
            }
        });
        Glide.with(context).load(R.drawable.dashboard_item_image).centerCrop().into(image);
    }
} // class DefaultItemBindingUtils
