/*
 * Lays out a horizontal row of items itself when they all fit in the width minus a divider at each
 * edge, and otherwise falls back to normal scrolling layout. onLayoutChildren measures items in
 * order until their total passes the space, reusing attached views and fetching the rest from the
 * recycler; contentFits records the outcome and turns scrolling off. On tablets, if every item
 * fits in a slot as wide as the widest one, items are centred in equal slots; otherwise the
 * leftover space becomes equal padding on both sides of each item. The scratch maps and width list
 * are cleared after every pass.
 */
package com.velvador.photostudio.controls.recycler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class FilledLinearLayoutManager extends LinearLayoutManager {

  static {
    UtilsCommon.getTag(FilledLinearLayoutManager.class.getSimpleName());
  }

  /**
   * Written by each layout pass; while true, both canScroll methods return false.
   */
  public boolean contentFits = false;

  /**
   * Views already attached at the start of a pass, by adapter position; entries still here after a
   * fitting layout are removed and recycled.
   */
  public final SparseArray<View> attachedViewsByPosition = new SparseArray<>();
  /**
   * Views fetched from the recycler during measuring, by position; added to the list only when
   * content fits.
   */
  public final SparseArray<View> scrapViewsByPosition = new SparseArray<>();
  /**
   * Measured widths in position order, read back by index in the padded layout, so it holds
   * entries only for the current pass.
   */
  public final ArrayList<Integer> itemWidths = new ArrayList<>();
  public final int dividerSize;
  public Rect itemDecorationRect = new Rect();

  public final boolean isTablet;
  /**
   * Starting value for maxItemWidth, so tablet slots are never narrower than this.
   */
  public final int minItemWidth;

  @Override
  public boolean canScrollVertically() {
    return !contentFits && super.canScrollVertically();
  }

  @Override
  public boolean canScrollHorizontally() {
    return !contentFits && super.canScrollHorizontally();
  }

  public FilledLinearLayoutManager(Context context) {
    super(context, HORIZONTAL, false);
    final Resources resources = context.getResources();
    dividerSize = resources.getDimensionPixelSize(R.dimen.postprocessing_tab_item_horizontal_divider);
    isTablet = resources.getBoolean(R.bool.tablet);
    minItemWidth = resources.getDimensionPixelSize(R.dimen.postprocessing_tab_min_width);
  }

  @Override
  public RecyclerView.LayoutParams generateDefaultLayoutParams() {
    // Wrap content on both axes lets items measure to their content under the AT_MOST specs built
    // in onLayoutChildren.
    return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

    final int itemCount = state.getItemCount();

    // Returns before super, so no default layout runs for an empty list.
    if (itemCount == 0) {
      // Clear all attached items
      removeAndRecycleAllViews(recycler);
      return;
    }

    try {
      // Save attached views to quick access by position
      final int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
        final View child = getChildAt(i);
        final int position = getPosition(child);
        attachedViewsByPosition.put(position, child);
      }

      // A divider is reserved at each edge: a width of 1000 with a divider of 20 leaves 960.
      final int horizontalSpace = getWidth() - (dividerSize << 1);

      int totalItemsWidth = 0;
      int maxItemWidth = minItemWidth;
      final int height = getHeight();

      final int widthSpec = View.MeasureSpec.makeMeasureSpec(horizontalSpace, View.MeasureSpec.AT_MOST);
      final int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);

      // Measuring stops once the total exceeds the available space, because past that point the
      // content cannot fit.
      for (int i = 0; i < itemCount && totalItemsWidth <= horizontalSpace; i++) {

        View view;
        final int itemWidth;

        // Measure item
        view = attachedViewsByPosition.get(i);
        if (view == null) {
          // add and bind
          final View scrap = recycler.getViewForPosition(i);
          scrapViewsByPosition.put(i, scrap);
          view = scrap;
        }

        // Clears any minimum width so measuring reflects content alone; the view keeps the 0
        // afterwards.
        if (view.getMinimumWidth() != 0) {
          view.setMinimumWidth(0);
        }

        measureItemView(view, widthSpec, heightSpec);
        // Decorated width adds item decoration insets to the measured width.
        itemWidth = getDecoratedMeasuredWidth(view);

        itemWidths.add(itemWidth);
        totalItemsWidth += itemWidth;
        if (itemWidth > maxItemWidth) {
          maxItemWidth = itemWidth;
        }
      }

      // If the loop stopped early the total already exceeds the space, so this is false.
      contentFits = totalItemsWidth <= horizontalSpace;

      if (contentFits) {
        int left;
        int right;

        final int top = 0;

        // Example: space 960, 4 items, widest 200 gives 800, which fits; left = (960 - 800 >> 1) +
        // 20 = 100, so slots start at 100, 300, 500 and 700. Subtraction binds tighter than the
        // shift.
        if (isTablet && Math.max(maxItemWidth, minItemWidth) * itemCount <= horizontalSpace) {
          // If all items with identical (maximal) width fit into the visible area,
          // calculate left and right sides of the first item
          left = (horizontalSpace - maxItemWidth * itemCount >> 1) + dividerSize;
          right = left + maxItemWidth;
          for (int i = 0; i < itemCount; i++) {

            // Get item view
            View view = attachedViewsByPosition.get(i);
            if (view == null) {
              view = scrapViewsByPosition.get(i);
              // Added at index i so child order follows adapter position.
              addView(view, i);
            } else {
              // Clear view reference, to remove extra views
              attachedViewsByPosition.remove(i);
            }

            final int viewHeight = getDecoratedMeasuredHeight(view);

            // Set left and right sides of the current item
            layoutDecorated(view, left, top, right - 1, top + viewHeight);

            // Calculate left and right sides of the next item
            left = right;
            right += maxItemWidth;
          }
        } else {
          // Otherwise, start with some padding and give each item the same padding on both sides
          final int padding = (horizontalSpace - totalItemsWidth) / ((itemCount + 1) << 1);

          left = padding + dividerSize;
          for (int i = 0; i < itemCount; i++) {
            // Get item view
            View view = attachedViewsByPosition.get(i);
            if (view == null) {
              view = scrapViewsByPosition.get(i);
              addView(view);
            } else {
              // Clear view reference, to remove extra views
              attachedViewsByPosition.remove(i);
            }

            final int viewHeight = getDecoratedMeasuredHeight(view);

            // Each slot is the item's measured width plus padding on both sides.
            right = left + itemWidths.get(i) + padding + padding;
            layoutDecorated(view, left, top, right - 1, top + viewHeight);

            // The next item starts where the current one ends
            left = right;
          }
        }

        // Views left here were attached but matched no position in this layout, so they are
        // removed and recycled.
        for (int i = attachedViewsByPosition.size() - 1; i >= 0; i--) {
          View view = attachedViewsByPosition.valueAt(i);
          removeAndRecycleView(view, recycler);
        }
        // Returns so the default linear layout does not replace the layout just made.
        return;
      } else {
        // Fetched views go back to the recycler before the default layout runs; attached views
        // stay for super to reuse.
        for (int i = scrapViewsByPosition.size() - 1; i >= 0; i--) {
          View view = scrapViewsByPosition.valueAt(i);
          removeAndRecycleView(view, recycler);
        }
      }
    } catch (Throwable e) {
      // Any failure is printed and layout falls through to the default linear layout after finally
      // clears the scratch state.
      e.printStackTrace();
    } finally {
      // Clearing is needed because the next pass appends to itemWidths and reads it by index, and
      // stale map entries would be laid out or recycled again.
      attachedViewsByPosition.clear();
      scrapViewsByPosition.clear();
      itemWidths.clear();
    }

    super.onLayoutChildren(recycler, state);
  }

  /**
   * Computes the child's decoration insets into the shared itemDecorationRect, then shrinks each
   * parent spec by the margins plus insets on that axis before measuring.
   */
  public final void measureItemView(View child, int parentWidthSpec, int parentHeightSpec) {
    calculateItemDecorationsForChild(child, itemDecorationRect);
    final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
    int widthSpec = shrinkMeasureSpec(parentWidthSpec, lp.leftMargin + itemDecorationRect.left,
      lp.rightMargin + itemDecorationRect.right);
    int heightSpec = shrinkMeasureSpec(parentHeightSpec, lp.topMargin + itemDecorationRect.top,
      lp.bottomMargin + itemDecorationRect.bottom);

    child.measure(widthSpec, heightSpec);
  }

  /**
   * UNSPECIFIED specs and zero margins return the spec unchanged. Example: AT_MOST 960 with
   * margins 8 and 8 gives AT_MOST 944.
   */
  public final int shrinkMeasureSpec(int spec, int margin1, int margin2) {
    if (margin1 == 0 && margin2 == 0) {
      return spec;
    }
    final int mode = View.MeasureSpec.getMode(spec);
    if (mode == View.MeasureSpec.AT_MOST
      || mode == View.MeasureSpec.EXACTLY) {
      return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(spec) - margin1 - margin2,
        mode);
    }
    return spec;
  }
}
