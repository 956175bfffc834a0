/*
 * Masks a bitmap with recorded stroke actions inside one offscreen layer, optionally cut off at
 * playbackTime, and can add a diagonal gradient sweep, a hand drawable and a rotating cursor at
 * the playback position. draw paints the actions in list order, then the inherited strokePath,
 * then the sweep, then the bitmap through maskPaint, and last the hand and cursor. Textured
 * actions get their shader only once loadShaders has run on the current actions. Parcelling keeps
 * the actions, the redo actions, clipRect and three flags, but not the bitmap, drawables, shaders
 * or playbackTime.
 */
package com.velvador.stickers.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.List;

/**
 * Draws the bitmap revealed through the recorded stroke actions, within its own layer. The bitmap
 * goes in last with SRC_OUT, so it shows only where nothing opaque was painted before it.
 * playbackTime, when set, cuts the strokes off at that accumulated time.
 */
public class ClipPainter extends AbsStickersPainter implements Parcelable {

    /**
     * Half the display size: the gradient's extent on each axis, and the extra distance the sweep
     * travels past the image's corner.
     */
    public static final int HALF_SIZE = DisplayDimension.displaySize / 2;

    public final Paint strokePaint;
    public final Paint fillPaint;
    public final Paint maskPaint;

    /**
     * Opaque black at (-HALF_SIZE, -HALF_SIZE) fading to transparent at the origin, clamped beyond
     * both ends; gradientMatrix moves it for the shine sweep.
     */
    public final LinearGradient gradient = new LinearGradient(-HALF_SIZE, -HALF_SIZE, 0, 0, 0xff000000, 0, Shader.TileMode.CLAMP);
    public final Matrix gradientMatrix = new Matrix();
    public final Interpolator interpolator = new AccelerateInterpolator(2);
    /**
     * applyPaint sets this when its clear argument is true, so that action or stroke erases what
     * was painted earlier in the layer.
     */
    public PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public final float[] pointBuffer = new float[2];
    public final Matrix shaderMatrix = new Matrix();

    /**
     * Alpha-only texture shaders keyed by action kind, a resource id, and filled by loadShaders; a
     * kind with no entry draws untextured.
     */
    public HashMap<Integer, BitmapShader> shaderCache = new HashMap<Integer, BitmapShader>();

    public Bitmap bitmap;
    public boolean clipEnabled;

    /**
     * Null draws every action fully; otherwise actions starting after it are skipped and the one
     * spanning it is drawn only in part.
     */
    public Integer playbackTime;

    /**
     * A non-null clipRect makes draw use clipMatrix instead of imageMatrix, but only together with
     * clipEnabled and useDefaultActions.
     */
    public RectF clipRect;
    public boolean shineEnabled;
    public boolean squareCap;

    public Drawable handDrawable;
    public Drawable cursorDrawable;
    /** Whether the cursor follows the stroke being played back. */
    public boolean drawCursor = true;
    public Integer lastX, lastY;
    public Float lastAngle;

