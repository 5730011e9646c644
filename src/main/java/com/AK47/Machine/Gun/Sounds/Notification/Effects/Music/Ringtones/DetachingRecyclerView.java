/*
 * A RecyclerView that detaches its adapter when the view leaves its window. After reattaching, it
 * has no adapter until one is set again.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Swaps out its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, rather than keeping them
        // for the next adapter.
        swapAdapter(null, true);
    }
} // class DetachingRecyclerView
