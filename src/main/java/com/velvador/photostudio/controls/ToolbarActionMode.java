package com.velvador.photostudio.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.color.MaterialColors;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.ToolbarActionClickListener;

/**
 * ActionMode shown in an existing Toolbar. It uses the toolbar's menu, clears its navigation icon,
 * title, subtitle and logo, and hides the toolbar on finish.
 */
@SuppressLint("RestrictedApi")
public class ToolbarActionMode extends ActionMode {
	public final String logTag = UtilsCommon.getTag(ToolbarActionMode.class.getSimpleName());
	public Toolbar toolbar;
	public Context context;
	public ActionMode.Callback callback;
	public Menu menu;
	public boolean finished;
	public ImageButton closeButton;
	public TextView titleView;
	
	public ToolbarActionMode(Context context, Toolbar actionBar, Callback callback, boolean enableFeatures) {
		this.context = context;
		this.toolbar = actionBar;
		this.callback = callback;
		menu = toolbar.getMenu();
		// Menu clicks go to the callback's onActionItemClicked with this mode.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return ToolbarActionMode.this.callback.onActionItemClicked(ToolbarActionMode.this, item);
			}
		});
		toolbar.setNavigationIcon(null);
		toolbar.setTitle(null);
		toolbar.setSubtitle(null);
		toolbar.setLogo(null);
		// The close button is looked up by id and set up only if the toolbar contains one.
		closeButton = toolbar.findViewById(android.R.id.button1);
		if(closeButton != null) {
			closeButton.setBackgroundResource(R.drawable.ripple_primary);
			closeButton.setImageResource(R.drawable.ic_close_grey);
			closeButton.setOnClickListener(new ToolbarActionClickListener(this));
		}
		titleView = toolbar.findViewById(R.id.toolbar_title);
		if (titleView != null) {
			titleView.setTextColor(MaterialColors.getColor(titleView, R.attr.colorOnBackground));
		}
		toolbar.setVisibility(View.VISIBLE);
		// The callback's onCreateActionMode runs last, after the toolbar is set up and visible.
		this.callback.onCreateActionMode(this, menu);
	}
	
	@Override
	public void finish() {
		// The finished flag makes repeated calls run once. The toolbar is hidden and the
		// accessibility event sent before onDestroyActionMode.
		if(finished)
			return;
		finished = true;
		toolbar.setVisibility(View.GONE);
		toolbar.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		callback.onDestroyActionMode(this);
	}
	
	@Override
	public View getCustomView() {
		return null;
	}
	
	@Override
	public Menu getMenu() {
		return menu;
	}
	
	@Override
	public MenuInflater getMenuInflater() {
		return new SupportMenuInflater(toolbar.getContext());
	}
	
	@Override
	public CharSequence getSubtitle() {
		// Reads the toolbar's own subtitle, which the constructor cleared; setSubtitle stores nothing.
		return toolbar.getSubtitle();
	}
	
	@Override
	public CharSequence getTitle() {
		// Reads titleView, which setTitle writes to; falls back to the toolbar's own title.
		return titleView != null ? titleView.getText() : toolbar.getTitle();
	}
	
	@Override
	public void invalidate() {
		// Runs the callback's onPrepareActionMode again with the same menu.
		callback.onPrepareActionMode(this, menu);
	}

	@Override
	public void setCustomView(View customView) {
	
	}
	
	@Override
	public void setSubtitle(int resId) {
		String str = context.getString(resId);
	}
	
	@Override
	public void setSubtitle(CharSequence subtitle) {
	
	}
	
	@Override
	public void setTitle(int resId) {
		String str = context.getString(resId);
		titleView.setText(str);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}
}
