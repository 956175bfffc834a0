/*
 * A clip formed by several rectangles, each wrapped in its own RectClip built from a private copy
 * of the input. A hit test succeeds if any rectangle contains the point, and the bounds are the
 * cached union of the rectangles. Clipping merges every transformed rectangle path into one path,
 * so a single clipPath call applies the op to the whole shape. JSON serialization, the Parcel form
 * and equality all work on the raw rectangle array only.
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

import com.velvador.stickers.utils.UtilsCommon;

import java.util.Arrays;

import org.json.JSONArray;

public class MultiRectClip extends Clip
{
    private final RectF[] mRects;
    private RectClip mRectClips[];
    private RectF boundsRectF;
    private final RectF reusedRectF = new RectF();
    private Path reusedPath = new Path();

    public MultiRectClip (RectF[] rects)
    {
        // Each RectF is copied, so later changes to the caller's rectangles do not alter this
        // clip.
        mRects = new RectF[rects.length];
        for (int i = 0; i < rects.length; ++i) {
            mRects[i] = new RectF(rects[i]);
        }
        initRectClips();
    }

    public MultiRectClip (String dataStr)
    {
        JSONArray data = null;
        try {
            data = new JSONArray(dataStr);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // If the string is not a JSON array, data stays null and the clip has no rectangles.
        mRects = new RectF[data != null ? data.length() : 0];

        if( data != null ) {
            try {
                for (int i = 0; i < data.length(); ++i) {
                    // Each array element is itself a string parsed by UtilsCommon.parseRectF;
                    // serializeToString writes the matching form with UtilsCommon.rectToJson.
                    mRects[i] = UtilsCommon.parseRectF(data.getString(i));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        initRectClips();
    }

    private void initRectClips ()
    {
        // Builds one RectClip per rectangle in the same order; each constructor calls this last,
        // after mRects is filled.
        mRectClips = new RectClip[mRects.length];
        for (int i = 0; i < mRects.length; ++i) {
            mRectClips[i] = new RectClip(mRects[i], true);
        }
    }

    // ---------------------------------------------
    // --------------- Clip Methods ---------------
    // ---------------------------------------------

    public MultiRectClip (Parcel src)
    {
        // Reads only the rectangle array; writeToParcel writes the base Clip data before it.
        mRects = src.createTypedArray(RectF.CREATOR);

        initRectClips();
    }

    @Override
    public Clip clone ()
    {
        return new MultiRectClip(mRects);
    }

    @Override
    public String serializeToString ()
    {
        JSONArray data = new JSONArray();
        for (int i = 0; i < mRects.length; ++i) {
            data.put(UtilsCommon.rectToJson(mRects[i]));
        }
        return data.toString();
    }

    @Override
    public boolean contains (float x, float y)
    {
        for (int i = 0; i < mRectClips.length; i++) {
            if (mRectClips[i].contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RectF getBounds ()
    {
        // Computed on the first call and then kept. Starting from an empty RectF, the first union
        // simply takes the first rectangle's bounds.
        if (boundsRectF == null) {
            boundsRectF = new RectF();

            for (int i = 0; i < mRectClips.length; i++) {
                boundsRectF.union(mRectClips[i].getBounds());
            }
        }
        return boundsRectF;
    }

    @Override
    public void doClip (Canvas canvas, Matrix transform, Region.Op clipOp)
    {
        // reusedPath is shared across calls, so it is reset before the rectangles for this
        // transform are added.
        reusedPath.reset();
        for (int i = 0; i < mRectClips.length; i++) {
            reusedPath.addPath(mRectClips[i].getPath(transform));
        }
        canvas.clipPath(reusedPath, clipOp);
    }

    @Override
    public void drawClip (Canvas canvas, Paint paint, PointF center, Matrix transform)
    {
        for (int i = 0; i < mRectClips.length; i++) {
            mRectClips[i].drawClip(canvas, paint, center, transform);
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
        // Each rectangle clip receives the params before the base class stores them.
        for (int i = 0; i < mRectClips.length; i++) {
            mRectClips[i].setClipParams(params);
        }
        super.setClipParams(params);
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(mRects, flags);
    }

    @Override
    public boolean equals (final Object o)
    {
        if (this == o) return true;
        if (!(o instanceof MultiRectClip)) return false;
        final MultiRectClip clip = (MultiRectClip) o;
        // Only rectangle coordinates count; clip params affect neither equality nor hashCode.
        return Arrays.equals(mRects, clip.mRects);

    }

    @Override
    public int hashCode ()
    {
        return Arrays.hashCode(mRects);
    }

    public static final Parcelable.Creator<MultiRectClip> CREATOR = new Parcelable.Creator<MultiRectClip>()
    {
        @Override
        public MultiRectClip createFromParcel (Parcel source)
        {
            // Delegates to Clip.createFromParcel and casts, so the parcel must describe a
            // MultiRectClip.
            return (MultiRectClip) Clip.createFromParcel(source);
        }

        @Override
        public MultiRectClip[] newArray (int size)
        {
            return new MultiRectClip[size];
        }
    };

}
