/*
 * A dashboard screen that shows a grid of items and opens the activity whose class name matches
 * the tapped item. It does this by overriding configuration hooks of DashboardActivity: layout
 * spans, decoration, ads, toolbar and analytics values. Item positions map by index into the
 * string array resource activity_000_classes. That same array is also returned as the parent class
 * names. A click arrives through the ItemViewHolder overload, which forwards to the position-based
 * onItemClick. That method resolves the class name, hands it to ActivityNavigator and resets the
 * shared NavigationState.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000
	extends DashboardActivity
	implements ItemBindingHost, OnItemClickListener
{
    /**
     * Constant true, so isRootDashboard always reports this screen as the root, and
     * isParentReachable always yields false.
     */
    private static final boolean rootDashboard = true;


	/**
	 * Static, so a single DefaultItemBindingUtils is shared by every instance of this activity
	 * once getItemBindingUtils first creates it.
	 */
	private static DefaultItemBindingUtils itemBindingUtils = null;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private boolean animateEnter = true;
	private boolean animateExit = true;
	
	
    public Dashboard_000()
	{
		super();
	}

	
    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an existing instance of this dashboard in the
     * task and finish the activities above it, instead of stacking a second copy.
     */
    public static Intent createIntent(Context context)
    {
        Intent intent = new Intent(context, Dashboard_000.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    	
    
	private void unbindDrawables(View view) {
        if (view!=null) {
            if(view.getBackground()!=null) {
                view.getBackground().setCallback(null);
            }
            if(view instanceof ViewGroup) {            	
            	ViewGroup vg = (ViewGroup)view;
            	for(int i = 0; i < vg.getChildCount(); i++) {
            		unbindDrawables(vg.getChildAt(i));
            	}
	            vg.removeAllViews();            	
            }
        }
	}
	

	@Override
	protected DashboardAdapter createAdapter()
	{
		// The activity fills both of the first two arguments itself, since it implements
		// ItemBindingHost and OnItemClickListener; the "3:1" string is passed through unchanged.
		return new DashboardAdapter(this, this, "3:1");
	}
	

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Dashboard_000_activity_title);
	}	


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}
	

	@Override
	protected int getBackgroundImageDrawableId() {
		// No drawable id is needed, because getBackgroundImageEnabled returns false.
		return 0;
	} // Dashboard_000.getBackgroundImageDrawableId

	
	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	} // Dashboard_000.getBackgroundImageEnabled

	
	public ItemBinding getBinding(ViewDataBinding viewDataBinding)
	{
		// A plain cast, so a binding of any other generated type throws ClassCastException here.
		return (ItemBinding)viewDataBinding;
	} // Dashboard_000.getBinding()
	
	
	@Override
	public String[] getClassNamesArray(Context context) {
		// Reads the same class array that onItemClick indexes by position, but through the
		// supplied context's resources rather than the activity's own.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	} // Dashboard_000.getClassNamesArray()

	
	@Override
	protected float getDecorationSize() {
		return 4.0f;
	}

	
	@Override
	protected int getDecorationType() {
		return 1;
	} // Dashboard_000.getDecorationType()

	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	} // Dashboard_000.getHandleCustomWindowColor()

	
	@Override
	public Class<ItemBinding> getItemBindingClass() {
		return ItemBinding.class;
	} // Dashboard_000.getItemBindingClass()
	
	
	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Lazy creation with no locking; later calls from any instance return the same static
		// object.
		if (itemBindingUtils == null) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}
		return itemBindingUtils;
	} // Dashboard_000.getItemBindingUtils()
	

	/**
	 * Portrait allows at most 4 spans and landscape 5, with a minimum of 4 spans of at least 180
	 * each; the related getters below supply the rest of this configuration.
	 */
	@Override
	protected int getLayoutColumns() {
		return 4;
	} // Dashboard_000.getLayoutColumns()

	
	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	} // Dashboard_000.getLayoutMatchNaturalSpanSize()

	
	@Override
	protected float getLayoutMaxSpanSize() {
		return 0f;
	} // Dashboard_000.getLayoutMaxSpanSize()

	
	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	} // Dashboard_000.getLayoutMaxSpansLandscape()

	
	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	} // Dashboard_000.getLayoutMaxSpansPortrait()

	
	@Override
	protected float getLayoutMinSpanSize() {
		return 180f;
	} // Dashboard_000.getLayoutMinSpanSize()

	
	@Override
	protected int getLayoutMinSpans() {
		return 4;
	} // Dashboard_000.getLayoutMinSpans()

	
	@Override
	protected int getLayoutStyle() {
		return 0;
	} // Dashboard_000.getLayoutStyle()

	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent list is the very array this dashboard opens from, so children and parents
		// share one source.
		return getResources().getStringArray(R.array.activity_000_classes);
	} // Dashboard_000.getParentClassNamesArray()
		
	
	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}
	
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	} // Dashboard_000.isDetailActivity()

	
	@Override
	protected boolean isHiddenActivity() {
		return false;
	} // Dashboard_000.isHiddenActivity()

	
	@Override
	protected boolean isParentReachable()
	{
		// isRootDashboard is always true here, so the && short-circuits and parentChecker is never
		// called from this method.
		return !isRootDashboard() && parentChecker.isReachable(this, "material");
	}
	
	
	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	} // Dashboard_000.isRootDashboard()

	
	@Override
	protected boolean isShareActionEnabled() {
		return true;
	} // Dashboard_000.isShareActionEnabled
	
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	} // Dashboard_000.isToolbarEnabled()

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Uses the same string resource that getActivityTitleForAnalytics reports.
		setToolbarTitle(R.string.Dashboard_000_activity_title);			
	} // Dashboard_000.onCreate()	
	
	
	public void onItemClick(View view, int adapterPosition, long positionId, ViewDataBinding viewDataBinding)
	{
		getResources().getStringArray(R.array.activity_000_titles);
		final String[] itemClasses = getResources().getStringArray(R.array.activity_000_classes);

		// Positions past the array are ignored. For example, with 3 class names a click at
		// position 3 opens nothing and leaves NavigationState untouched.
		if (adapterPosition < itemClasses.length)
		{
			String className = itemClasses[adapterPosition];
			String targetClass;
			if (transitionsEnabled) {
				// The app bar layout of the target activity decides which shared element the item image maps to
				int appBarLayout = ThemeUtils.getResourceIdFromAttribute(ThemeUtils.getThemeForActivity(this, className), R.attr.app_bar_layout);
				boolean noImageAppBar;
				// Only the two no-image app bar layouts set noImageAppBar; every other layout id
				// falls to the default branch.
				switch (appBarLayout) {
					case R.layout.collapsing_app_bar_no_image:
					case R.layout.standard_app_bar_no_image:
						noImageAppBar = true;
						break;
					default:
						noImageAppBar = false;
						break;
				}

				final ItemBinding itemBinding = (ItemBinding)viewDataBinding;
				CardView cardView = itemBinding.cardView;
				if (cardView != null) {
					// Appending positionId keeps the names unique per item; an item id of 7 gives
					// "item_root_7" here and "item_image_7" below.
					ViewCompat.setTransitionName(cardView, "item_root_" + positionId);
				}
				ImageView imageView = itemBinding.imageView;
				if (imageView != null) {
					ViewCompat.setTransitionName(imageView, "item_image_" + positionId);
				}
				View statusBar = findViewById(android.R.id.statusBarBackground);
				View navigationBar = findViewById(android.R.id.navigationBarBackground);
				List<Pair<View, String>> sharedElements = new ArrayList<>(8);
				if (imageView != null) {
					// The image is tagged "activity_image" only when it holds a real picture, not
					// a ColorDrawable, and the target app bar has an image; otherwise it is tagged
					// "app_bar_layout".
					sharedElements.add(Pair.create((View) imageView,
							!(imageView.getDrawable() instanceof ColorDrawable) && !noImageAppBar ? "activity_image" : "app_bar_layout"));
				}
				sharedElements.add(Pair.create(statusBar, "android:status:background"));
				sharedElements.add(Pair.create(navigationBar, "android:navigation:background"));
				sharedElements.add(Pair.create((View) toolbar, "toolbar"));
				targetClass = itemClasses[adapterPosition];
				sharedElements.toArray(new Pair[sharedElements.size()]);
			} else {
				// Both branches pick the same entry, so the opened class does not depend on
				// transitionsEnabled.
				targetClass = itemClasses[adapterPosition];
			}

			// NavigationState is reset after every successful lookup: active becomes false and
			// position returns to 0.
			ActivityNavigator.openActivity(this, targetClass);
			NavigationState.active = false;
			NavigationState.position = 0;
		}
	} // Dashboard_000.onItemClick()
	
	
	@Override
	public void onItemClick(View view, ItemViewHolder viewHolder)
	{
		// Adapts the holder to the position-based overload, passing its adapter position, stable
		// item id and binding.
		onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
	} // Dashboard_000.onItemClick()

	
	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	
} // public class Dashboard_000
