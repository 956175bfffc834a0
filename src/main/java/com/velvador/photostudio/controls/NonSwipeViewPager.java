package com.velvador.photostudio.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages change only from code (e.g. a bottom navigation), never by swiping.
 */
public class NonSwipeViewPager extends ViewPager {

	public NonSwipeViewPager(Context context) {
		super(context);
	}

	public NonSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Sets the adapter. With keepCurrentItem the page index shown before stays selected when the
	 * new adapter has it; setAdapter alone would go back to the first page.
	 */
	public void setAdapter(PagerAdapter adapter, boolean keepCurrentItem) {
		int current = getCurrentItem();
		setAdapter(adapter);
		if (keepCurrentItem && adapter != null && current > 0 && current < adapter.getCount()) {
			setCurrentItem(current, false);
		}
	}
}
