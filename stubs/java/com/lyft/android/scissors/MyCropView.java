/*
 * Stand-in for com.lyft.android.scissors.MyCropView: the crop view of crop & rotate, a modified copy
 * of Lyft's Scissors CropView that was never published. This is a small working replacement with
 * only the members the app calls: it loads the model's image with Glide, shows it rotated and
 * flipped behind a viewport of the chosen ratio, lets the user pan and pinch, and writes the crop
 * back into a CropNRotateBase.
 *
 * Conventions used here: flip bit 2 mirrors the image's x axis and bit 1 its y axis, applied before
 * the rotation (angle, clockwise degrees). cropRect is the viewport in unit coordinates of the
 * rotated and flipped image.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;

public class MyCropView extends View {
    /**
     * Scale to apply the next time the image is laid out; -1 (or anything below minimumScale) means "fit".
     */
    public float futureScale = -1f;
    /**
     * The smallest scale: the image just covers the viewport. Until the view has both its new image
     * and its size, -1, so that a minimumScale read then and handed back as futureScale means "fit".
     */
    public float minimumScale = -1f;
    /**
     * Viewport centre, in rotated image pixels, to apply with futureScale; null centres the image.
     */
    public PointF futureCenter;
    public int angle;
    public int flip;
    /**
     * The current scale and position.
     */
    public final TouchState touchState = new TouchState();

    private float viewportRatio;
    private Bitmap bitmap;
    private RequestListener<Bitmap> requestListener;
    private CustomTarget<Bitmap> target;
    private CropNRotateBase pendingCrop;
    private final RectF viewport = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public MyCropView(Context context) {
        this(context, null);
    }

    public MyCropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                touchState.setScaleAndCenter(touchState.scale * detector.getScaleFactor(), touchState.center);
                updateMatrix();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Scale and position state, kept inside the image and the allowed scale range.
     */
    public class TouchState {
        public float scale = 1f;
        public final PointF center = new PointF();

        /**
         * Sets scale (below minimumScale means fit) and viewport centre (null centres the image).
         */
        public void setScaleAndCenter(float newScale, @Nullable PointF newCenter) {
            scale = Math.min(Math.max(newScale, minimumScale), minimumScale * 10f);
            if (newCenter == null) {
                center.set(rotatedWidth() / 2f, rotatedHeight() / 2f);
            } else {
                center.set(newCenter);
            }
            float halfW = viewport.width() / (2f * scale);
            float halfH = viewport.height() / (2f * scale);
            center.x = clamp(center.x, halfW, rotatedWidth() - halfW);
            center.y = clamp(center.y, halfH, rotatedHeight() - halfH);
        }
    }

    public float getViewportRatio() {
        return viewportRatio;
    }

    public void setViewportRatio(float ratio) {
        viewportRatio = ratio;
        layoutImage(false);
    }

    public void setFutureManualScaleAndPosition(float scale, @Nullable PointF point) {
        futureScale = scale;
        futureCenter = point == null ? null : new PointF(point.x, point.y);
    }

    public void setRequestListener(RequestListener<Bitmap> listener) {
        requestListener = listener;
    }

    /**
     * True when an image is loaded and the view is laid out, so the crop can be read or changed.
     */
    public boolean isReady() {
        return bitmap != null && getWidth() > 0 && getHeight() > 0;
    }

    /**
     * Writes rotation, flip, ratio, crop, scale and position into base.
     */
    public void saveCrop(CropNRotateBase base) {
        if (!isReady()) {
            return;
        }
        base.rotateDegrees = angle;
        base.flip = flip;
        base.aspect = viewport.width() / viewport.height();
        float halfW = viewport.width() / (2f * touchState.scale);
        float halfH = viewport.height() / (2f * touchState.scale);
        base.cropRect = new RectF(
                clamp((touchState.center.x - halfW) / rotatedWidth(), 0f, 1f),
                clamp((touchState.center.y - halfH) / rotatedHeight(), 0f, 1f),
                clamp((touchState.center.x + halfW) / rotatedWidth(), 0f, 1f),
                clamp((touchState.center.y + halfH) / rotatedHeight(), 0f, 1f));
        base.scale = touchState.scale;
        base.minimumScale = minimumScale;
        base.pointF = new PointF(touchState.center.x, touchState.center.y);
        base.lastManualScale = touchState.scale;
        base.lastManualPoint = new PointF(touchState.center.x, touchState.center.y);
    }

    /**
     * Lays the image out again for the current viewport, angle and flip. keepPosition keeps the
     * current scale and centre; otherwise the future scale and position (futureScale, futureCenter) are applied and
     * used up.
     */
    public void layoutImage(boolean keepPosition) {
        if (!isReady()) {
            return;
        }
        computeViewport();
        if (keepPosition) {
            touchState.setScaleAndCenter(touchState.scale, touchState.center);
        } else {
            touchState.setScaleAndCenter(futureScale, futureCenter);
            futureScale = -1f;
            futureCenter = null;
        }
        updateMatrix();
        invalidate();
    }

    /**
     * Computes the viewport and the smallest scale minimumScale for the current size, ratio, angle and image.
     */
    public void computeViewport() {
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || availW <= 0 || availH <= 0) {
            return;
        }
        float ratio = viewportRatio > 0 ? viewportRatio : rotatedWidth() / rotatedHeight();
        float w = availW;
        float h = availW / ratio;
        if (h > availH) {
            h = availH;
            w = availH * ratio;
        }
        float cx = getPaddingLeft() + availW / 2f;
        float cy = getPaddingTop() + availH / 2f;
        viewport.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
        minimumScale = Math.max(w / rotatedWidth(), h / rotatedHeight());
    }

    /**
     * Builds the drawing matrix from angle, flip and touchState.
     */
    public void updateMatrix() {
        if (bitmap == null) {
            return;
        }
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale((flip & 2) != 0 ? -1f : 1f, (flip & 1) != 0 ? -1f : 1f);
        matrix.postRotate(angle);
        matrix.postTranslate(rotatedWidth() / 2f - touchState.center.x, rotatedHeight() / 2f - touchState.center.y);
        matrix.postScale(touchState.scale, touchState.scale);
        matrix.postTranslate(viewport.centerX(), viewport.centerY());
    }

    /**
     * Loads the model's image (its cache copy when there is one) and shows it with the model's
     * rotation, flip and crop. The transition flag is accepted for the caller; the image is shown as
     * soon as it loads either way.
     */
    public void setImage(CropNRotateModel model, boolean postponedTransition) {
        Uri uri = model.uriPair.cache != null ? model.uriPair.cache : model.uriPair.source.uri;
        CropNRotateBase crop = model.cropNRotate;
        angle = crop != null ? crop.rotateDegrees : 0;
        flip = crop != null ? crop.flip : 0;
        pendingCrop = crop;
        minimumScale = -1f;
        if (target != null) {
            Glide.with(this).clear(target);
        }
        target = new CustomTarget<Bitmap>(2048, 2048) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                setBitmap(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                bitmap = null;
                invalidate();
            }
        };
        Glide.with(this).asBitmap().load(uri).listener(requestListener).into(target);
    }

    private void setBitmap(Bitmap resource) {
        bitmap = resource;
        CropNRotateBase crop = pendingCrop;
        if (!isReady()) {
            invalidate();
            return;
        }
        pendingCrop = null;
        computeViewport();
        // Without a stored position, a stored crop gives the scale and centre.
        if (futureCenter == null && crop != null && crop.cropRect != null && crop.cropRect.width() > 0) {
            futureScale = viewport.width() / (crop.cropRect.width() * rotatedWidth());
            futureCenter = new PointF(crop.cropRect.centerX() * rotatedWidth(), crop.cropRect.centerY() * rotatedHeight());
        }
        layoutImage(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingCrop != null && bitmap != null) {
            setBitmap(bitmap);
        } else {
            layoutImage(oldw > 0 && oldh > 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        canvas.drawRect(0, 0, getWidth(), viewport.top, shadePaint);
        canvas.drawRect(0, viewport.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, viewport.top, viewport.left, viewport.bottom, shadePaint);
        canvas.drawRect(viewport.right, viewport.top, getWidth(), viewport.bottom, shadePaint);
        canvas.drawRect(viewport, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isReady()) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Drag continues from the pointer that stays down.
                int keep = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && index == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress()) {
                    float x = event.getX(0);
                    float y = event.getY(0);
                    touchState.setScaleAndCenter(touchState.scale, new PointF(touchState.center.x - (x - lastX) / touchState.scale, touchState.center.y - (y - lastY) / touchState.scale));
                    lastX = x;
                    lastY = y;
                    updateMatrix();
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private float rotatedWidth() {
        if (bitmap == null) {
            return 1f;
        }
        return angle % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private float rotatedHeight() {
        if (bitmap == null) {
            return 1f;
        }
        return angle % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    private static float clamp(float value, float min, float max) {
        return max < min ? (min + max) / 2f : Math.max(min, Math.min(max, value));
    }
}
