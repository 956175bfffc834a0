/*
 * Records finger strokes as replayable drawing actions and keeps undo and redo stacks of them.
 * Touch callbacks build the current stroke in strokePath, strokePoints and strokeTimes, and
 * onTouchUp freezes that state into an Action on the actions list. Callers replay actions through
 * Action.draw, optionally cut off at a timestamp, to animate them. Action is Parcelable so whole
 * stroke histories can be saved and read back with readActions.
 */
package com.velvador.stickers.controls;

import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.velvador.stickers.path.RoundedCornersPath;
import com.velvador.stickers.path.SVGPathParser;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbsStickersPainter implements StickersPainter {

    // Sample stroke returned by getActions() instead of the user's actions while useDefaultActions is set
    public static final Action DEFAULT_ACTION = new Action(false,
        63f * Resources.getSystem().getDisplayMetrics().density, 0f,
        Arrays.asList(
            0.3417f, 0.1559f, 0.3693f, 0.1622f, 0.3969f, 0.1688f, 0.4243f, 0.1755f, 0.4517f, 0.1825f, 0.4789f, 0.1898f, 0.506f, 0.1973f, 0.533f,
            0.2052f, 0.5597f, 0.2135f, 0.5863f, 0.2222f, 0.6125f, 0.2314f, 0.6384f, 0.2411f, 0.6638f, 0.2516f, 0.6885f, 0.2629f, 0.7125f, 0.2753f, 0.7352f, 0.289f, 0.7559f, 0.3043f, 0.7736f, 0.3218f,
            0.7861f, 0.3417f, 0.7903f, 0.3635f, 0.7851f, 0.3852f,
            0.7714f, 0.4046f, 0.749f, 0.4183f, 0.7215f, 0.4245f, 0.6927f, 0.4252f, 0.6641f, 0.4227f, 0.6358f, 0.4183f, 0.608f, 0.4126f, 0.5804f, 0.4062f, 0.553f, 0.3992f, 0.5257f, 0.3921f, 0.4985f, 0.3848f,
            0.4712f, 0.3777f, 0.4438f, 0.3708f, 0.4161f, 0.3645f, 0.3882f, 0.3591f, 0.3599f, 0.3549f, 0.3312f, 0.3526f, 0.3025f, 0.3536f, 0.2749f, 0.3598f, 0.2518f, 0.3728f, 0.2368f, 0.3916f, 0.2297f,
            0.413f, 0.2332f, 0.4348f, 0.2475f, 0.454f, 0.2682f, 0.4693f, 0.292f, 0.4818f, 0.3175f, 0.4921f, 0.3438f, 0.5012f, 0.3707f, 0.5092f, 0.3979f, 0.5165f, 0.4253f, 0.5234f, 0.4528f, 0.5299f,
            0.4805f, 0.5362f, 0.5082f, 0.5424f, 0.5358f, 0.5487f, 0.5635f, 0.555f, 0.591f, 0.5615f, 0.6184f, 0.5684f, 0.6456f, 0.5757f, 0.6725f, 0.5837f, 0.6989f, 0.5926f, 0.7245f, 0.6027f, 0.7488f,
            0.6147f, 0.7706f, 0.6291f, 0.7876f, 0.6469f, 0.7961f, 0.668f, 0.7942f, 0.69f, 0.7844f, 0.7107f, 0.7656f, 0.7274f, 0.7397f, 0.7367f, 0.7112f, 0.7395f, 0.6824f, 0.7382f, 0.654f, 0.7345f, 0.626f,
            0.7293f, 0.5983f, 0.723f, 0.5709f, 0.7161f, 0.5437f, 0.7087f, 0.5167f, 0.7011f, 0.4896f, 0.6934f, 0.4626f, 0.6857f, 0.4355f, 0.6782f, 0.4082f, 0.671f, 0.3807f, 0.6644f, 0.3529f, 0.6586f,
            0.3246f, 0.6541f, 0.296f, 0.6517f, 0.2672f, 0.6526f, 0.2399f, 0.6593f, 0.2183f, 0.6737f, 0.2061f, 0.6936f, 0.203f, 0.7155f, 0.2098f, 0.737f, 0.224f, 0.7562f, 0.2428f, 0.773f, 0.2642f, 0.7878f,
            0.2874f, 0.801f, 0.3116f, 0.8131f, 0.3365f, 0.8241f, 0.362f, 0.8344f, 0.388f, 0.8441f),
        Arrays.asList(
            0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180, 195, 210, 225, 240, 255, 270, 285, 300, 315, 330, 345, 360, 375, 390, 405, 420, 435, 450, 465, 480, 495, 510, 525, 540, 555, 570,
            585, 600, 615, 630, 645, 660, 675, 690, 705, 720, 735, 750, 765, 780, 795, 810, 825, 840, 855, 870, 885, 900, 915, 930, 945, 960, 975, 990, 1005, 1020, 1035, 1050, 1065, 1080, 1095, 1110,
            1125, 1140, 1155, 1170, 1185, 1200, 1215, 1230, 1245, 1260, 1275, 1290, 1305, 1320, 1335, 1350, 1365, 1380, 1395, 1410, 1425, 1440, 1455, 1470, 1485, 1500),
        null);

    public static final List<Action> DEFAULT_ACTIONS = Collections.singletonList(DEFAULT_ACTION);

    public final Path tempPath = new Path();
    public final float[] matrixValues = new float[9];
    public Rect bounds = new Rect();
    public RectF area = new RectF();
    /**
     * Starts at -1; the shown code never reads or updates it.
     */
    public float scale = -1;
    public Callback callback;
    public boolean enabled = true;
    public boolean useDefaultActions;
    public float strokeWidth;
    public boolean filled;
    public BlurMaskFilter blurFilter;
    public boolean drawing;
    public boolean locked;
    public final Path strokePath = new Path();
    /**
     * Flat list of coordinates as x0, y0, x1, y1 and so on, with one entry added to strokeTimes
     * for each pair.
     */
    public final ArrayList<Float> strokePoints = new ArrayList<>(1024);
    public final ArrayList<Integer> strokeTimes = new ArrayList<>(512);
    public final ArrayList<Action> actions = new ArrayList<>();
    public final ArrayList<Action> redoActions = new ArrayList<>();
    public long strokeStartTime;
    public long lastActionTime;

    {
        strokeWidth = UtilsCommon.dpToPx(50);
    }

    @Override
    public void onTouchDown(PointF p) {
        if (!enabled) return;

        drawing = true;
        strokePath.moveTo(p.x, p.y);
        strokePoints.add(p.x);
        strokePoints.add(p.y);

        long now = SystemClock.uptimeMillis();
        // The pause since the previous stroke ended is capped at 750 ms, and it is zero for the
        // first stroke. For example, if a finger lifted 2000 ms ago, deltaTime is 750, the first
        // timestamp is 750, and a move 100 ms later records 850, so playback keeps a short pause
        // between strokes.
        long deltaTime = lastActionTime != 0 && !actions.isEmpty() ? Math.min(now - lastActionTime, 750) : 0;
        strokeStartTime = now - deltaTime;
        strokeTimes.add((int) deltaTime);

        if (callback != null) callback.onStrokeStarted();
    }

    @Override
    public void onTouchMove(PointF p) {
        if (!enabled || !drawing) return;

        strokePath.lineTo(p.x, p.y);
        strokePoints.add(p.x);
        strokePoints.add(p.y);

        long now = SystemClock.uptimeMillis();
        // Guards against a move arriving without a recorded start time, so that a point can't be
        // stamped with the raw uptime value.
        if (strokeStartTime == 0) strokeStartTime = now;
        strokeTimes.add((int) (now - strokeStartTime));
    }

    @Override
    public void onTouchUp() {
        if (!enabled) return;

        if (drawing && !strokePath.isEmpty() && !strokePoints.isEmpty()) {
            // A plain tap has only one point, so it is repeated to give the path a segment that
            // draw can render as a dot.
            if (strokePoints.size() == 2) onTouchMove(new PointF(strokePoints.get(0), strokePoints.get(1)));

            // The lists are copied into arrays by the Action constructor and the path is
            // duplicated, which is why all three can be cleared just below. Here filled sets
            // closed and strokeWidth sets baseScale.
            actions.add(new Action(filled, strokeWidth, 0, strokePoints, strokeTimes, new Path(strokePath)));
            // A new stroke starts a new branch of history, so undone strokes can no longer be
            // redone.
            redoActions.clear();

            if (callback != null) {
                callback.onActionAdded();
                callback.onStrokeFinished();
            }
        }

        // Updated even when no action was added, so the next stroke's gap is measured from this
        // release.
        lastActionTime = SystemClock.uptimeMillis();
        strokePath.rewind();
        strokePoints.clear();
        strokeTimes.clear();
    }

    @Override
    public void onTouchCancel() {
        drawing = false;
        strokePath.rewind();
        strokePoints.clear();
        strokeTimes.clear();

        // Unlike onTouchUp, this adds no action and leaves lastActionTime as it was.
        if (callback != null) callback.onStrokeFinished();
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void clearActions() {
        actions.clear();
    }

    public void readActions(Parcel parcel, ClassLoader loader) {
        // Reads two lists in a fixed order, the actions and then the redo stack, and appends them
        // to the current contents without replacing them.
        ArrayList<Action> actions = UtilsCommon.readArrayList(parcel, loader);
        if (!UtilsCommon.isEmpty(actions)) this.actions.addAll(actions);

        ArrayList<Action> redoActions = UtilsCommon.readArrayList(parcel, loader);
        if (!UtilsCommon.isEmpty(redoActions)) this.redoActions.addAll(redoActions);
    }

    public List<Action> getActions() {
        // While useDefaultActions is set, playback and getTotalDuration use the sample stroke.
        // Undo, redo and hasActions still work on the user's list.
        return useDefaultActions ? DEFAULT_ACTIONS : actions;
    }

    public int getTotalDuration() {
        List<Action> strokesActions = getActions();
        if (UtilsCommon.isEmpty(strokesActions)) return 0;

        int time = 0;
        // Adds up each action's last timestamp. Each stroke already includes its leading pause, so
        // the sum is the length of the full replay.
        for (Action action : strokesActions) time += action.getDuration();

        return time;
    }

    public float getScale(Matrix matrix) {
        matrix.getValues(matrixValues);
        // Uses the smaller of the two axis scales so that non-uniform scaling still gives a single
        // factor, relative to DisplayDimension.scaleFactor.
        return Math.min(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSCALE_Y]) / DisplayDimension.scaleFactor;
    }

    public boolean hasActions() {
        return !UtilsCommon.isEmpty(actions);
    }

    public boolean redo() {
        // The && short-circuits, so remove is only reached when the stack isn't empty, and
        // ArrayList.add always returns true. The last undone action moves back onto actions.
        return canRedo() && actions.add(redoActions.remove(redoActions.size() - 1));
    }

    public boolean canRedo() {
        return !UtilsCommon.isEmpty(redoActions);
    }

    public boolean undo() {
        // Moves the newest action onto the redo stack. The result is false with nothing changed
        // when actions is empty.
        return canUndo() && redoActions.add(actions.remove(actions.size() - 1));
    }

    public boolean canUndo() {
        return !UtilsCommon.isEmpty(actions);
    }

    public static class Action implements Parcelable {

        public static final ClassLoaderCreator<Action> CREATOR = new ClassLoaderCreator<Action>() {

            @Override
            public Action createFromParcel(Parcel in) {
                return new Action(in);
            }

            @Override
            public Action createFromParcel(Parcel in, ClassLoader loader) {
                return new Action(in);
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        /**
         * The interpolator belongs to each Action, so the SVG stamps grow with ratio^2 under its
         * default factor.
         */
        public final Interpolator interpolator = new AccelerateInterpolator();

        public final float[] points, offsets, alphas;
        public final int[] timestamps;
        public final float thickness, baseScale, baseAlpha;
        public final String svgPath;
        public final int kind;
        public final boolean closed, mirrored;

        /**
         * Filled lazily by draw from points when it isn't supplied. The parcel constructor leaves
         * it null, so restored actions rebuild it on their first full draw.
         */
        public Path pathCache;
        public Path svgCache;

        public Action(boolean closed, float baseScale, float baseAlpha, List<Float> points, List<Integer> timestamps, Path path) {
            this(closed, baseScale, baseAlpha, points, timestamps, path, 0);
        }

        public Action(boolean closed, float baseScale, float baseAlpha, List<Float> points, List<Integer> timestamps, Path path, int kind) {
            this(closed, baseScale, baseAlpha, points, timestamps, path, false, 1, null, null, null, kind);
        }

        public Action(
            boolean closed, float baseScale, float baseAlpha, List<Float> points, List<Integer> timestamps, Path path,
            boolean mirrored, float thickness, String svgPath, float[] offsets, float[] alphas, int kind
        ) {
            this.closed = closed;
            this.baseScale = baseScale;
            this.baseAlpha = baseAlpha;
            // Unboxes the lists into primitive arrays, which gives the Action its own copy. A null
            // element would throw during unboxing.
            this.points = new float[points.size()];
            for (int i = 0; i < this.points.length; i++) this.points[i] = points.get(i);
            this.timestamps = new int[timestamps.size()];
            for (int i = 0; i < this.timestamps.length; i++) this.timestamps[i] = timestamps.get(i);
            this.pathCache = path;
            this.mirrored = mirrored;
            this.thickness = thickness;
            this.svgPath = svgPath;
            this.offsets = offsets;
            this.alphas = alphas;
            this.kind = kind;
        }

        public Action(Parcel parcel) {
            // The reads must follow writeToParcel field by field in the same order, because Parcel
            // has no field names.
            closed = parcel.readInt() != 0;
            baseScale = parcel.readFloat();
            baseAlpha = parcel.readFloat();
            points = parcel.createFloatArray();
            timestamps = parcel.createIntArray();
            mirrored = UtilsCommon.readBoolean(parcel);
            thickness = parcel.readFloat();
            svgPath = parcel.readString();
            offsets = parcel.createFloatArray();
            alphas = parcel.createFloatArray();
            kind = parcel.readInt();
        }

        /**
         * Returns the index of the first point whose timestamp is past limitTimestamp, or the last
         * index when it runs out, so callers can tell how far playback got. A full plain-path draw
         * with no limit returns null.
         */
        public Integer draw(Canvas canvas, Matrix canvasMatrix, Paint paint, Path tempPath, Matrix tempMatrix, float thicknessScale, float ratio, Integer limitTimestamp) {
            if (svgPath != null) {
                // Stamp the SVG shape at every recorded point
                if (points.length >= 2) {
                    for (int i = 0; i < points.length / 2; i++) {
                        if (i >= timestamps.length) break;
                        // Stamps are drawn in recorded order, so the first stamp past the limit
                        // ends the whole call.
                        if (limitTimestamp != null && timestamps[i] > limitTimestamp) return i;
                        paint.setAlpha((int) (255 * (alphas != null ? alphas[i] : 1)));

                        // At ratio 1 with no offsets, the scale is 1 * 0.05 + 0.1 = 0.15, and at
                        // ratio 0 it is 0.1.
                        float scale = interpolator.getInterpolation(ratio) * 0.05f + (offsets != null ? offsets[i] : 0.1f);

                        float scaleX = scale, scaleY = scale;
                        // A thicknessScale below 1 widens the stamp in x, and one above 1
                        // stretches it in y. For example, 0.5 at ratio 1 gives scaleX 0.3 and
                        // scaleY 0.15.
                        if (thicknessScale < 1) {
                            scaleX /= thicknessScale;
                        }
                        if (thicknessScale > 1) {
                            scaleY *= thicknessScale;
                        }

                        tempMatrix.reset();
                        // Scales about the shape's centre (0.5, 0.5), then shifts by point minus
                        // 0.5 so that the centre lands on the recorded point before the canvas
                        // matrix is applied.
                        tempMatrix.setScale(scaleX, scaleY, 0.5f, 0.5f);
                        tempMatrix.postTranslate(points[i * 2] - 0.5f, points[i * 2 + 1] - 0.5f);
                        tempMatrix.postConcat(canvasMatrix);

                        // The SVG string is parsed only once per Action and reused for every stamp
                        // and frame.
                        if (svgPath != null && svgCache == null) {
                            RoundedCornersPath localPath = new RoundedCornersPath(null);
                            SVGPathParser.parse(svgPath, 0.004f, localPath);
                            svgCache = localPath;
                        }
                        svgCache.transform(tempMatrix, tempPath);
                        canvas.drawPath(tempPath, paint);
                    }
                }

                // For SVG actions this returns the last index even when no stamp was drawn, for
                // example with fewer than two points.
                return timestamps.length - 1;
            }

            Integer i = null;
            if (limitTimestamp == null) {
                if (pathCache == null) {
                    pathCache = new Path();
                    if (points.length >= 2) {
                        pathCache.moveTo(points[0], points[1]);
                        for (int p = 1; p < points.length / 2; p++) pathCache.lineTo(points[p * 2], points[p * 2 + 1]);
                    }
                }
                // The cached path stays in action coordinates, and only the copy in tempPath is
                // mapped to the canvas.
                pathCache.transform(canvasMatrix, tempPath);
            } else {
                tempPath.rewind();
                // The partial path is rebuilt on every call because its end depends on the limit.
                // Point 0 is always included whatever its timestamp. For example, with timestamps
                // [0, 15, 30] and limit 20, it draws to point 1, stops at p = 2 and returns 2.
                i = timestamps.length - 1;
                if (points.length >= 2) {
                    tempPath.moveTo(points[0], points[1]);
                    for (int p = 1; p < points.length / 2; p++) {
                        if (p >= timestamps.length) break;
                        if (timestamps[p] > limitTimestamp) {
                            i = p;
                            break;
                        }
                        tempPath.lineTo(points[p * 2], points[p * 2 + 1]);
                    }
                }
                tempPath.transform(canvasMatrix);
            }
            canvas.drawPath(tempPath, paint);

            return i;
        }

        public int getDuration() {
            // The duration is the last timestamp, which requires at least one timestamp, and it
            // includes the pause before the stroke.
            return timestamps[timestamps.length - 1];
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public float[] getPoint(int i, float[] point) {
            // Returns null for an index with no full x,y pair. Otherwise it fills and returns the
            // caller's array, so no new array is created.
            if (i < 0 || i * 2 + 1 >= points.length) return null;

            point[0] = points[i * 2];
            point[1] = points[i * 2 + 1];
            return point;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(closed ? 1 : 0);
            parcel.writeFloat(baseScale);
            parcel.writeFloat(baseAlpha);
            parcel.writeFloatArray(points);
            parcel.writeIntArray(timestamps);
            // The format chosen depends on the OS level, while the reader goes through
            // UtilsCommon.readBoolean.
            if (UtilsCommon.isAndroidQOrLater()) parcel.writeBoolean(mirrored);
            else parcel.writeInt(mirrored ? 1 : 0);
            parcel.writeFloat(thickness);
            parcel.writeString(svgPath);
            parcel.writeFloatArray(offsets);
            parcel.writeFloatArray(alphas);
            parcel.writeInt(kind);
        }
    }
}