    public ClipPainter() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xffffffff);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        updateStrokeCap();

        fillPaint = new Paint(strokePaint);
        fillPaint.setStyle(Paint.Style.FILL);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    }

    public ClipPainter(final ClipPainter other) {
        this();
        bitmap = other.bitmap;
        actions.addAll(other.actions);
        clipRect = other.clipRect;
        clipEnabled = other.clipEnabled;
        shineEnabled = other.shineEnabled;
        squareCap = other.squareCap;
        // A separate mutated drawable, so setBounds in draw on this copy leaves other's cursor
        // untouched.
        if (other.cursorDrawable != null)
            cursorDrawable = other.cursorDrawable.getConstantState().newDrawable().mutate();
        // this() set the cap while squareCap was still false, so it is applied again; shaderCache
        // starts empty here, so loadShaders is needed before textured actions draw with texture.
        updateStrokeCap();
    }

    /** Playback plays at 30 frames per second. */
    public static final int FRAME_INTERVAL = 1000 / 30;

    /** Milliseconds between two frames of the playback. */
    public int getFrameInterval() {
        return FRAME_INTERVAL;
    }

    /** True when there is a playback to animate. */
    public boolean isAnimated() {
        return getTotalDuration() > 0;
    }

    /**
     * Time by which the first stroke end past playbackTime overshoots it; 0 with no limit. Example:
     * limit 150, first action timestamps {100, 250} gives 100.
     */
    public int getOverflow() {
        if (playbackTime == null)
            return 0;
        int accTime = 0;
        for (Action a : getActions()) {
            if (accTime + a.getDuration() <= playbackTime) {
                accTime += a.getDuration();
                continue;
            }
            for (int j = 0; j < a.timestamps.length; j++) {
                int endTime = accTime + a.timestamps[j];
                if (endTime > playbackTime)
                    return endTime - playbackTime;
            }
            accTime += a.getDuration();
        }
        return 0;
    }

    /** Forgets the cursor's last position and angle, which belonged to the previous actions. */
    public void refresh() {
        lastX = null;
        lastY = null;
        lastAngle = null;
    }

    public boolean hasBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Rebuilds shaderCache from scratch for every action with a positive kind by decoding that
     * resource; a kind used by several actions is decoded again and replaces the earlier entry.
     */
    public void loadShaders(final Context context) {
        shaderCache.clear();
        for (Action a : actions) {
            if (a.kind > 0) {
                Bitmap b = BitmapFactory.decodeResource(context.getResources(), a.kind);
                // Drawing into an ALPHA_8 bitmap keeps only the alpha channel, and the decoded
                // original is recycled right after.
                Bitmap b2 = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ALPHA_8);
                new Canvas(b2).drawBitmap(b, 0, 0, null);
                b.recycle();
                BitmapShader bs = new BitmapShader(b2, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                shaderCache.put(a.kind, bs);
            }
        }
    }

    public void setShine(final boolean enabled) {
        shineEnabled = enabled;
    }

    /**
     * Configures paint for one drawing pass and returns it: both the stroke width and the blur
     * radius are multiplied by glScale, which draw passes as the scale of its active matrix.
     * Example: width 4, blur 2 and glScale 3 give width 12 and blur radius 6.
     */
    public final Paint applyPaint(final Paint paint, final boolean clear, float scale, float blurFactor, final float glScale) {
        scale *= glScale;
        blurFactor *= glScale;
        if (blurFactor <= 0) {
            paint.setMaskFilter(null);
        } else {
            // The inherited scale field holds the radius of blurFilter, so a repeated radius
            // reuses that filter instead of building one per action per frame.
            if (this.scale == blurFactor) {
                paint.setMaskFilter(blurFilter);
            } else {
                this.scale = blurFactor;
                blurFilter = new BlurMaskFilter(blurFactor, BlurMaskFilter.Blur.NORMAL);
                paint.setMaskFilter(blurFilter);
            }
        }
        paint.setStrokeWidth(scale);
        paint.setXfermode(clear ? clearXfermode : null);
        return paint;
    }

    public final void updateStrokeCap() {
        strokePaint.setStrokeCap(squareCap ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
    }

    public void setSquareCap(final boolean squareCap) {
        this.squareCap = squareCap;
        updateStrokeCap();
    }

    @Override
    public void draw(Canvas canvas, final Matrix imageMatrix, final Matrix drawMatrix, final Matrix clipMatrix) {
        if (bitmap == null || bitmap.isRecycled())
            return;

        area.set(0, 0, 1, 1);

        // Everything below goes into a full-canvas layer, so CLEAR and SRC_OUT act only on this
        // painter's own pixels; restoreToCount at the end composites the layer onto the canvas.
        int s = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 256, Canvas.ALL_SAVE_FLAG);

        List<Action> activeActions = getActions();

        Matrix activeMatrix = useDefaultActions && clipEnabled && clipRect != null ? clipMatrix : imageMatrix;
        float totalScale = getScale(activeMatrix);
        float aspect = matrixValues[Matrix.MSCALE_X] / matrixValues[Matrix.MSCALE_Y];
        // Playback progress capped at 1, and 1 with no playbackTime; the next line squares it, so
        // 900 of 1000 ms gives 0.9 and then 0.81.
        float factor = playbackTime != null ? Math.min(1, playbackTime / (float) getTotalDuration()) : 1;
        factor = new AccelerateInterpolator().getInterpolation(factor);
        int accTime = 0;
        int painterPos = -1;
        Action painterAction = null;
        for (Action a : activeActions) {
            if (playbackTime != null && accTime > playbackTime)
                break;
            Paint paint = strokePaint;
            if (a.mirrored) {
                paint = fillPaint;
                paint.setAlpha((int) (a.thickness * 255));
            }
            applyPaint(paint, a.closed, a.baseScale, a.baseAlpha, totalScale);
            // Kind 0 means untextured; a kind missing from shaderCache, as happens before
            // loadShaders runs, also clears the shader.
            BitmapShader shader = a.kind != 0 ? shaderCache.get(a.kind) : null;

            if (shader != null) {
                // Maps 540 texture pixels to one unit of the space activeMatrix maps from, then
                // applies activeMatrix, so the texture follows the same transform as the stroke.
                shaderMatrix.setScale(1.0f / 540, 1.0f / 540);
                shaderMatrix.postConcat(activeMatrix);
                shader.setLocalMatrix(shaderMatrix);
                paint.setShader(shader);
            } else {
                paint.setShader(null);
            }

            // Only the action spanning playbackTime gets a limit, measured from its own start:
            // start 300, duration 200 and playbackTime 350 give 50. Earlier actions get null and
            // draw fully.
            Integer limit = playbackTime != null && a.getDuration() + accTime > playbackTime ? (playbackTime - accTime) : null;
            Integer lastPos = a.draw(canvas, activeMatrix, paint, tempPath, shaderMatrix, aspect, factor, limit);
            if (lastPos != null) {
                painterPos = lastPos;
                painterAction = a;
            }

            accTime += a.getDuration();
        }

        // The inherited strokePath is drawn after all actions, unblurred, at strokeWidth, and in
        // CLEAR mode when filled is set.
        strokePath.transform(activeMatrix, tempPath);
        applyPaint(strokePaint, filled, strokeWidth, 0, totalScale);
        canvas.drawPath(tempPath, strokePaint);
        area.set(0, 0, 1, 1);
        imageMatrix.mapRect(area);

        if (shineEnabled) {
            // Mirrored actions may have lowered fillPaint's alpha or set erase mode and blur, and
            // its shader is replaced here.
            fillPaint.setAlpha(0xff);
            fillPaint.setXfermode(null);
            fillPaint.setMaskFilter(null);
            float q = interpolator.getInterpolation(factor);
            // Translating by q times (area.right + HALF_SIZE, area.bottom + HALF_SIZE) moves the
            // gradient's transparent end from the origin at q 0 to area's bottom-right corner at q
            // 1, so its opaque side advances diagonally over area. q is the eased factor to the
            // fourth power, so 0.81 gives about 0.43. Where the sweep is opaque, SRC_OUT below
            // keeps the bitmap from showing.
            gradientMatrix.setTranslate(q * (area.right + HALF_SIZE), q * (area.bottom + HALF_SIZE));
            gradient.setLocalMatrix(gradientMatrix);
            fillPaint.setShader(gradient);
            canvas.drawRect(area, fillPaint);
        }

        canvas.drawBitmap(bitmap, null, area, maskPaint);

        if (useDefaultActions && handDrawable != null) {
            Action lastAction = AbsStickersPainter.DEFAULT_ACTION;
            float[] f = lastAction.getPoint(painterPos, pointBuffer);
            if (f != null) {
                activeMatrix.mapPoints(f);
                int tipX = (int) f[0];
                // The drawable's top-left corner goes on the default action's point at painterPos,
                // lowered by half that action's baseScale in canvas pixels.
                int tipY = (int) (f[1] + lastAction.baseScale / 2);
                handDrawable.setBounds(tipX, tipY, tipX + handDrawable.getIntrinsicWidth(), tipY + handDrawable.getIntrinsicHeight());
                handDrawable.draw(canvas);
            }
        }

        if (drawCursor && cursorDrawable != null && !UtilsCommon.isEmpty(activeActions)) {
            Action lastAction = painterAction != null ? painterAction : activeActions.get(activeActions.size() - 1);
            float[] f = lastAction.getPoint(painterPos, pointBuffer);
            if (f != null) {
                // The icon is 0.35 units tall after mapping and keeps the drawable's aspect: a
                // mapped height of 200 with a 48 by 96 drawable gives 100 by 200, iconOffset 100
                // and cursorOffset 50.
                area.set(0, 0, 0.35f, 0.35f);
                activeMatrix.mapRect(area);
                int iconHeight = (int) area.height();
                int iconWidth = iconHeight * cursorDrawable.getIntrinsicWidth() / cursorDrawable.getIntrinsicHeight();
                int iconOffset = iconHeight / 2;
                int cursorOffset = iconOffset / 2;
                activeMatrix.mapPoints(f);
                int cX = (int) f[0];
                int cY = (int) f[1] + cursorOffset;
                cursorDrawable.setBounds(cX - iconWidth / 2, cY - iconOffset, cX + iconWidth / 2, cY + iconOffset);

                // while the cursor stays in place the previous angle is kept
                Float angle = null;
                // On the first draw after refresh there is no last position, so angle stays null
                // and the cursor is skipped for that frame. Otherwise the angle is the negated
                // atan2 of the move: straight down, (0, 10), gives 0 degrees, and rightward, (10,
                // 0), gives -90.
                if ((lastX != null && lastY != null) && (cX != lastX || cY != lastY || (angle = lastAngle) == null)) {
                    angle = (float) -Math.toDegrees(Math.atan2(cX - lastX, cY - lastY));
                }
                lastAngle = angle;
                lastX = cX;
                lastY = cY;
                if (angle != null) {
                    int c = canvas.save();
                    // Because cursorOffset is half of iconOffset, this pivot lands back on the
                    // mapped stroke point, up to integer rounding.
                    canvas.rotate(angle, cX, cY - iconOffset / 2f);
                    cursorDrawable.draw(canvas);
                    canvas.restoreToCount(c);
                }
            }
        }
        canvas.restoreToCount(s);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order, which CREATOR reads back the same way: actions, redo actions, clipRect,
        // then clipEnabled, shineEnabled and squareCap.
        UtilsCommon.writeList(dest, actions, flags);
        UtilsCommon.writeList(dest, redoActions, flags);
        dest.writeParcelable(clipRect, flags);
        if (UtilsCommon.isParcelBooleanSupported()) {
            dest.writeBoolean(clipEnabled);
        } else {
            dest.writeInt(clipEnabled ? 1 : 0);
        }
        if (UtilsCommon.isParcelBooleanSupported()) {
            dest.writeBoolean(shineEnabled);
        } else {
            dest.writeInt(shineEnabled ? 1 : 0);
        }
        if (UtilsCommon.isParcelBooleanSupported()) {
            dest.writeBoolean(squareCap);
        } else {
            dest.writeInt(squareCap ? 1 : 0);
        }
    }

    public static final Parcelable.ClassLoaderCreator<ClipPainter> CREATOR = new Parcelable.ClassLoaderCreator<ClipPainter>() {
        @Override
        public ClipPainter createFromParcel(Parcel source, ClassLoader loader) {
            ClipPainter instance = new ClipPainter();
            if (loader == null) loader = ClipPainter.class.getClassLoader();
            instance.readActions(source, loader);
            instance.clipRect = source.readParcelable(loader);
            instance.clipEnabled = UtilsCommon.readBoolean(source);
            instance.shineEnabled = UtilsCommon.readBoolean(source);
            instance.squareCap = UtilsCommon.readBoolean(source);
            // squareCap was assigned directly, so the cap is synced by hand; bitmap, playbackTime
            // and shaders are left unset.
            instance.updateStrokeCap();

            return instance;
        }

        @Override
        public ClipPainter createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ClipPainter[] newArray(int size) {
            return new ClipPainter[size];
        }
    };
}
