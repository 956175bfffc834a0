package com.velvador.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;

import com.velvador.stickers.models.Clip;
import com.velvador.stickers.models.ClipParams;
import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.models.StickerState;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * A sticker placed over the image of a StickersImageView. Its place is {@link #relativeRect}, in
 * relative coordinates of the image (0..1 on each side), turned by {@link #rotation} degrees about
 * its centre and mirrored when {@link #flipped}. The view draws it through a matrix that maps
 * relative coordinates to the screen (or to a result bitmap). The state is kept in a Bundle (see
 * {@link #saveState()}) and a sticker is rebuilt from one by {@link #fromBundle}.
 */
public abstract class StickerDrawable extends Drawable {
    public static final String TAG = UtilsCommon.getTag(StickerDrawable.class.getSimpleName());

    public static final int PAINT_FLAGS = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;

    /** Bits of {@link #fixedMask}: what the user may not change. */
    public static final int FIXED_MOVE = 1;
    public static final int FIXED_SCALE = 2;
    public static final int FIXED_ROTATE = 4;
    public static final int FIXED_REMOVE = 8;

    /** Bits of the status handed to {@link #notifyChanged(int)}. */
    public static final int CHANGED_CONTENT = 0x1;
    public static final int CHANGED_BOUNDS = 0x2;

    public final Context context;

    /** Place of the sticker in relative coordinates of the image. */
    public final RectF relativeRect = new RectF(0.3f, 0.3f, 0.7f, 0.7f);
    /** Where the content is drawn, in relative coordinates; follows relativeRect. */
    public final RectF contentRect = new RectF();
    /** The frame used for touches and the selection border, in relative coordinates. */
    public final RectF frame = new RectF();

    public float rotation;
    public float aspectRatio = -1f;
    public boolean flipped;
    public int priority;
    public long lastActionTime;
    public StickerState state = StickerState.Visible;
    public boolean hasFocusBorder = true;
    public boolean showBorder = true;
    public boolean hidden;
    public int fixedMask;
    public int alpha = 255;
    /** Order of the layers in a StickersImageView: set when the sticker is added or focused. */
    public long layerOrder;

    /** Size of the image the sticker is placed on, in pixels; null until the first draw. */
    public PointF viewportSize;
    /** Screen pixels per relative unit of the shorter image side, from the last draw. */
    public float scaleFactor = 1f;

    public final Paint stickerPaint = new Paint(PAINT_FLAGS);
    public final Paint bitmapPaint = new Paint(PAINT_FLAGS);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Clip stickerClip;
    public ClipParams clipParams;

    private static final Matrix IDENTITY = new Matrix();

    public final Matrix contentMatrix = new Matrix();
    private final Matrix tempMatrix = new Matrix();
    private final float[] tempPoint = new float[2];
    private final RectF tempRect = new RectF();

    public StickerDrawable(final Context context) {
        this.context = context;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xccffffff);
        borderPaint.setStrokeWidth(UtilsCommon.dpToPx(1.5f));
        resetMatrix(false);
    }

    public StickerDrawable(final Context context, final Bundle bundle) {
        this(context);
        if (bundle == null) return;
        bundle.setClassLoader(StickerDrawable.class.getClassLoader());
        final Object rect = bundle.get("rectangle");
        if (rect instanceof RectF) {
            relativeRect.set((RectF) rect);
        }
        final Object st = bundle.get("state");
        if (st instanceof StickerState) {
            state = (StickerState) st;
        }
        priority = bundle.getInt("priority", 0);
        lastActionTime = bundle.getLong("last_action_time", 0);
        hasFocusBorder = bundle.getBoolean("has_focus_border", true);
        aspectRatio = bundle.getFloat("aspect_ratio", -1f);
        rotation = bundle.getFloat("rotation", 0f);
        flipped = bundle.getBoolean("flipped", false);
        fixedMask = bundle.getInt("fixed_mask", 0);
        hidden = bundle.getBoolean("hidden", false);
        resetMatrix(false);
    }

    /** Builds the sticker of the kind the bundle names. */
    public static StickerDrawable fromBundle(final Context context, final Bundle bundle, final IAsyncImageLoader imageLoader) {
        bundle.setClassLoader(StickerKind.class.getClassLoader());
        final Object kindValue = bundle.get(StickerKind.EXTRA);
        final StickerKind kind = kindValue instanceof StickerKind ? (StickerKind) kindValue : StickerKind.Image;
        switch (kind) {
            case Text:
                return new TextStickerDrawable(context, bundle);
            case CropZone:
                return new CropZoneStickerDrawable(context, bundle);
            case CroppedImage:
                return new CroppedImageStickerDrawable(context, bundle, imageLoader);
            case Watermark:
                return new WatermarkStickerDrawable(context, bundle, imageLoader);
            case MutableClipImage:
                return new MutableClipImageStickerDrawable(context, bundle, imageLoader);
            case Image:
            default:
                return new ImageStickerDrawable(context, bundle, imageLoader);
        }
    }

    public abstract StickerKind getKind();

    /** The state that {@link #fromBundle} rebuilds the sticker from. */
    public Bundle saveState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(StickerKind.EXTRA, getKind());
        bundle.putParcelable("state", state);
        bundle.putInt("priority", priority);
        bundle.putLong("last_action_time", lastActionTime);
        bundle.putBoolean("has_focus_border", hasFocusBorder);
        bundle.putParcelable("rectangle", new RectF(relativeRect));
        bundle.putFloat("aspect_ratio", aspectRatio);
        bundle.putFloat("rotation", rotation);
        bundle.putBoolean("flipped", flipped);
        bundle.putInt("fixed_mask", fixedMask);
        bundle.putBoolean("hidden", hidden);
        return bundle;
    }

    public Bundle toBundle() {
        return saveState();
    }

    // ------------------------------------------------------------------ geometry

    public RectF getRect() {
        return new RectF(relativeRect);
    }

    public void setRect(final RectF rect) {
        relativeRect.set(rect);
        resetMatrix(true);
    }

    public void setRelativeBounds(final float left, final float top, final float right, final float bottom) {
        relativeRect.set(left, top, right, bottom);
        resetMatrix(true);
    }

    /** The crop of the content, relative to the content; null when the content is not cropped. */
    public RectF getCropRect() {
        return null;
    }

    /** Brings contentRect and frame back to relativeRect; optionally reports the change. */
    public void resetMatrix(final boolean notify) {
        contentRect.set(relativeRect);
        frame.set(relativeRect);
        if (notify) {
            notifyChanged(CHANGED_BOUNDS);
        }
    }

    /** Undoes rotation and mirroring. */
    public void resetTransform() {
        rotation = 0;
        flipped = false;
        resetMatrix(true);
    }

    /**
     * Recomputes the place of stickers that follow the image (e.g. a watermark); returns the
     * CHANGED_* bits. A plain sticker keeps its place.
     */
    public int updateBounds(final boolean safeUpdate) {
        return 0;
    }

    /** The frame turned by the rotation: its bounding box in relative coordinates. */
    public RectF getBoundsRect() {
        final RectF out = new RectF(frame);
        getContentMatrix(tempMatrix);
        tempMatrix.mapRect(out);
        return out;
    }

    /** Rotation about the centre of the frame, then mirroring. */
    public Matrix getContentMatrix(final Matrix out) {
        out.reset();
        final float cx = frame.centerX();
        final float cy = frame.centerY();
        if (flipped) {
            out.postScale(-1, 1, cx, cy);
        }
        if (rotation != 0) {
            out.postRotate(rotation, cx, cy);
        }
        return out;
    }

    /** Where the clip is placed, in screen coordinates: the frame centre mapped by the matrix. */
    public PointF getClipPosition(final Matrix canvasScaleMatrix, final Matrix canvasMatrix) {
        tempPoint[0] = frame.centerX();
        tempPoint[1] = frame.centerY();
        if (canvasScaleMatrix != null) {
            canvasScaleMatrix.mapPoints(tempPoint);
        }
        return new PointF(tempPoint[0], tempPoint[1]);
    }

    /**
     * True when the screen point (x, y) falls in the given frame of this sticker; matrix maps
     * relative coordinates to the screen.
     */
    public boolean hitTest(final RectF frame, final float x, final float y, final Matrix matrix) {
        tempMatrix.reset();
        if (matrix != null && !matrix.invert(tempMatrix)) {
            return false;
        }
        tempPoint[0] = x;
        tempPoint[1] = y;
        tempMatrix.mapPoints(tempPoint);
        // undo the sticker's own rotation and mirroring
        final Matrix content = getContentMatrix(new Matrix());
        final Matrix inverse = new Matrix();
        if (content.invert(inverse)) {
            inverse.mapPoints(tempPoint);
        }
        return frame.contains(tempPoint[0], tempPoint[1]);
    }

    public boolean contains(final float x, final float y, final Matrix matrix) {
        return hitTest(frame, x, y, matrix);
    }

    // ------------------------------------------------------------------ state

    public boolean isFixed() {
        return (fixedMask & FIXED_MOVE) != 0;
    }

    public boolean isScaleEnabled() {
        return (fixedMask & FIXED_SCALE) == 0;
    }

    public boolean isRotateEnabled() {
        return (fixedMask & FIXED_ROTATE) == 0;
    }

    public void setState(final StickerState state) {
        this.state = state != null ? state : StickerState.Visible;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSelectable() {
        return !hidden && state != StickerState.NonFocusable;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public int getLayerIndex() {
        return priority;
    }

    public boolean isClipped() {
        return stickerClip != null;
    }

    public void setClip(final Clip clip) {
        stickerClip = clip;
        updateClip();
        notifyChanged(CHANGED_CONTENT);
    }

    public void setClipParams(final ClipParams params) {
        clipParams = params;
        updateClip();
    }

    /** Hands the clip params on to the clip. */
    public void updateClip() {
        if (stickerClip != null && clipParams != null) {
            stickerClip.setClipParams(clipParams);
        }
    }

    public void setImageLoader(final IAsyncImageLoader imageLoader) {
    }

    /** Width over height of the content; -1 when unknown. */
    public void setAspectRatio(final float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void requestRedraw() {
        invalidateSelf();
    }

    /** Tells the view that the sticker changed, so it is drawn again. */
    public void notifyChanged(final int status) {
        lastActionTime = System.currentTimeMillis();
        invalidateSelf();
    }

    // ------------------------------------------------------------------ scale limits

    /** A scale the sticker keeps whatever the gestures do; 0 when it may be scaled. */
    public float getFixedScale() {
        return 0f;
    }

    /** Largest side, relative to the image. */
    public float getMaxScale() {
        return 4f;
    }

    /** Smallest side, relative to the image. */
    public float getMinScale() {
        return 0.05f;
    }

    public float getScaleStep() {
        return 0.02f;
    }

    // ------------------------------------------------------------------ gestures

    /** A touch on the sticker; returns true when the sticker consumed it. */
    public boolean onTouch(final float x, final float y, final MotionEvent event, final Matrix imageMatrix) {
        return false;
    }

    /** Moves the sticker by (dx, dy) relative units. */
    public boolean onMove(final float dx, final float dy) {
        if (isFixed()) return false;
        relativeRect.offset(dx, dy);
        resetMatrix(true);
        return true;
    }

    /** Moves what is shown inside the clip; a plain sticker has nothing to move. */
    public boolean onClipMove(final float dx, final float dy, final MotionEvent event, final Matrix scaleMatrix) {
        return false;
    }

    /** Scales about (px, py), in relative coordinates, within the scale limits. */
    public boolean onScale(final float px, final float py, final float factor, final boolean commit) {
        if (!isScaleEnabled() || getFixedScale() > 0 || factor <= 0) return false;
        final float size = Math.max(relativeRect.width(), relativeRect.height());
        float f = factor;
        if (size * f > getMaxScale()) f = getMaxScale() / size;
        if (size * f < getMinScale()) f = getMinScale() / size;
        tempMatrix.setScale(f, f, px, py);
        tempRect.set(relativeRect);
        tempMatrix.mapRect(tempRect);
        relativeRect.set(tempRect);
        resetMatrix(true);
        return true;
    }

    /** Turns by angle degrees; the pivot is the sticker centre. */
    public boolean onRotate(final float px, final float py, final float angle, final boolean commit) {
        if (!isRotateEnabled()) return false;
        rotation = (rotation + angle) % 360f;
        notifyChanged(CHANGED_BOUNDS);
        return true;
    }

    // ------------------------------------------------------------------ drawing

    /**
     * Draws the sticker. canvasScaleMatrix maps relative coordinates to the canvas, canvasMatrix
     * is its inverse (or the view's own matrix), viewSize the size of the image in pixels.
     */
    public void draw(final Canvas canvas, final Matrix canvasScaleMatrix, final Matrix canvasMatrix, final PointF viewSize) {
        if (isHidden()) return;
        if (viewSize != null) {
            viewportSize = viewSize;
        }
        drawClipped(canvas, canvasScaleMatrix, canvasMatrix);
    }

    /** Draws the content clipped to the sticker's clip, in the sticker's frame. */
    public void drawClipped(final Canvas canvas, final Matrix canvasScaleMatrix, final Matrix canvasMatrix) {
        final PointF clipPosition = getClipPosition(canvasScaleMatrix, canvasMatrix);
        updateClip();
        final int save = canvas.save();
        if (canvasScaleMatrix != null) {
            canvas.concat(canvasScaleMatrix);
            tempRect.set(0, 0, 1, 1);
            canvasScaleMatrix.mapRect(tempRect);
            scaleFactor = Math.min(tempRect.width(), tempRect.height());
        }
        if (isClipped()) {
            stickerClip.doClip(canvas, IDENTITY, Region.Op.INTERSECT);
        }
        canvas.concat(getContentMatrix(tempMatrix));
        drawImage(canvas, canvasScaleMatrix, canvasMatrix, clipPosition);
        canvas.restoreToCount(save);
    }

    /** Draws the content into contentRect; the canvas is in relative coordinates. */
    public void drawImage(final Canvas canvas, final Matrix canvasScaleMatrix, final Matrix canvasMatrix, final PointF clipPosition) {
    }

    /** Draws the border of a selected sticker, in screen coordinates. */
    public void drawSelection(final Canvas canvas, final Matrix canvasScaleMatrix, final Matrix canvasMatrix,
                              final boolean selected, final boolean scalePivot) {
        if (!selected || !showBorder || !hasFocusBorder || isHidden()) return;
        final float[] corners = {frame.left, frame.top, frame.right, frame.top,
                frame.right, frame.bottom, frame.left, frame.bottom};
        getContentMatrix(tempMatrix).mapPoints(corners);
        if (canvasScaleMatrix != null) {
            canvasScaleMatrix.mapPoints(corners);
        }
        for (int i = 0; i < 4; i++) {
            final int j = (i + 1) % 4;
            canvas.drawLine(corners[i * 2], corners[i * 2 + 1], corners[j * 2], corners[j * 2 + 1], borderPaint);
        }
    }

    /** Draws into a bitmap: matrix maps relative coordinates to the bitmap, inverse back. */
    public void drawScaled(final Canvas canvas, final Matrix matrix, final Matrix inverse) {
        final RectF size = new RectF(0, 0, 1, 1);
        matrix.mapRect(size);
        draw(canvas, matrix, inverse, new PointF(size.width(), size.height()));
    }

    @Override
    public void draw(final Canvas canvas) {
        final RectF b = new RectF(getBounds());
        final Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, 1, 1), b, Matrix.ScaleToFit.FILL);
        final Matrix inverse = new Matrix();
        m.invert(inverse);
        draw(canvas, m, inverse, new PointF(b.width(), b.height()));
    }

    @Override
    public void setAlpha(final int alpha) {
        this.alpha = alpha;
        stickerPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        stickerPaint.setColorFilter(colorFilter);
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
