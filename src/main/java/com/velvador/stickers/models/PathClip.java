/*
 * A clip shape given as SVG path data, built lazily into a rounded-corner path whose corner radius
 * follows the clip params. The first build also fills a PolygonSupport with outline points, which
 * serve point hit tests and act as a fallback centroid. A margin variant is made by mapping the
 * path's bounds onto a smaller, possibly shifted rectangle, and the extras string supplies a
 * margin factor and an optional centroid. setClipParams drops the cached paths and bounds that new
 * params invalidate, and the clip and draw methods render the margin variant.
 */
package com.velvador.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.stickers.path.RoundedCornersPath;
import com.velvador.stickers.path.SVGPathParser;

public class PathClip extends Clip
{
    public static final Parcelable.Creator<PathClip> CREATOR = new Parcelable.Creator<PathClip>()
    {
        @Override
        public PathClip createFromParcel (Parcel source)
        {
            return (PathClip) Clip.createFromParcel(source);
        }

        @Override
        public PathClip[] newArray (int size)
        {
            return new PathClip[size];
        }
    };

    private String mData;
    private String mExtra;
    private Path originalPath, marginPath;
    private RectF mBounds;
    private Path reusedPath = new Path();
    private Matrix reusedMatrix = new Matrix();
    private RectF reusedRectF = new RectF();
    /**
     * -1 marks the extras string as not yet parsed; parseExtras replaces it with a parsed or
     * default value.
     */
    private float mExtraMarginFactor = -1;
    private float[] mExtraCentroid = null;
    private PolygonSupport polygonSupport;
    /**
     * Handed to SVGPathParser.parse when the path is built; the two-argument constructor uses
     * 0.004.
     */
    private float mPathScaleFactor;

    public PathClip (String data, String extras)
    {
        this(data, extras, 0.004f);
    }

    public PathClip (String data, String extras, float pathScaleFactor)
    {
        mData = data;
        mExtra = extras;
        mPathScaleFactor = pathScaleFactor;
    }

    public PathClip (Parcel src)
    {
        mData = src.readString();
        mExtra = src.readString();
        mPathScaleFactor = src.readFloat();
    }

    @Override
    public Clip clone ()
    {
        return new PathClip(mData, mExtra, mPathScaleFactor);
    }

    @Override
    public String serializeToString ()
    {
        // Only the path data is returned; extras and the scale factor are left out.
        return mData;
    }

    private void parseExtras ()
    {
        if (mExtraMarginFactor == -1) {
            if (TextUtils.isEmpty(mExtra)) {
                mExtraMarginFactor = 1;
            } else {
                try {
                    // Extras take the form "factor [x y]": "1.5 0.4 0.6" sets the factor to 1.5
                    // and the centroid to (0.4, 0.6), while "1.5" alone leaves the centroid null.
                    // The limit of 3 keeps any further text inside the third token.
                    String[] args = mExtra.split(" ", 3);
                    mExtraMarginFactor = Float.parseFloat(args[0]);

                    if (args.length == 3) { // parse the centroid if defined
                        mExtraCentroid = new float[]{Float.parseFloat(args[1]), Float.parseFloat(args[2])};
                    }

                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    // A bad number resets the factor to 1 even if it was already parsed, and the
                    // centroid stays null.
                    mExtraMarginFactor = 1; // margin extras default
                }
            }
        }
    }

    private float getExtraMarginFactor ()
    {
        parseExtras();

        return mExtraMarginFactor;
    }

    private float[] getExtraCentroid ()
    {
        parseExtras();
        return mExtraCentroid;
    }

    @Override
    public boolean contains (float x, float y)
    {
        // getBounds builds the path on first use, which creates polygonSupport, so the polygon
        // test below runs once the path exists.
        boolean pointInn = getBounds().contains(x, y); // check bounds first
        if (!pointInn) {
            return false;
        }

        boolean result = false;

        if (polygonSupport != null) {
            result = polygonSupport.contains(x, y);
        }

        return result;
    }

    @Override
    public RectF getBounds ()
    {
        if (mBounds == null) {
            mBounds = new RectF();
            getOriginalPath().computeBounds(mBounds, false);
        }
        return mBounds;
    }

    public Path getOriginalPath ()
    {
        if (originalPath == null) {
            // polygon points are collected only on the first build
            PolygonSupport support;
            if (polygonSupport == null) {
                support = new PolygonSupport();
                polygonSupport = support;
            } else {
                support = null;
            }
            // Passing null on rebuilds leaves polygonSupport holding the points from the first
            // build, whatever radius that build used.
            RoundedCornersPath path = new RoundedCornersPath(support);
            // Example: a radius of 8 gives corners of 2.
            path.cornerRadius = mClipParams.getRadius() * 0.25f;
            SVGPathParser.parse(mData, mPathScaleFactor, path);
            originalPath = path;
        }

        return originalPath;
    }

