/*
 * Draws a translucent shade over the whole layout with up to two circular holes around target
 * views, and slides two inflated tip views so they sit next to those holes. A caller turns a
 * target view into an Entry with placeHighlight, which maps the view's bounds into this layout's
 * coordinates. onDraw then reads firstHighlight and secondHighlight, moves shareTip and
 * watermarkTip, and paints the shade path. placeHighlight and onDraw share reused scratch objects,
 * so both belong on the main thread.
 */
package com.velvador.photostudio.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvador.photostudio.adapters.groups.ShareBaseAdapter;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;

public class ShareTutorialLayout extends FrameLayout {
    /**
     * Initialize a new spotlight layout.
     *
     * @param context The context.
     */
    public ShareTutorialLayout(@NonNull Context context) {
        super(context);
        // Inflation must come before the findViewById calls below, because both tips live in the
        // inflated layout.
        inflate(getContext(), R.layout.share_tutorial, this);
        setId(R.id.tutorial_root);

        shareTip = findViewById(R.id.mix_share_tip);
        shareTip.setText(Utils.getStringWithAppName(context.getResources(), R.string.mixes_tutorial_share));
        watermarkTip = findViewById(R.id.mix_watermark_tip);
        // FrameLayout skips onDraw unless this flag is cleared, so without it no shade would
        // appear.
        setWillNotDraw(false);
        // Field initializers run right after super() returns, so shadePaint already exists here.
        // The 0x66 alpha gives black at about 40% opacity.
        shadePaint.setColor(0x66000000);
        shareOffset = ShareBaseAdapter.computeItemWidth(context);
    }


    public static final int noneValue = 0;

    /**
     * The shade painter.
     */
    public Paint shadePaint = new Paint();
    public TextView shareTip;
    public View watermarkTip;
    public Entry firstHighlight;
    public final int shareOffset;

    /**
     * A circle in this layout's pixel coordinates, given as a center and a radius.
     */
    public static class Entry {
        public final PointF center = new PointF();
        public float radius;
    }

    public Entry secondHighlight;
    /**
     * A temporary (cached) path that will be allocated once here for storing the path that will
     * be clipped from the mask.
     */
    public Path clipPath = new Path();
    public int[] rootLocation = new int[2];
    public int[] viewLocation = new int[2];
    public RectF targetBounds = new RectF();

    @Nullable
    @MainThread
    public final Entry placeHighlight(@Nullable View view, @NonNull View tipView, @Nullable RectF srcBounds, @Nullable Entry result) {
        boolean found = view != null;
        // A null view yields null, and otherwise a passed-in Entry is reused instead of allocating
        // a new one.
        result = !found ? null : result != null ? result : new Entry();
        tipView.setVisibility(found ? View.VISIBLE : View.GONE);

        if (found) {
            getLocationOnScreen(rootLocation);

            if (srcBounds != null) {
                view.getLocationOnScreen(viewLocation);
                targetBounds.set(srcBounds);
                // srcBounds is treated as relative to the view, so it is shifted by the view's
                // screen position minus this layout's. For example, with the root at (0,100) and
                // the view at (40,300), the bounds (10,10,50,50) become (50,210,90,250).
                targetBounds.offset(viewLocation[0] - rootLocation[0], viewLocation[1] - rootLocation[1]);
            } else {
                view.getLocationOnScreen(viewLocation);
                int left = viewLocation[0] - rootLocation[0];
                int top = viewLocation[1] - rootLocation[1];
                targetBounds.set(left, top,
                        left + view.getWidth(),
                        top + view.getHeight());
            }

            // The radius is half the larger side, so the circle spans the full width or height.
            // For a 100x60 box the radius is 50, and the corners, about 58 from the center, fall
            // outside the circle.
            float radius = Math.max(targetBounds.width(), targetBounds.height()) / 2f;
            result.center.set(targetBounds.centerX(), targetBounds.centerY());
            result.radius = radius;
        }
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (firstHighlight != null) {
            TextView view = shareTip;
            // The tip moves by the circle's top minus the tip's own height, so a tip laid out at
            // the top edge ends just above the circle. With center y 500, radius 60 and height 80,
            // the offset is 360.
            view.setTranslationY(firstHighlight.center.y - firstHighlight.radius - view.getHeight());
        }

        if (secondHighlight != null) {
            View view = watermarkTip;
            view.setTranslationY(secondHighlight.center.y - secondHighlight.radius - view.getHeight());
            // This lines up the tip's right edge with the circle's right edge for a tip laid out
            // at the right. With width 1080, center x 900 and radius 60, the offset is -120.
            view.setTranslationX((secondHighlight.center.x + secondHighlight.radius) - getWidth());
        }

        clipPath.reset();
        clipPath.addRect(
                0, 0,
                getWidth(), getHeight(),
                Path.Direction.CW
        );
        // Even-odd filling shades the full rectangle and turns each circle inside it into a hole.
        // Where both circles overlap, the area is shaded again.
        clipPath.setFillType(Path.FillType.EVEN_ODD);

        if (firstHighlight != null) {
            clipPath.addCircle(firstHighlight.center.x, firstHighlight.center.y, firstHighlight.radius, Path.Direction.CW);
        }

        if (secondHighlight != null) {
            // Scaling by √2 lets the circle reach the corners of the bounds. A 100x100 box gives
            // radius 50, which scales to about 70.7, half its diagonal.
            float radius2 = secondHighlight.radius * (float) Math.sqrt(2);
            clipPath.addCircle(secondHighlight.center.x, secondHighlight.center.y, radius2, Path.Direction.CW);
        }

        canvas.drawPath(
                clipPath,
                shadePaint);
    }
}
