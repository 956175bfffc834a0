/*
 * Shows an image clipped to a path, where the clip window can be slid along one axis chosen by
 * translateAngle. An overlay bitmap is drawn unclipped on top and shifted by the same offset. Both
 * images arrive asynchronously through an IAsyncImageLoader, whose callbacks set the aspect ratio
 * and the transform and then request a redraw. onClipMove clamps the offset first to
 * rangeFrom..rangeTo and then, when a limit callback is set, to the tighter bounds computed by
 * setLimit. When that second clamp applies, it shows a dialog. The URIs, angle, range and offset
 * are saved to and restored from a Bundle, and images are reloaded after a restore.
 */
package com.velvador.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;

import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment;
import com.velvador.photostudio.fragments.NeuroProDialogFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayoutResources;
import com.velvador.stickers.models.PathClip;
import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.NeuroPortraitLimitCallback;

public class MutableClipImageStickerDrawable extends StickerDrawable {
    public static final String TAG = UtilsCommon.getTag(MutableClipImageStickerDrawable.class.getSimpleName());
    public static final StickerKind KIND = StickerKind.MutableClipImage;
    /**
     * These keys are shared by saveState and the Bundle constructor and must stay identical in
     * both.
     */
    private static final String ARG_IMAGE_URI = "image_uri";
    private static final String ARG_OVERLAY_URI = "overlay_uri";
    private static final String ARG_TRANSLATE_ANGLE = "translate_angle";
    private static final String ARG_RANGE_FROM = "range_from";
    private static final String ARG_RANGE_TO = "range_to";
    private static final String ARG_CLIP_TRANSLATE_X = "clip_translate_x";
    private static final String ARG_CLIP_TRANSLATE_Y = "clip_translate_y";

    /**
     * onClipMove casts any non-null callback to NeuroPortraitLimitCallback when a limit is hit, so
     * only that type can be passed to setLimit.
     */
    public interface LimitCallback {
    }

    /**
     * 90 and 270 move the clip vertically and every other value moves it horizontally; drawClipped
     * extends the clip path only for 0, 90, 180 and 270.
     */
    public int translateAngle;
    /**
     * These bounds clamp clipTranslateX or clipTranslateY in the same unit space as the clip path.
     */
    public float rangeFrom;
    public float rangeTo;

    public Bitmap clipBitmap;
    public Paint clipPaint;
    public float clipTranslateX;
    public float clipTranslateY;
    public LimitCallback limitCallback;
    /**
     * Set by setLimit and consulted only while limitCallback is non-null.
     */
    public float minLimit;
    public float maxLimit;

    public Uri imageUri;
    public Uri overlayUri;

    public IAsyncImageLoader imageLoader;

    public Drawable imageDrawable;
    public Bitmap imageBitmap;
    /**
     * Holds the loaded image's pixel size and is used by updateTransform and for the aspect ratio.
     */
    public RectF imageBounds = new RectF(0,0,0,0);

    /**
     * A shared scratch matrix that updateTransform, drawClipped and drawImage each overwrite, so
     * no value survives between those calls.
     */
    public final Matrix transformMatrix = new Matrix();
    public RectF drawBounds = new RectF();

    public Path clipPath = new Path();

    /**
     * Loading starts right away; with a null loader nothing loads until setImageLoader supplies
     * one.
     */
    public MutableClipImageStickerDrawable(Context context, Uri imageUri, Uri overlayUri, int translateAngle, float rangeFrom, float rangeTo, IAsyncImageLoader imageLoader) {
        super(context);

        this.imageUri = imageUri;
        this.overlayUri = overlayUri;
        this.imageLoader = imageLoader;
        this.translateAngle = translateAngle;
        this.rangeFrom = rangeFrom;
        this.rangeTo = rangeTo;

        loadImages();
    }