    public Path getPathWithMargin ()
    {
        // Fills originalPath, which the rest of this method reads directly.
        getOriginalPath(); // build path

        if (mClipParams.getMargin() != 0) { // add margin on path
            if (marginPath == null) {
                marginPath = new Path();
            }

            // An empty marginPath means it is not yet computed or was reset by setClipParams, so
            // emptiness doubles as the cache flag.
            if (marginPath.isEmpty()) {
                // Example: margin 1 and extra factor 1 give margin = 0.038 and marginFactor =
                // 0.038.
                final float margin = mClipParams.getMargin() * 0.038f;

                final float marginExtraFactor = getExtraMarginFactor();
                final float marginFactor = margin * marginExtraFactor;

                RectF bounds = getBounds();
                reusedRectF.set(bounds);

                // calculate inset margin proportional to size

                float wScale;
                // The longer side gets the larger inset, squared and capped at 4 times
                // marginFactor. Example: bounds 0.8 wide and 0.4 tall give wScale 2 and hScale 1,
                // so the insets are 0.152 horizontally and 0.038 vertically.
                if (reusedRectF.width() > reusedRectF.height()) {
                    wScale = reusedRectF.width() / reusedRectF.height();
                } else {
                    wScale = 1;
                }

                float hScale;
                if (reusedRectF.width() < reusedRectF.height()) {
                    hScale = reusedRectF.height() / reusedRectF.width();
                } else {
                    hScale = 1;
                }

                reusedRectF.inset(marginFactor * Math.min(4, wScale * wScale), marginFactor * Math.min(4, hScale * hScale));

                if (polygonSupport != null || getExtraCentroid() != null) {
                    // A centroid from the extras takes precedence over the polygon centroid.
                    float[] centroid = getExtraCentroid() != null ? getExtraCentroid() : polygonSupport.getCentroid();

                    float px = (centroid[0] - bounds.centerX());
                    float py = (centroid[1] - bounds.centerY());

                    // The inset rect moves toward the centroid by the centroid's offset from the
                    // bounds centre times 16 * marginFactor.
                    px *= marginFactor * 8 * 2;
                    py *= marginFactor * 8 * 2;

                    reusedRectF.offset(px, py);
                }

                // Keeps the result at least 2 * margin inside the larger of the bounds and the
                // unit square; RectF.intersect leaves the rect unchanged if the two do not
                // overlap.
                reusedRectF.intersect(Math.min(0, bounds.left) + margin * 2,
                        Math.min(0, bounds.top) + margin * 2,
                        Math.max(1, bounds.right) - margin * 2,
                        Math.max(1, bounds.bottom) - margin * 2);

                // FILL scales each axis separately, so the shape is squeezed into the inset rect
                // even if its proportions change.
                reusedMatrix.setRectToRect(bounds, reusedRectF, Matrix.ScaleToFit.FILL);

                originalPath.transform(reusedMatrix, marginPath);
            }
            return marginPath;
        } else {
            return originalPath;
        }
    }

    public Path getPath (Matrix transform)
    {
        // The returned path is the shared reusedPath, so a later getPath, doClip or drawClip call
        // overwrites it.
        getPathWithMargin().transform(transform, reusedPath);
        return reusedPath;
    }

    @Override
    public void doClip (Canvas canvas, Matrix transform, Region.Op clipOp)
    {
        getPathWithMargin().transform(transform, reusedPath);
        canvas.clipPath(reusedPath, clipOp);
    }

    @Override
    public void drawClip (Canvas canvas, Paint paint, PointF center, Matrix transform)
    {
        getPathWithMargin().transform(transform, reusedPath);
        canvas.drawPath(reusedPath, paint);
    }

    public void drawPts (Canvas canvas)
    {
        if (polygonSupport != null) {
            polygonSupport.drawPts(canvas);
        }
    }

    @Override
    public boolean isEditable ()
    {
        return false;
    }

    @Override
    public void edit (RectF rectF)
    {

    }

    @Override
    public void setClipParams (ClipParams params)
    {
        // These checks compare against the old params, so they must run before super.setClipParams
        // stores the new ones.
        if (mClipParams.getMargin() != params.getMargin() && marginPath != null) {
            marginPath.reset();
        }
        if (mClipParams.getRadius() != params.getRadius()) {

            // A new radius changes the rounded corners, so the path, its bounds and any margin
            // path are rebuilt on next use.
            mBounds = null;
            originalPath = null;

            if (marginPath != null) {
                marginPath.reset();
            }
        }

        super.setClipParams(params);
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // The Parcel constructor reads these three values back in this same order.
        dest.writeString(mData);
        dest.writeString(mExtra);
        dest.writeFloat(mPathScaleFactor);
    }
}
