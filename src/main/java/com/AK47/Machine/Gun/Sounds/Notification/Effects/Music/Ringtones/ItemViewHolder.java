package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A dashboard item and its binding; a tap goes to the listener.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder
{
    final ViewDataBinding binding;

    ItemViewHolder(ViewDataBinding binding, final OnItemClickListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        // The listener gets the holder rather than a position captured at bind time, so it can
        // read where the item is when it is tapped.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, ItemViewHolder.this);
            }
        });
    }
} // class ItemViewHolder
