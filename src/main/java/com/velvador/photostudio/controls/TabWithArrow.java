/*
 * Gives every tab of a TabLayout a custom view. The tab at position uses the album layout with an
 * arrow icon, and the others use the default layout. The arrow is scaled to 1 while its tab is
 * selected and to 0 otherwise. updateTabViews creates the views and sets the starting arrow scale
 * without animation. onTabSelected then animates the arrow on each selection change.
 */
package com.velvador.photostudio.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class TabWithArrow {
	public final static         String TAG = UtilsCommon.getTag(TabWithArrow.class.getSimpleName());
	public int position = 0;
	public TabLayout tabLayout;
	public ImageView arrowView;
	public int defaultLayoutRes;
	public int albumLayoutRes;
	public Integer textColor;
	
	public Context context;
	public LayoutInflater inflater;
	
	public TabWithArrow(TabLayout tabLayout, int position, @Nullable Integer textColor) {
		this.position = position;
		this.tabLayout = tabLayout;
		defaultLayoutRes = R.layout.photo_chooser_tab_default;
		albumLayoutRes = R.layout.photo_chooser_tab_album;
		this.textColor = textColor;
		context = tabLayout.getContext();
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Safe to call again: only tabs still lacking a custom view are inflated. The album tab also
	 * gets its text color and fitting reapplied, but its arrow is looked up only the first time.
	 */
	public void updateTabViews() {
		if(UtilsCommon.isInvalidContext(context))
			return;
		int tabCount = tabLayout.getTabCount();
		if(tabCount <= 0)
			return;
		TabLayout.Tab tabAt = tabLayout.getTabAt(position);
		if(tabAt != null) {
			View          tabView   = tabAt.getCustomView();
			View          tabLabel;
			TabLayout.Tab updateTab = tabAt;
			boolean       isInit    = tabView == null;
			if(isInit)
				tabView = inflater.inflate(albumLayoutRes, tabLayout, false);
			tabLabel = tabView.findViewById(android.R.id.text1);
			if(textColor != null)
				((TextView)tabLabel).setTextColor( textColor);
			Utils.fitSingleLineText((TextView)tabLabel);
			if(isInit) {
				arrowView = tabView.findViewById(android.R.id.icon1);
				// Tints the arrow with the label's color state list, so it follows the same state
				// colors as the text.
				arrowView.setImageTintList(((TextView)tabLabel).getTextColors());
				updateTab.setCustomView(tabView);
				// Sets the starting scale at once, without animation.
				animateArrow(tabLayout.getSelectedTabPosition() == position, false);
			}
		}
		// The album tab already has a custom view by now, so this loop skips it.
		for(int i = 0; i < tabCount; i++) {
			TabLayout.Tab updateTab = tabLayout.getTabAt(i);
			if(updateTab != null && updateTab.getCustomView() == null) {
				View tabView  = inflater.inflate(defaultLayoutRes, tabLayout, false);
				View tabLabel = tabView.findViewById(android.R.id.text1);
				if(textColor != null)
					((TextView)tabLabel).setTextColor( textColor);
				Utils.fitSingleLineText((TextView)tabLabel);
				updateTab.setCustomView(tabView);
			}
		}
	}
	
	/**
	 * Grows the arrow when its own tab is chosen and shrinks it otherwise.
	 */
	public void onTabSelected(int selctedPosition) {
		animateArrow(selctedPosition == position, true);
	}
	
	/**
	 * reset true scales the arrow to 1 and false to 0. Before the album view exists arrowView is
	 * null and nothing happens.
	 */
	public final void animateArrow(boolean reset, boolean animate) {
		if(arrowView != null) {
			float scale = reset ? 1f : 0f;
			if(animate)
				arrowView.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
			else {
				arrowView.setScaleX(scale);
				arrowView.setScaleY(scale);
			}
		}
	}
}
