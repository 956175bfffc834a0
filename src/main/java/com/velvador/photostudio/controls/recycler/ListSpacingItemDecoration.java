package com.velvador.photostudio.controls.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a linear list: divider between neighbouring items, and the given edge offsets on
 * the list's outer sides. Along the scroll direction the start and end offsets go to the first and
 * last items only; across it every item gets them.
 */
public class ListSpacingItemDecoration extends RecyclerView.ItemDecoration {
  public final int divider;
  public final int left;
  public final int top;
  public final int right;
  public final int bottom;

  public ListSpacingItemDecoration(int divider) {
    this(divider, 0, 0, 0, 0);
  }

  public ListSpacingItemDecoration(int divider, int left, int top, int right, int bottom) {
    this.divider = divider;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    if (position == RecyclerView.NO_POSITION) {
      outRect.set(0, 0, 0, 0);
      return;
    }
    boolean first = position == 0;
    boolean last = position == state.getItemCount() - 1;

    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
    boolean horizontal = layoutManager instanceof LinearLayoutManager
        && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL;
    boolean reverse = layoutManager instanceof LinearLayoutManager
        && ((LinearLayoutManager) layoutManager).getReverseLayout();
    if (reverse) {
      boolean swap = first;
      first = last;
      last = swap;
    }

    if (horizontal) {
      outRect.set(first ? left : divider, top, last ? right : 0, bottom);
    } else {
      outRect.set(left, first ? top : divider, right, last ? bottom : 0);
    }
  }
}
