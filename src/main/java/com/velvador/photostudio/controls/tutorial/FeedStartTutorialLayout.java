/*
 * Dims the screen except one touch rectangle at a time, with a caption placed under it, and shows
 * the result in a PopupWindow over the toolbar. The constructor highlights the first rectangle. If
 * there are more, it posts a TutorialRectRunnable after 2200 ms with this layout, the current
 * entry, the rectangles and the window offset. highlightRect replaces the entry list, and onDraw
 * rebuilds the path from that list on every draw.
 */
package com.velvador.photostudio.controls.tutorial;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.TutorialRectRunnable;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

public class FeedStartTutorialLayout
        extends FrameLayout {

    public final Path path = new Path();
    /**
     * Holds at most one entry, because highlightRect clears the list before adding.
     */
    public final ArrayList<Entry> entries = new ArrayList<Entry>(1);
    public final Paint paint = new Paint();
    public final View captionView;

    public FeedStartTutorialLayout(final ToolbarActivity activity, ArrayList<Rect> touchRects) {
        super(activity);

        View root = inflate(getContext(), R.layout.feed_start_tutorial, this);
        setId(R.id.tutorial_root);

        captionView = root.findViewById(R.id.tap_caption);

        setWillNotDraw(false);
        paint.setColor(NONE);
        showHighlights(activity, touchRects);
    }

    /**
     * The popup is full-width, as tall as the toolbar, and focusable; any click on the layout
     * dismisses it. On any failure the error is reported and null is returned, so callers must
     * allow for no popup.
     */
    public static PopupWindow showPopup(final FeedStartTutorialLayout layout, View toolbar) {
        try {
            final PopupWindow popup = new PopupWindow(layout,
                    WindowManager.LayoutParams.MATCH_PARENT, toolbar.getHeight(), true);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setAnimationStyle(R.style.help_left_animation);
            int[] loc = new int[2];
            toolbar.getLocationOnScreen(loc);
            popup.showAtLocation(toolbar, Gravity.BOTTOM, 0, 0);
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
            return popup;
        } catch (final Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, null);
        }
        return null;
    }

    /**
     * Shifts a rectangle into this layout's coordinates by subtracting windowTop. For example, top
     * 300, bottom 400 and windowTop 100 give a hole from 200 to 300. The caption's top margin
     * becomes 300 minus 8 dp, overlapping the hole by 8 dp, with the hole's width and left edge.
     */
    public final RectEntry highlightRect(Rect touchRect, int windowTop) {
        RectEntry rectEntry = new RectEntry(touchRect.width(), touchRect.height(),
                touchRect.left, touchRect.top - windowTop, Gravity.LEFT | Gravity.TOP);
        entries.clear();
        entries.add(0, rectEntry);
        UtilsCommon.resetView(captionView);
        FrameLayout.LayoutParams lp = (LayoutParams) captionView.getLayoutParams();
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.width = touchRect.width();
        lp.topMargin = touchRect.bottom - windowTop - UtilsCommon.dpToPixels(8);
        lp.leftMargin = touchRect.left;
        captionView.setLayoutParams(lp);
        return rectEntry;
    }

    public void showHighlights(final ToolbarActivity activity, ArrayList<Rect> touchRects) {
        entries.clear();
        // With no rectangles, no hole is added and the whole layout stays dimmed.
        if (UtilsCommon.isEmpty(touchRects)) return;

        View view = activity.getCoordinatorLayout();
        if (view != null) {
            int[] loc = new int[2];
            // The coordinator layout's top in the window is the offset removed from each
            // rectangle.
            view.getLocationInWindow(loc);

            final RectEntry rectEntry = highlightRect(touchRects.get(0), loc[1]);
            if (touchRects.size() > 1)
                postDelayed(new TutorialRectRunnable(this, rectEntry, touchRects, loc), 2200);

            // Applies the caption's new layout params.
            requestLayout();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth(), h = getHeight();

        path.reset();
        path.addRect(0, 0, w, h, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry t : entries) {
            t.draw(path, w, h);
        }

        canvas.drawPath(path, paint);
    }

    private static final int NONE = 0x66000000;
}