    public MutableClipImageStickerDrawable(Context context, Bundle savedInstanceState, IAsyncImageLoader imageLoader) {
        super(context, savedInstanceState);

        Object obj;

        // Both URIs are required and a missing or non-Uri value throws, while the angle, range and
        // offset default to 0.
        obj = savedInstanceState.get(ARG_IMAGE_URI);
        if(!(obj instanceof Uri))
            throw new IllegalStateException("");
        this.imageUri = (Uri) obj;

        obj = savedInstanceState.get(ARG_OVERLAY_URI);
        if(!(obj instanceof Uri))
            throw new IllegalStateException("");

        this.overlayUri = (Uri) obj;

        this.translateAngle = savedInstanceState.getInt(ARG_TRANSLATE_ANGLE, 0);
        this.rangeFrom = savedInstanceState.getFloat(ARG_RANGE_FROM, 0);
        this.rangeTo = savedInstanceState.getFloat(ARG_RANGE_TO, 0);
        this.clipTranslateX = savedInstanceState.getFloat(ARG_CLIP_TRANSLATE_X, 0);
        this.clipTranslateY = savedInstanceState.getFloat(ARG_CLIP_TRANSLATE_Y, 0);

        this.imageLoader = imageLoader;

        loadImages();
    }

    /**
     * Copies bitmapPaint and adds a CLAMP shader for the overlay. A null bitmap clears clipBitmap
     * but keeps any previous clipPaint, and drawClipped checks clipBitmap, so nothing is drawn.
     */
    public static void applyClipBitmap(MutableClipImageStickerDrawable drawable, Bitmap bitmap) {
        drawable.clipBitmap = bitmap;
        if(drawable.clipBitmap != null) {
            drawable.clipPaint = new Paint(drawable.bitmapPaint);
            Shader shader = new BitmapShader(drawable.clipBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            drawable.clipPaint.setShader(shader);
        }
    }

    // Moves the limit slightly toward zero so the value stays inside it
    public static float insetLimit(float limit) {
        // For example, 0.3 becomes 0.29 and -0.3 becomes -0.29, while 0 stays 0 because its signum
        // is 0.
        float s = Math.signum(limit);
        return limit - s * 0.01f;
    }

    @Override
    public Bundle saveState() {
        // The base state goes in first and this sticker's keys are added to the same Bundle.
        Bundle args = super.saveState();

        args.putParcelable(ARG_IMAGE_URI, imageUri);
        args.putParcelable(ARG_OVERLAY_URI, overlayUri);
        args.putInt(ARG_TRANSLATE_ANGLE, translateAngle);
        args.putFloat(ARG_RANGE_FROM, rangeFrom);
        args.putFloat(ARG_RANGE_TO, rangeTo);
        args.putFloat(ARG_CLIP_TRANSLATE_X, clipTranslateX);
        args.putFloat(ARG_CLIP_TRANSLATE_Y, clipTranslateY);

        return args;
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    @Override
    public float getFixedScale() {
        return 1f;
    }

    public final void loadImages() {
        if(imageLoader == null)
            return;

        // The image and overlay loads are independent, and either may finish first.
        imageLoader.loadImage(imageUri, this, new IAsyncImageLoader.OnLoaded() {
            @Override
            public boolean interceptBitmap(Uri uri, Bitmap bitmap) {
                return false;
            }

            @Override
            public void onDrawableLoaded(Uri uri, Drawable drawable) {
                imageDrawable = drawable;
                // An intrinsic size of -1 means the drawable has no size of its own, so a square
                // aspect is used and the transform is left alone.
                if(imageDrawable.getIntrinsicWidth() == -1 || imageDrawable.getIntrinsicHeight() == -1) {
                    setAspectRatio(1f);
                } else {
                    imageBounds.right = imageDrawable.getIntrinsicWidth();
                    imageBounds.bottom = imageDrawable.getIntrinsicHeight();

                    // An 800x600 image gives an aspect ratio of about 1.333.
                    setAspectRatio(imageBounds.right / imageBounds.bottom);
                    updateTransform();
                }
                requestRedraw();
            }

            @Override
            public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
                if(bitmap.isRecycled())
                    throw new IllegalStateException(TAG + " Bitmap (" + imageUri.toString() + ") is recycled!");

                imageBitmap = bitmap;
                imageBounds.right = imageBitmap.getWidth();
                imageBounds.bottom = imageBitmap.getHeight();

                setAspectRatio(imageBounds.right / imageBounds.bottom);
                updateTransform();
                requestRedraw();
            }

            @Override
            public void onLoadFailed(Uri uri, Drawable errorDrawable) {
                // A failure clears both images but requests no redraw.
                imageDrawable = null;
                imageBitmap = null;
            }
        });

        imageLoader.loadImage(overlayUri, this, new IAsyncImageLoader.OnLoaded() {
            @Override
            public boolean interceptBitmap(Uri uri, Bitmap bitmap) {
                return false;
            }

            @Override
            public void onDrawableLoaded(Uri uri, Drawable drawable) {

            }

            @Override
            public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
                // Only bitmap results set the overlay; the drawable callback above ignores
                // drawable overlays.
                applyClipBitmap(MutableClipImageStickerDrawable.this, bitmap);
            }

            @Override
            public void onLoadFailed(Uri uri, Drawable errorDrawable) {
                applyClipBitmap(MutableClipImageStickerDrawable.this, null);
            }
        });
    }

