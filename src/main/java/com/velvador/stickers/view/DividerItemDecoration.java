package com.velvador.stickers.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.stickers.utils.UtilsCommon;

/**
 * A thin line under every row of a list but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height = Math.max(1, UtilsCommon.dpToPx(1) / 2);

    public DividerItemDecoration() {
        paint.setColor(0x1f000000);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int count = parent.getChildCount();
        for (int i = 0; i < count - 1; i++) {
            final View child = parent.getChildAt(i);
            final int top = (int) (child.getBottom() + child.getTranslationY());
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
