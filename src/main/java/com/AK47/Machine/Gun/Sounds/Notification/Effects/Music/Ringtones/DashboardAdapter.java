/*
 * Items come from three host calls: attaching to a RecyclerView reads the class-name array, which
 * sets the item count, each view holder is built by reflection on the host's binding class, and
 * binding is handed to the host's binding utils with the fixed aspect ratio. Item ids are plain
 * positions. Taps go from every holder to the one listener given here.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The dashboard's items, one per class name of the host; each is made by the host's binding
 * class and filled by its binding utils.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder>
{
    private final ItemBindingHost host;
    private final OnItemClickListener listener;
    private final String imageAspectRatio;
    /**
     * Empty until the adapter is attached, so the count is zero, not a null failure, before then.
     */
    private String[] classNames = new String[0];

    /**
     * @param imageAspectRatio width to height of the item images, as "3:1"
     */
    public DashboardAdapter(ItemBindingHost host, OnItemClickListener listener, String imageAspectRatio) {
        this.host = host;
        this.listener = listener;
        this.imageAspectRatio = imageAspectRatio;
        // Each id is its position (see getItemId), so ids stay tied to an item only while the
        // class-name array keeps its order.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Read at attach time with the recycler's context; a new array takes effect only on a
        // later attach.
        classNames = host.getClassNamesArray(recyclerView.getContext());
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // The generated inflate is static, so it is invoked on null; attachToParent is false
            // because RecyclerView adds the item view itself.
            ViewDataBinding binding = (ViewDataBinding) host.getItemBindingClass()
                    .getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class)
                    .invoke(null, LayoutInflater.from(parent.getContext()), parent, false);
            return new ItemViewHolder(binding, listener);
        } catch (ReflectiveOperationException e) {
            // A binding class without that inflate method fails here as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        host.getItemBindingUtils().bind(holder.binding, position, imageAspectRatio);
    }
} // class DashboardAdapter