    @Override
    public boolean onClipMove(float dx, float dy, MotionEvent event, Matrix scaleMatrix) {
        // The first clamp keeps the offset in range. For example, with a range of -0.5..0.5, an X
        // of 0.4 moved by dx 0.2 gives 0.6, which is clamped to 0.5.
        switch(translateAngle) {
            case 90:
            case 270:
                float y = Math.max(rangeFrom, Math.min(rangeTo, clipTranslateY + dy));
                clipTranslateY = y;
                break;
            default:
                float x = Math.max(rangeFrom, Math.min(rangeTo, clipTranslateX + dx));
                clipTranslateX = x;
                break;
        }

        // The second clamp applies the tighter paid-limit bounds on top of the range clamp.
        if(limitCallback != null) {
            boolean limitedFix = false;
            switch(translateAngle) {
                case 90:
                case 270:
                    if(clipTranslateY < minLimit) {
                        clipTranslateY = insetLimit(minLimit);
                        limitedFix = true;
                    } else if(clipTranslateY > maxLimit) {
                        clipTranslateY = insetLimit(maxLimit);
                        limitedFix = true;
                    }
                    break;
                default:
                    if (clipTranslateX < minLimit) {
                        clipTranslateX = insetLimit(minLimit);
                        limitedFix = true;
                    } else if (clipTranslateX > maxLimit) {
                        clipTranslateX = insetLimit(maxLimit);
                        limitedFix = true;
                    }
                    break;
            }

            // This runs on every move that crosses a limit, so the dialog can be requested
            // repeatedly. It is skipped when the fragment is dead.
            if(limitedFix) {
                NeuroPortraitLimitCallback callback = (NeuroPortraitLimitCallback)limitCallback;
                NeuroPortraitLayoutViewFragment fragment = callback.fragment;
                NeuroPortraitLayoutActivity activity = callback.activity;
                NeuroLayoutResources layoutResources = callback.layoutResources;
                if(!UtilsCommon.isDead(fragment)) {
                    fragment.state.limitReached = true;
                    NeuroProDialogFragment.showForLayout(activity, layoutResources.layout);
                }
            }
        }

        // Always reports the move as handled, whether or not the offset changed.
        return true;
    }

    @Override
    public void setImageLoader(IAsyncImageLoader loader) {
        // The same loader triggers no reload; a different one reloads both images.
        if(this.imageLoader == loader)
            return;
        this.imageLoader = loader;
        loadImages();
    }

    public void setLimit(float ratio, LimitCallback callback) {
        limitCallback = callback;
        // The callback is stored even when the ratio falls outside (0, 1]; in that case the limits
        // keep their previous values, which start at 0.
        if(callback == null || !(ratio > 0 && ratio <= 1f)) return;

        // Only angles 0 and 270 get a lower bound; for example, angle 0 with rangeFrom -1 and
        // ratio 0.5 gives minLimit -0.5.
        switch(translateAngle) {
            case 0:
            case 270:
                minLimit = rangeFrom * ratio;
                break;
            default:
                minLimit = -Float.MAX_VALUE;
                break;
        }

        // Only 90 and 180 get an upper bound, so an angle such as 45 leaves both sides unbounded.
        switch(translateAngle) {
            case 90:
            case 180:
                maxLimit = rangeTo * ratio;
                break;
            default:
                maxLimit = Float.MAX_VALUE;
                break;
        }
    }

    public void updateTransform() {
        if(imageBitmap != null) {
            // Has no effect while only a drawable is loaded, and drawImage recomputes this matrix
            // anyway.
            transformMatrix.setRectToRect(imageBounds, contentRect, Matrix.ScaleToFit.FILL);
        }
    }

