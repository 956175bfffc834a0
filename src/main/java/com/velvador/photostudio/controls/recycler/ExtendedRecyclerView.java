/*
 * Adds two switches to RecyclerView: a key listener that sees key events before the input method
 * and can consume them, and a scrollingEnabled flag that, when false, stops the list from
 * intercepting or handling touches. setLayoutManager also turns on recycling of children on detach
 * for LinearLayoutManager, FlexboxLayoutManager and FixStaggeredGridLayoutManager.
 */
package com.velvador.photostudio.controls.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

public class ExtendedRecyclerView extends androidx.recyclerview.widget.RecyclerView {

  public View.OnKeyListener preImeKeyListener;
  public boolean scrollingEnabled = true;

  public ExtendedRecyclerView(Context context) {
    super(context);
  }

  public ExtendedRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExtendedRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // A null event reaches the listener with key code -1. If the listener returns true the event
    // stops here; if it returns false, or no listener is set, normal dispatch runs.
    if (preImeKeyListener == null || !preImeKeyListener
      .onKey(this, event != null ? event.getKeyCode() : -1, event)) {
      return super.dispatchKeyEventPreIme(event);
    }
    return true;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    //noinspection SimplifiableIfStatement
    return scrollingEnabled && super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    //noinspection SimplifiableIfStatement
    return scrollingEnabled && super.onTouchEvent(event);
  }

  @Override
  public void setLayoutManager(LayoutManager layout) {
    // Other layout manager types are passed to super unchanged.
    if (layout instanceof LinearLayoutManager) {
      ((LinearLayoutManager) layout).setRecycleChildrenOnDetach(true);
    } else if (layout instanceof FlexboxLayoutManager) {
      ((FlexboxLayoutManager) layout).setRecycleChildrenOnDetach(true);
    } else if (layout instanceof FixStaggeredGridLayoutManager) {
      ((FixStaggeredGridLayoutManager) layout).recycleOnDetach = true;
    }

    super.setLayoutManager(layout);
  }

  public void setOnDispatchKeyEventPreImeListener(View.OnKeyListener listener) {
    this.preImeKeyListener = listener;
  }

  public void setScrollingEnabled(boolean enabled) {
    this.scrollingEnabled = enabled;
  }
}
