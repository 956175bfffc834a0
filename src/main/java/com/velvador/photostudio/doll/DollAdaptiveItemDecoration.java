/*
 * Works out a uniform horizontal margin that spreads fixed-width items across a given width, so
 * that, outside the ranges that need no margin, the last visible item is cut partway.
 */
package com.velvador.photostudio.doll;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class DollAdaptiveItemDecoration extends RecyclerView.ItemDecoration {
  public final int offset;

  public DollAdaptiveItemDecoration(int screenWidth, int itemWidth) {
    // screenWidth / itemWidth => num of items
    float count = screenWidth / (float)itemWidth;
    int integer = (int)Math.floor(count);
    double remainder = count - integer;
    // A visible fraction between 0.3 and 0.6 already shows a partial item, so no margin is added.
    if (remainder > 0.3 && remainder < 0.6) {
      offset = 0;
    } else {
      // spread the items so that the last visible one is cut at 0.6 of its width
      if (remainder > 0.5) {
        // Example: width 1000, item 260 gives count 3.846, so (int)(1000/3.6 − 260) = 17, halved
        // by integer division to 8 per side.
        offset = (int)((screenWidth / (integer + 0.6f)) - itemWidth)/2;
      } else {
        // Example: width 1000, item 250 gives remainder 0, so (int)(1000/3.6 − 250) = 27 and 13
        // per side.
        offset = (int)((screenWidth / (integer - 1 + 0.6f)) - itemWidth)/2;
      }
    }
  }

  /**
   * Applies the same left and right margin to every child, whatever its position.
   */
  @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
    outRect.set(offset, 0, offset, 0);
  }
}