    @Override
    public void drawClipped(Canvas canvas, Matrix canvasScaleMatrix, Matrix canvasMatrix) {
        PointF clipPosition = getClipPosition(canvasScaleMatrix, canvasMatrix);
        updateClip();

        boolean hasClip = isClipped();
        int state = canvas.save();

        if(hasClip) {
            // Pre-translating by the offset moves the clip window in sticker unit space before the
            // canvas scale is applied.
            transformMatrix.set(canvasScaleMatrix);
            transformMatrix.preTranslate(clipTranslateX, clipTranslateY);

            // Assumes that stickerClip is a PathClip whenever the sticker is clipped.
            Path clip = ((PathClip) stickerClip).getOriginalPath();
            clipPath.set(clip);
            // extend the clip on the side the image is moved out to
            switch(translateAngle) {
                case 0:
                    // After translation, an X offset of -0.3 puts this extra strip at 0.7..1.7, so
                    // the side the window slides toward stays open.
                    clipPath.addRect(1f, 0f, 2f, 1f, Path.Direction.CW);
                    break;
                case 90:
                    clipPath.addRect(0f, -1f, 1f, 0f, Path.Direction.CW);
                    break;
                case 180:
                    clipPath.addRect(-1f, 0f, 0f, 1f, Path.Direction.CW);
                    break;
                case 270:
                    clipPath.addRect(0f, 1f, 1f, 2f, Path.Direction.CW);
                    break;
            }

            clipPath.transform(transformMatrix);
            // The path is already in canvas coordinates here, which is why the clip is applied
            // before the canvas is scaled.
            canvas.clipPath(clipPath, Region.Op.INTERSECT);
        }

        // The image itself is drawn in unit space and does not move; only the clip window moves.
        canvas.concat(canvasScaleMatrix);

        drawImage(canvas, canvasScaleMatrix, canvasMatrix, clipPosition);

        // The clip is removed before the overlay is drawn, so the overlay is not clipped.
        canvas.restoreToCount(state);

        if(clipBitmap != null && clipPaint != null) {
            canvas.save();
            canvas.concat(canvasScaleMatrix);
            Shader s = clipPaint.getShader();
            // Maps overlay pixels onto the unit square and then shifts them by the offset; a
            // 500x500 overlay is scaled by 1/500. CLAMP repeats the edge pixels wherever the shift
            // exposes area past the bitmap.
            transformMatrix.setRectToRect(new RectF(0, 0, clipBitmap.getWidth(), clipBitmap.getHeight()), new RectF(0, 0, 1, 1), Matrix.ScaleToFit.FILL);

            transformMatrix.postTranslate(clipTranslateX, clipTranslateY);
            s.setLocalMatrix(transformMatrix);
            canvas.drawRect(0,0,1,1,clipPaint);

            canvas.restore();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void drawImage(Canvas canvas, Matrix canvasScaleMatrix, Matrix canvasMatrix, PointF clipPosition) {
        // A drawable takes priority over a bitmap. It is laid out as a square of
        // DisplayDimension.drawableSize and stretched into contentRect with FILL, which ignores
        // the aspect ratio.
        if(imageDrawable != null) {
            int size = DisplayDimension.drawableSize;
            drawBounds.set(0, 0, size, size);
            transformMatrix.setRectToRect(drawBounds, contentRect, Matrix.ScaleToFit.FILL);

            canvas.save();
            canvas.concat(transformMatrix);
            imageDrawable.setBounds(0, 0, size, size);
            imageDrawable.draw(canvas);
            canvas.restore();
        } else if(imageBitmap != null) {
            // The bitmap's pixel bounds are also stretched into contentRect with FILL.
            drawBounds.set(0,0,imageBitmap.getWidth(),imageBitmap.getHeight());
            transformMatrix.setRectToRect(drawBounds, contentRect, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(transformMatrix);
            canvas.drawBitmap(imageBitmap, 0,0,bitmapPaint);
            canvas.restore();
        }
    }

    /**
     * No selection frame or handles are drawn for this sticker.
     */
    @Override
    public void drawSelection(Canvas canvas, Matrix canvasScaleMatrix, Matrix canvasMatrix, boolean selected, boolean scalePivot) {

    }

    @Override
    public void resetTransform() {
        // Re-applies the image mapping after the base matrix is reset.
        resetMatrix(false);
        updateTransform();
    }

    @Override
    public float getMaxScale() {
        return 1f;
    }

    @Override
    public float getScaleStep() {
        // Above a scale factor of 10 the step shrinks; for example, at 20 it is 0.025.
        return  scaleFactor > 10 ? 0.5f / scaleFactor : 0.02f;
    }

    @Override
    public float getMinScale() {
        // Together with getMaxScale, this keeps the scale within 0.02..1.
        return 0.02f;
    }
}
