/*
 * Keeps two optional views in step with the list's state: an empty view, shown when the adapter
 * has no items and, if it implements DataLoading, has finished loading, and a placeholder view,
 * shown while no adapter is set. updateEmptyState recomputes both whenever adapter data changes
 * through adapterObserver, and when the adapter, either view, or the list's own visibility is set.
 * Touch events are ignored until an adapter exists.
 */
package com.velvador.photostudio.controls.recycler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.loaders.DataLoading;

public class EmptyRecyclerView extends ExtendedRecyclerView {

  public final static int DEFAULT_VISIBILITY = View.VISIBLE;

  /**
   * Registered only on the current adapter; setAdapter moves it from the old adapter to the new
   * one.
   */
  public final AdapterDataObserver adapterObserver = new AdapterDataObserver() {
    @Override
    public void onChanged() {
      updateEmptyState();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
      updateEmptyState();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      updateEmptyState();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      updateEmptyState();
    }
  };

  public View emptyView;
  public View placeholderView;

  public EmptyRecyclerView(Context context) {
    super(context);
  }

  public EmptyRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Both views start as GONE, so hiding the list hides them too. Example: a DataLoading adapter
   * with 0 items that is not yet loaded keeps the empty view GONE; once loaded with 0 items it
   * shows as VISIBLE.
   */
  public final void updateEmptyState() {
    if (emptyView == null && placeholderView == null) {
      //no actions
      return;
    }

    int emptyViewVisibility = GONE;
    int placeHolderVisibility = GONE;
    if (getVisibility() == VISIBLE) {
      RecyclerView.Adapter<?> adapter = getAdapter();
      if (adapter != null) {
        final boolean dataNotLoaded = (adapter instanceof DataLoading) && !((DataLoading) adapter).isLoaded();
        emptyViewVisibility = (dataNotLoaded || adapter.getItemCount() > 0) ? GONE : DEFAULT_VISIBILITY;
      } else {
        // No adapter yet: show the placeholder
        placeHolderVisibility = VISIBLE;
      }
    }
    // Visibility is written only when it differs from the current value.
    if (emptyView != null && emptyView.getVisibility() != emptyViewVisibility) {
      emptyView.setVisibility(emptyViewVisibility);
    }

    if (placeholderView != null && placeholderView.getVisibility() != placeHolderVisibility) {
      placeholderView.setVisibility(placeHolderVisibility);
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    // With no adapter the event returns false without reaching the scrolling checks of
    // ExtendedRecyclerView.
    return getAdapter() != null && super.onTouchEvent(event);
  }

  @Override
  public void setAdapter(Adapter adapter) {
    // Read before super.setAdapter, after which getAdapter would return the new adapter and the
    // old one would stay registered.
    final Adapter oldAdapter = getAdapter();
    if (oldAdapter != null) {
      oldAdapter.unregisterAdapterDataObserver(adapterObserver);
    }
    super.setAdapter(adapter);
    if (adapter != null) {
      adapter.registerAdapterDataObserver(adapterObserver);
    }

    updateEmptyState();
  }

  public void setEmptyView(View emptyView) {
    this.emptyView = emptyView;
    updateEmptyState();
  }

  public void setPlaceholderView(View placeholderView) {
    this.placeholderView = placeholderView;
    updateEmptyState();
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Runs after super so getVisibility inside updateEmptyState sees the new value.
    updateEmptyState();
  }

}
