package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.R;

/**
 * Binding of the dashboard item layout R.layout.item, written by hand as there is no data-binding
 * compiler in this build: it holds the item's views and has no variables.
 */
public class ItemBinding extends ViewDataBinding
{
    public final CardView cardView;
    public final ImageView imageView;
    public final TextView title;

    private ItemBinding(View root) {
        // No binding component and no observed fields are passed.
        super(null, root, 0);
        cardView = (CardView) root.findViewById(R.id.card_view);
        imageView = (ImageView) root.findViewById(R.id.image_view);
        title = (TextView) root.findViewById(R.id.title);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // The inflated layout is added to root only when attachToRoot is true.
        return new ItemBinding(inflater.inflate(R.layout.item, root, attachToRoot));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no variables or observed fields, each of these overrides does nothing.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
} // class ItemBinding
