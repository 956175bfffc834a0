/*
 * Keeps only one of two views visible. setShowFirst makes the chosen view visible at once, and the
 * next global layout sets the other view to GONE if both are still visible. One listener instance
 * is registered on each view's tree observer.
 */
package com.velvador.photostudio.controls;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewVisibilitySwitcher implements ViewTreeObserver.OnGlobalLayoutListener {
	public boolean showFirst = true;
	public final View            firstView;
	public final View            secondView;
	public ViewTreeObserver firstObserver;
	public ViewTreeObserver secondObserver;
	public       boolean firstObserverAttached;
	public       boolean secondObserverAttached;

	public ViewVisibilitySwitcher(View first, View second) {
		firstView = first;
		secondView = second;
		attachObservers();
	}

	/**
	 * Each observer is fetched once and registered only while alive. The flags stop a second
	 * registration on repeated calls.
	 */
	public final void attachObservers() {
		if(firstObserver == null)
			firstObserver = firstView.getViewTreeObserver();
		if(secondObserver == null)
			secondObserver = secondView.getViewTreeObserver();

		if(!firstObserverAttached && firstObserver != null && firstObserver.isAlive()) {
			firstObserver.addOnGlobalLayoutListener(this);
			firstObserverAttached = true;
		}
		if(!secondObserverAttached && secondObserver != null && secondObserver.isAlive()) {
			secondObserver.addOnGlobalLayoutListener(this);
			secondObserverAttached = true;
		}
	}

	public void setShowFirst(boolean showFirst) {
		attachObservers();
		this.showFirst = showFirst;
		// Only shows the view here; hiding waits for onGlobalLayout, so both may be visible until
		// the next layout pass.
		View showView = showFirst ? firstView : secondView;
		if(showView.getVisibility() != View.VISIBLE)
			showView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onGlobalLayout() {
		View showView = showFirst ? firstView : secondView;
		View hideView = !showFirst ? firstView : secondView;
		// Acts only when both are visible, so a layout pass with one view already hidden changes
		// nothing.
		if(hideView.getVisibility() == View.VISIBLE && showView.getVisibility() == View.VISIBLE)
			hideView.setVisibility(View.GONE);
	}
}
