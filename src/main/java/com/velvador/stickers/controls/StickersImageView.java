package com.velvador.stickers.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.velvador.stickers.models.ClipParams;
import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.models.StickerState;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Shows an image with stickers over it. The image is fitted into the view (less its padding and
 * {@link #getImagePadding()}) and may be zoomed and panned; stickers are placed in relative
 * coordinates of the image and can be focused, moved, scaled, turned and deleted by touch. In
 * paint mode single-finger touches go to a {@link StickersPainter} instead.
 * <p>
 * {@link #stickers} is ordered from the top layer down: the first sticker is drawn last.
 */
public class StickersImageView extends ImageView {
    public static final String TAG = UtilsCommon.getTag(StickersImageView.class.getSimpleName());

    /** What happens to the stickers; every callback has an empty default. */
    public interface OnStickerStateChangeListener {
        default void onStickerAdded(StickerDrawable sticker) {
        }

        default void onStickerRemoved(StickerDrawable sticker) {
        }

        /** The user deleted the sticker (its delete corner); the view removes it afterwards if still there. */
        default void onStickerDeleted(StickerDrawable sticker) {
        }

        default void onStickersCleared() {
        }

        default void onStickerClicked(StickerDrawable sticker) {
        }

        default void onStickerDoubleTapped(StickerDrawable sticker) {
        }

        default void onDoubleTap(MotionEvent event) {
        }

        default void onCanvasTapped() {
        }

        default void onStickerFocusChanged(StickerDrawable sticker, boolean hasFocus) {
        }

        default void onStickerFocused(StickerDrawable sticker, boolean tap) {
            onStickerFocusChanged(sticker, true);
        }

        default void onFocusCleared() {
            onStickerFocusChanged(null, false);
        }

        default void onStickerChanged(StickerDrawable sticker, boolean tap) {
        }

        default void onStickerTouched(StickerDrawable sticker) {
        }

        default void onStickerReleased(StickerDrawable sticker) {
        }

        default void onTouchFinished() {
        }

        default void onStickerVisibilityChanged(StickerDrawable sticker, boolean visible) {
        }

        /** Offered every touch first; returning true keeps it from the view. */
        default boolean onStickerTouch(MotionEvent event) {
            return false;
        }

        default boolean onInterceptTouch(MotionEvent event) {
            return onStickerTouch(event);
        }
    }

    public interface OnZoomChangeListener {
        void onZoomChanged(float zoom);
    }

    /** The area the image is fitted into changed (the view was resized or the padding changed). */
    public interface OnImagePaddingChangeListener {
        void onImagePaddingChanged();
    }

    private static final float CORNER_TOUCH_DP = 24f;
    private static final Comparator<StickerDrawable> LAYER_ORDER = (a, b) -> {
        final boolean wa = a.getKind() == StickerKind.Watermark;
        final boolean wb = b.getKind() == StickerKind.Watermark;
        if (wa != wb) return wa ? -1 : 1;
        if (a.priority != b.priority) return a.priority > b.priority ? -1 : 1;
        if (a.layerOrder != b.layerOrder) return a.layerOrder > b.layerOrder ? -1 : 1;
        return Integer.compare(System.identityHashCode(b), System.identityHashCode(a));
    };

    public final TreeSet<StickerDrawable> stickers = new TreeSet<>(LAYER_ORDER);
    public StickerDrawable currentSticker;
    public IAsyncImageLoader imageLoader;
    public Drawable imageDrawable;
    public int imageWidth;
    public int imageHeight;
    public ClipParams clipParams;

    public boolean doubleTapZoomEnabled;
    /** Set to have the zoom reset when the next image arrives. */
    public boolean resetPending;
    public boolean stickerSelectionEnabled = true;

    private Uri imageUri;
    private final RectF imagePadding = new RectF();
    private RectF cropRect;
    private boolean supportZoom = true;
    private boolean interactive = true;
    private boolean stickersEditable = true;
    private boolean activeCornerEnabled = true;
    private boolean clipImageBounds;
    private boolean drawBackground = true;
    private boolean animateImageChanging;
    private boolean maskMode;
    private float maxScale = 4f;
    private float zoom = 1f;
    private long layerCounter;

    private StickersPainter painter;
    private boolean paintMode;
    private boolean painting;

    private OnStickerStateChangeListener stickerListener;
    private OnZoomChangeListener zoomListener;
    private OnImagePaddingChangeListener paddingListener;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final Matrix relativeMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final float[] point = new float[2];

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private StickerDrawable touchedSticker;
    private boolean transforming;
    private boolean multiTouch;
    private float lastX, lastY;
    private float lastAngle = Float.NaN;

    public StickersImageView(Context context) {
        this(context, null);
    }

    public StickersImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickersImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                final StickerDrawable sticker = findStickerAt(e.getX(), e.getY());
                if (stickerListener != null) {
                    if (sticker != null) stickerListener.onStickerDoubleTapped(sticker);
                    stickerListener.onDoubleTap(e);
                } else if (doubleTapZoomEnabled) {
                    zoomAt(e);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return onPinch(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            }
        });
        if (imageDrawable != null) {
            // an android:src image, set before this view was ready
            setImageDrawable(imageDrawable);
        }
    }

    // ------------------------------------------------------------------ settings

    public void setOnStickerStateChangeListener(OnStickerStateChangeListener listener) {
        stickerListener = listener;
    }

    public void setOnZoomChangeListener(OnZoomChangeListener listener) {
        zoomListener = listener;
    }

    public void setOnImagePaddingChangeListener(OnImagePaddingChangeListener listener) {
        paddingListener = listener;
    }

    public void setSupportZoom(boolean support) {
        supportZoom = support;
        doubleTapZoomEnabled = support;
        if (!support) reset();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setStickersEditable(boolean editable) {
        stickersEditable = editable;
        if (!editable) clearFocusedSticker();
    }

    public void setFocusableStickers(boolean focusable) {
        stickerSelectionEnabled = focusable;
        if (!focusable) clearFocusedSticker();
    }

    public void setActiveCornerEnable(boolean enable) {
        activeCornerEnabled = enable;
    }

    public void setClipImageBounds(boolean clip) {
        clipImageBounds = clip;
        invalidate();
    }

    public void setDrawBackground(boolean draw) {
        drawBackground = draw;
        invalidate();
    }

    public void setAnimateImageChanging(boolean animate) {
        animateImageChanging = animate;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = Math.max(1f, maxScale);
    }

    public void setMaskMode(boolean maskMode) {
        this.maskMode = maskMode;
        invalidate();
    }

    public void setClipParams(ClipParams clipParams) {
        this.clipParams = clipParams;
        for (StickerDrawable sticker : stickers) {
            sticker.setClipParams(clipParams);
        }
        invalidate();
    }

    /** Limits drawing to the crop, in relative coordinates; null draws everything. */
    public void setCropRectF(RectF crop) {
        cropRect = crop != null ? new RectF(crop) : null;
        invalidate();
    }

    /** Paint mode hands single-finger touches to the painter. */
    public void setIsPaintMode(boolean paintMode, StickersPainter painter) {
        this.paintMode = paintMode;
        this.painter = painter;
        if (paintMode) clearFocusedSticker();
        invalidate();
    }

    public RectF getImagePadding() {
        return imagePadding;
    }

    public float getZoomScale() {
        return zoom;
    }

    // ------------------------------------------------------------------ image

    public IAsyncImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(IAsyncImageLoader loader) {
        imageLoader = loader;
        for (StickerDrawable sticker : stickers) {
            sticker.setImageLoader(loader);
        }
        if (imageUri != null && imageDrawable == null) {
            loadImage();
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /** Shows the image at the uri, loaded through the image loader; null clears the image. */
    public void setImageUri(Uri uri) {
        imageUri = uri;
        if (uri == null) {
            setImageDrawable(null);
            return;
        }
        loadImage();
    }

    private void loadImage() {
        if (imageLoader == null) return;
        final Uri uri = imageUri;
        imageLoader.loadImage(uri, null, new IAsyncImageLoader.OnLoaded() {
            @Override
            public void onDrawableLoaded(Uri loaded, Drawable drawable) {
                if (UtilsCommon.areEqual(uri, imageUri)) setImageDrawable(drawable);
            }

            @Override
            public void onBitmapLoaded(Uri loaded, Bitmap bitmap) {
                if (UtilsCommon.areEqual(uri, imageUri)) {
                    setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            }
        });
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (stickers == null) {
            // called by ImageView's constructor for android:src, before this view is set up
            super.setImageDrawable(drawable);
            imageDrawable = drawable;
            return;
        }
        final boolean changed = drawable != imageDrawable;
        imageDrawable = drawable;
        super.setImageDrawable(drawable);
        if (drawable != null) {
            final int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : drawable.getBounds().width();
            final int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : drawable.getBounds().height();
            if (w > 0 && h > 0) {
                imageWidth = w;
                imageHeight = h;
            }
        }
        if (resetPending) {
            resetPending = false;
            reset();
        }
        updateMatrices();
        if (changed && animateImageChanging && drawable != null) {
            final ValueAnimator fade = ValueAnimator.ofInt(0, 255);
            fade.setDuration(200);
            fade.addUpdateListener(a -> {
                if (imageDrawable == drawable) {
                    drawable.setAlpha((Integer) a.getAnimatedValue());
                    invalidate();
                }
            });
            fade.start();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrices();
        if (paddingListener != null) paddingListener.onImagePaddingChanged();
    }

    /** Fits the image into the content area, then applies the zoom. */
    private void updateMatrices() {
        final float left = getPaddingLeft() + imagePadding.left;
        final float top = getPaddingTop() + imagePadding.top;
        final float right = getWidth() - getPaddingRight() - imagePadding.right;
        final float bottom = getHeight() - getPaddingBottom() - imagePadding.bottom;
        baseMatrix.reset();
        if (imageWidth > 0 && imageHeight > 0 && right > left && bottom > top) {
            baseMatrix.setRectToRect(new RectF(0, 0, imageWidth, imageHeight), new RectF(left, top, right, bottom),
                    Matrix.ScaleToFit.CENTER);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        relativeMatrix.setScale(Math.max(1, imageWidth), Math.max(1, imageHeight));
        relativeMatrix.postConcat(drawMatrix);
        relativeMatrix.invert(inverseMatrix);
        imageRect.set(0, 0, 1, 1);
        relativeMatrix.mapRect(imageRect);
    }

    /**
     * The matrix from relative coordinates of the image to the view; with withoutZoom true the
     * zoom is left out.
     */
    public Matrix getDrawMatrix(boolean withoutZoom) {
        updateMatrices();
        final Matrix out = new Matrix();
        out.setScale(Math.max(1, imageWidth), Math.max(1, imageHeight));
        out.postConcat(withoutZoom ? baseMatrix : drawMatrix);
        return out;
    }

    /** The matrix a sticker layer is drawn with; every layer follows the image. */
    public Matrix getLayerMatrix(int layerIndex) {
        return getDrawMatrix(false);
    }

    /** Places an overlay image view so that its picture covers this view's image exactly. */
    public void alignOverlay(ImageView overlay) {
        final Drawable d = overlay.getDrawable();
        updateMatrices();
        overlay.setScaleType(ScaleType.MATRIX);
        final Matrix m = new Matrix();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), imageRect, Matrix.ScaleToFit.FILL);
        }
        m.postTranslate(getLeft() - overlay.getLeft(), getTop() - overlay.getTop());
        overlay.setImageMatrix(m);
    }

    // ------------------------------------------------------------------ zoom

    /** Back to the whole image. */
    public void reset() {
        zoomMatrix.reset();
        setZoom(1f);
        updateMatrices();
        invalidate();
    }

    private void setZoom(float value) {
        if (value != zoom) {
            zoom = value;
            if (zoomListener != null) zoomListener.onZoomChanged(zoom);
        }
    }

    /** Zooms in twice at the tapped point, or back out when zoomed in. */
    public void zoomAt(MotionEvent event) {
        if (zoom > 1.01f) {
            reset();
        } else {
            zoomBy(Math.min(2f, maxScale), event.getX(), event.getY());
        }
    }

    private void zoomBy(float factor, float px, float py) {
        final float target = Math.max(1f, Math.min(maxScale, zoom * factor));
        factor = target / zoom;
        zoomMatrix.postScale(factor, factor, px, py);
        setZoom(target);
        clampPan();
        updateMatrices();
        invalidate();
    }

    /** Keeps the zoomed image covering the area it covered unzoomed. */
    private void clampPan() {
        if (zoom <= 1f) {
            zoomMatrix.reset();
            return;
        }
        final RectF base = new RectF(0, 0, imageWidth, imageHeight);
        baseMatrix.mapRect(base);
        final RectF zoomed = new RectF(base);
        zoomMatrix.mapRect(zoomed);
        float dx = 0, dy = 0;
        if (zoomed.left > base.left) dx = base.left - zoomed.left;
        if (zoomed.right < base.right) dx = base.right - zoomed.right;
        if (zoomed.top > base.top) dy = base.top - zoomed.top;
        if (zoomed.bottom < base.bottom) dy = base.bottom - zoomed.bottom;
        zoomMatrix.postTranslate(dx, dy);
    }

    // ------------------------------------------------------------------ stickers

    public TreeSet<StickerDrawable> getStickers() {
        return stickers;
    }

    public int getStickersCount() {
        return stickers.size();
    }

    public int getImageStickersCount() {
        int n = 0;
        for (StickerDrawable s : stickers) {
            if (s instanceof ImageStickerDrawable) n++;
        }
        return n;
    }

    /** Adds the sticker on top; with focus true it takes the focus. */
    public void addSticker(StickerDrawable sticker, boolean focus) {
        if (sticker == null) return;
        sticker.layerOrder = ++layerCounter;
        sticker.setCallback(this);
        if (imageLoader != null) sticker.setImageLoader(imageLoader);
        if (clipParams != null) sticker.setClipParams(clipParams);
        if (imageWidth > 0 && imageHeight > 0) {
            sticker.viewportSize = new PointF(imageWidth, imageHeight);
        }
        sticker.updateBounds(true);
        stickers.add(sticker);
        if (stickerListener != null) stickerListener.onStickerAdded(sticker);
        if (focus || sticker.state == StickerState.Focused) {
            focusSticker(sticker, false);
        }
        invalidate();
    }

    public void removeSticker(StickerDrawable sticker) {
        if (sticker == null || !stickers.remove(sticker)) return;
        if (sticker == currentSticker) {
            currentSticker = null;
            if (stickerListener != null) stickerListener.onFocusCleared();
        }
        sticker.setCallback(null);
        if (stickerListener != null) stickerListener.onStickerRemoved(sticker);
        invalidate();
    }

    public void clearStickers() {
        for (StickerDrawable s : stickers) s.setCallback(null);
        stickers.clear();
        currentSticker = null;
        if (stickerListener != null) stickerListener.onStickersCleared();
        invalidate();
    }

    public StickerDrawable getFocusedSticker() {
        return currentSticker;
    }

    public boolean isStickerSelected() {
        return currentSticker != null;
    }

    /** Focuses the sticker and brings it to the top layer; tap tells whether a touch did it. */
    public void focusSticker(StickerDrawable sticker, boolean tap) {
        if (sticker == null) {
            clearFocusedSticker();
            return;
        }
        if (currentSticker != null && currentSticker != sticker) {
            currentSticker.setState(StickerState.Visible);
        }
        if (stickers.remove(sticker)) {
            sticker.layerOrder = ++layerCounter;
            stickers.add(sticker);
        }
        currentSticker = sticker;
        sticker.setState(StickerState.Focused);
        if (stickerListener != null) stickerListener.onStickerFocused(sticker, tap);
        invalidate();
    }

    /** Drops the focus; false when no sticker had it. */
    public boolean clearFocusedSticker() {
        if (currentSticker == null) return false;
        currentSticker.setState(StickerState.Visible);
        currentSticker = null;
        if (stickerListener != null) stickerListener.onFocusCleared();
        invalidate();
        return true;
    }

    /** The user deletes the focused sticker. */
    public void deleteFocusedSticker() {
        final StickerDrawable sticker = currentSticker;
        if (sticker == null || (sticker.fixedMask & StickerDrawable.FIXED_REMOVE) != 0) return;
        if (stickerListener != null) stickerListener.onStickerDeleted(sticker);
        removeSticker(sticker);
    }

    /** Moves the sticker to the middle of the part of the image in view. */
    public void centerSticker(StickerDrawable sticker) {
        updateMatrices();
        point[0] = getWidth() / 2f;
        point[1] = getHeight() / 2f;
        inverseMatrix.mapPoints(point);
        final RectF rect = sticker.getRect();
        rect.offset(point[0] - rect.centerX(), point[1] - rect.centerY());
        sticker.setRect(rect);
    }

    /** The top selectable sticker under the view point; null when there is none. */
    public StickerDrawable findStickerAt(float x, float y) {
        updateMatrices();
        for (StickerDrawable sticker : stickers) {
            if (sticker.isSelectable() && sticker.hitTest(sticker.frame, x, y, relativeMatrix)) {
                return sticker;
            }
        }
        return null;
    }

    public boolean hasActiveTransform() {
        return transforming;
    }

    /** Ends a move, scale or turn in progress and reports the change. */
    public void finishTransform() {
        if (!transforming) return;
        transforming = false;
        final StickerDrawable sticker = touchedSticker;
        if (sticker != null && stickerListener != null) {
            stickerListener.onStickerChanged(sticker, false);
        }
    }

    // ------------------------------------------------------------------ state

    /** Puts the stickers' bundles under "stickers" and the image uri under "image_uri". */
    public void saveState(Bundle out) {
        final ArrayList<Bundle> list = new ArrayList<>();
        final Iterator<StickerDrawable> it = stickers.descendingIterator();
        while (it.hasNext()) {
            final Bundle b = it.next().toBundle();
            if (b != null) list.add(b);
        }
        out.putParcelableArrayList("stickers", list);
        if (imageUri != null) out.putParcelable("image_uri", imageUri);
    }

    /** Replaces the stickers, and the image when it names another, with those of a bundle written by saveState. */
    public void restoreState(Bundle in) {
        clearStickers();
        if (in == null) return;
        in.setClassLoader(StickerKind.class.getClassLoader());
        final Uri uri = in.getParcelable("image_uri");
        if (uri != null && !uri.equals(imageUri)) setImageUri(uri);
        final ArrayList<Bundle> list = in.getParcelableArrayList("stickers");
        if (list == null) return;
        for (Bundle b : list) {
            try {
                addSticker(StickerDrawable.fromBundle(getContext(), b, imageLoader), false);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Removes the stickers and the zoom. */
    public void resetState() {
        clearStickers();
        reset();
    }

    /** Adds text stickers from their bundles. */
    public void addTextModels(ArrayList<Bundle> textModels) {
        if (textModels == null) return;
        for (Bundle b : textModels) {
            addSticker(StickerDrawable.fromBundle(getContext(), new Bundle(b), imageLoader), false);
        }
    }

    /** The bundles of the text stickers in a state written by saveState; null when there are none. */
    public static ArrayList<Bundle> extractTextModels(Bundle state) {
        if (state == null) return null;
        state.setClassLoader(StickerKind.class.getClassLoader());
        final ArrayList<Bundle> list = state.getParcelableArrayList("stickers");
        if (list == null) return null;
        final ArrayList<Bundle> texts = new ArrayList<>();
        for (Bundle b : list) {
            if (b == null) continue;
            b.setClassLoader(StickerKind.class.getClassLoader());
            if (b.get(StickerKind.EXTRA) == StickerKind.Text) texts.add(b);
        }
        return texts.isEmpty() ? null : texts;
    }

    /** A state holding only the given sticker bundles. */
    public static Bundle textModelsToBundle(ArrayList<Bundle> textModels) {
        final Bundle b = new Bundle();
        b.putParcelableArrayList("stickers", textModels != null ? new ArrayList<>(textModels) : new ArrayList<>());
        return b;
    }

    /** No sticker of a stored state comes back focused. */
    public static void sanitizeExtras(Bundle state) {
        if (state == null) return;
        state.setClassLoader(StickerKind.class.getClassLoader());
        final ArrayList<Bundle> list = state.getParcelableArrayList("stickers");
        if (list == null) return;
        for (Bundle b : list) {
            if (b == null) continue;
            b.setClassLoader(StickerState.class.getClassLoader());
            if (b.get("state") == StickerState.Focused) {
                b.putParcelable("state", StickerState.Visible);
            }
        }
    }

    // ------------------------------------------------------------------ drawing

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // the image, the stickers and the drawables inside them (e.g. animated GIF stickers)
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who instanceof StickerDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateMatrices();
        final int save = canvas.save();
        if (cropRect != null) {
            final RectF crop = new RectF(cropRect);
            relativeMatrix.mapRect(crop);
            canvas.clipRect(crop);
        }
        if (drawBackground && imageDrawable != null && imageWidth > 0 && imageHeight > 0) {
            final int s = canvas.save();
            canvas.concat(drawMatrix);
            imageDrawable.setBounds(0, 0, imageWidth, imageHeight);
            imageDrawable.draw(canvas);
            canvas.restoreToCount(s);
        }
        if (clipImageBounds) {
            canvas.clipRect(imageRect);
        }
        final PointF viewSize = new PointF(Math.max(1, imageWidth), Math.max(1, imageHeight));
        final Iterator<StickerDrawable> it = stickers.descendingIterator();
        while (it.hasNext()) {
            final StickerDrawable sticker = it.next();
            sticker.draw(canvas, relativeMatrix, inverseMatrix, viewSize);
        }
        if (painter != null && (paintMode || maskMode)) {
            painter.draw(canvas, relativeMatrix, drawMatrix, relativeMatrix);
        }
        if (currentSticker != null && stickersEditable) {
            currentSticker.drawSelection(canvas, relativeMatrix, inverseMatrix, true, transforming);
        }
        canvas.restoreToCount(save);
    }

    // ------------------------------------------------------------------ touch

    private PointF toRelative(float x, float y) {
        point[0] = x;
        point[1] = y;
        inverseMatrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    private boolean isOnDeleteCorner(StickerDrawable sticker, float x, float y) {
        if (!activeCornerEnabled || sticker == null) return false;
        final float[] corner = {sticker.frame.right, sticker.frame.top};
        sticker.getContentMatrix(new Matrix()).mapPoints(corner);
        relativeMatrix.mapPoints(corner);
        return Math.hypot(corner[0] - x, corner[1] - y) <= UtilsCommon.dpToPx(CORNER_TOUCH_DP);
    }

    private void onTap(MotionEvent e) {
        if (currentSticker != null && stickersEditable && isOnDeleteCorner(currentSticker, e.getX(), e.getY())) {
            deleteFocusedSticker();
            return;
        }
        final StickerDrawable sticker = stickerSelectionEnabled ? findStickerAt(e.getX(), e.getY()) : null;
        if (sticker != null) {
            if (stickerListener != null) stickerListener.onStickerClicked(sticker);
            if (stickersEditable && sticker != currentSticker) focusSticker(sticker, true);
        } else {
            clearFocusedSticker();
            if (stickerListener != null) stickerListener.onCanvasTapped();
        }
    }

    private boolean onPinch(float fx, float fy, float factor) {
        if (touchedSticker != null && stickersEditable && !paintMode) {
            final RectF frame = touchedSticker.frame;
            transforming |= touchedSticker.onScale(frame.centerX(), frame.centerY(), factor, false);
            invalidate();
            return true;
        }
        if (supportZoom) {
            zoomBy(factor, fx, fy);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive) return false;
        if (stickerListener != null && stickerListener.onInterceptTouch(event)) return true;
        updateMatrices();
        final int action = event.getActionMasked();
        final float x = event.getX();
        final float y = event.getY();

        if (paintMode && painter != null) {
            if (action == MotionEvent.ACTION_POINTER_DOWN && painting) {
                painter.onTouchCancel();
                painting = false;
                multiTouch = true;
            }
            if (!multiTouch && event.getPointerCount() == 1) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        painting = true;
                        painter.onTouchDown(toRelative(x, y));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (painting) painter.onTouchMove(toRelative(x, y));
                        break;
                    case MotionEvent.ACTION_UP:
                        if (painting) painter.onTouchUp();
                        painting = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (painting) painter.onTouchCancel();
                        painting = false;
                        break;
                }
                invalidate();
                return true;
            }
            if (supportZoom) scaleDetector.onTouchEvent(event);
            handlePan(event, action, x, y);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) multiTouch = false;
            return true;
        }

        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                multiTouch = false;
                lastAngle = Float.NaN;
                touchedSticker = null;
                if (stickersEditable && stickerSelectionEnabled) {
                    final StickerDrawable focused = currentSticker;
                    if (focused != null && focused.hitTest(focused.frame, x, y, relativeMatrix)) {
                        touchedSticker = focused;
                    } else {
                        touchedSticker = findStickerAt(x, y);
                    }
                }
                if (touchedSticker != null) {
                    final PointF p = toRelative(x, y);
                    touchedSticker.onTouch(p.x, p.y, event, relativeMatrix);
                    if (stickerListener != null) stickerListener.onStickerTouched(touchedSticker);
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                lastAngle = angleOf(event);
                break;
            case MotionEvent.ACTION_MOVE: {
                if (touchedSticker != null) {
                    if (event.getPointerCount() >= 2) {
                        final float angle = angleOf(event);
                        if (!Float.isNaN(lastAngle) && !Float.isNaN(angle)) {
                            final RectF frame = touchedSticker.frame;
                            transforming |= touchedSticker.onRotate(frame.centerX(), frame.centerY(), angle - lastAngle, false);
                        }
                        lastAngle = angle;
                    } else if (!multiTouch) {
                        final PointF from = toRelative(lastX, lastY);
                        final PointF to = toRelative(x, y);
                        final float dx = to.x - from.x;
                        final float dy = to.y - from.y;
                        if (touchedSticker.isClipped() && touchedSticker.onClipMove(dx, dy, event, relativeMatrix)) {
                            transforming = true;
                        } else if (Math.hypot(x - lastX, y - lastY) > 0) {
                            if (touchedSticker != currentSticker && !transforming) {
                                focusSticker(touchedSticker, true);
                            }
                            transforming |= touchedSticker.onMove(dx, dy);
                        }
                    }
                    invalidate();
                } else {
                    handlePan(event, action, x, y);
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                final StickerDrawable sticker = touchedSticker;
                finishTransform();
                if (sticker != null && stickerListener != null) stickerListener.onStickerReleased(sticker);
                if (stickerListener != null) stickerListener.onTouchFinished();
                touchedSticker = null;
                multiTouch = false;
                break;
            }
        }
        return true;
    }

    private void handlePan(MotionEvent event, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
        } else if (action == MotionEvent.ACTION_MOVE && supportZoom && zoom > 1f && !scaleDetector.isInProgress()) {
            zoomMatrix.postTranslate(x - lastX, y - lastY);
            clampPan();
            updateMatrices();
            invalidate();
            lastX = x;
            lastY = y;
        }
    }

    private static float angleOf(MotionEvent event) {
        if (event.getPointerCount() < 2) return Float.NaN;
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
