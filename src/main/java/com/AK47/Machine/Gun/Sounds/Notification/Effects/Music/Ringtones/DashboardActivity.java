package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * A screen of items in a grid, laid out by the layout hooks of its subclass; the items come from
 * the adapter of createAdapter().
 */
public abstract class DashboardActivity extends AndromoActivity
{

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    /**
     * 1 spaces the items by getDecorationSize() dp; any other type adds no spacing.
     */
    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundImageEnabled()) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        if (getDecorationType() == 1) {
            // Converts dp to pixels for this display: at density 2.0, 4 dp gives 8 px. Every side
            // of every item gets this offset, so two neighbouring items end up 2 × space apart.
            final int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDecorationSize(), getResources().getDisplayMetrics());
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        recycler.setAdapter(createAdapter());
    }

    /**
     * As many columns of at least getLayoutMinSpanSize() dp as the screen is wide, kept between
     * getLayoutMinSpans() and the maximum for the orientation; getLayoutColumns() when no minimum
     * size is set.
     */
    private int getSpanCount() {
        Configuration configuration = getResources().getConfiguration();
        int maxSpans = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        // The cast truncates. A 360 dp wide screen with a 120 dp minimum gives 3 spans, while a
        // 350 dp wide screen gives 2.
        int spans = (getLayoutMinSpanSize() > 0 ? (int) (configuration.screenWidthDp / getLayoutMinSpanSize()) : getLayoutColumns());
        // The minimum span count wins over the computed count, and the orientation's maximum wins
        // over both. The result is never below 1, even when the maximum is 0.
        return Math.max(1, Math.min(Math.max(spans, getLayoutMinSpans()), maxSpans));
    }
} // class DashboardActivity
