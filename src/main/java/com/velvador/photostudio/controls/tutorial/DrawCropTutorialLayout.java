/*
 * A tutorial overlay that dims the view except for one circular hole anchored 24dp from the
 * bottom-right corner. The hole's radius starts at the hypot of DisplayDimension.width and height,
 * and cropAnimator runs it toward 36dp. This class builds the animator and gives its updates to
 * DrawCropAnimationListener, but does not start it. onDraw repaints the translucent rect with the
 * hole on each call.
 */
package com.velvador.photostudio.controls.tutorial;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.DisplayDimension;

import unnamed.DrawCropAnimationListener;

public class DrawCropTutorialLayout extends FrameLayout {

    public Path path = new Path();
    public Paint paint = new Paint();
    public final CircleFixCenterEntry cropEntry;
    public ValueAnimator cropAnimator;

    public DrawCropTutorialLayout(Context context) {
        super(context);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        inflate(getContext(), R.layout.result_draw_crop_tutorial, this);
        setId(R.id.tutorial_root);

        float startRadius = (float) Math.hypot(DisplayDimension.width, DisplayDimension.height);
        float endRadius = Entry.dpToPx(36, metrics);

        cropEntry = new CircleFixCenterEntry(metrics, 42, 24, 24, Gravity.BOTTOM | Gravity.RIGHT);
        // The 42dp radius given to the constructor is replaced at once by the start radius, so the
        // first frame matches the animator's first value.
        cropEntry.radius = startRadius;

        cropAnimator = ValueAnimator.ofFloat(startRadius, endRadius).setDuration(1500);
        cropAnimator.setStartDelay(500);
        // A factor of 4 makes the shrink fast at first and slow near the end, over 1.5 s after a
        // 0.5 s delay.
        cropAnimator.setInterpolator(new DecelerateInterpolator(4.0f));
        cropAnimator.addUpdateListener(new DrawCropAnimationListener(this));

        setWillNotDraw(false);
        paint.setColor(0x66000000);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        path.reset();
        // first rect
        path.addRect(0, 0, width, height, Path.Direction.CW);

        // hole
        path.setFillType(Path.FillType.EVEN_ODD);

        cropEntry.draw(path, width, height);

        canvas.drawPath(path, paint);
    }
}
