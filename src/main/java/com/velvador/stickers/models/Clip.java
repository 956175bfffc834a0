package com.velvador.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The shape of one cell of a layout, in relative coordinates (0..1 of the collage). A parcel
 * starts with the kind of clip and the clip params, then the subclass writes its own data;
 * {@link #createFromParcel(Parcel)} builds the right subclass from it.
 */
public abstract class Clip implements Parcelable, Cloneable {
    private static final int KIND_RECT = 0;
    private static final int KIND_PATH = 1;
    private static final int KIND_MULTI_RECT = 2;

    protected ClipParams mClipParams = new ClipParams();

    @Override
    public abstract Clip clone();

    public abstract boolean contains(float x, float y);

    public abstract void doClip(Canvas canvas, Matrix matrix, Region.Op op);

    public abstract void drawClip(Canvas canvas, Paint paint, PointF offset, Matrix matrix);

    public abstract void edit(RectF rectF);

    public abstract RectF getBounds();

    public abstract boolean isEditable();

    public abstract String serializeToString();

    public void setClipParams(ClipParams clipParams) {
        mClipParams = clipParams != null ? clipParams : new ClipParams();
    }

    private int getKindCode() {
        if (this instanceof MultiRectClip) return KIND_MULTI_RECT;
        if (this instanceof PathClip) return KIND_PATH;
        return KIND_RECT;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getKindCode());
        mClipParams.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static Clip createFromParcel(Parcel source) {
        final int kind = source.readInt();
        final ClipParams params = ClipParams.CREATOR.createFromParcel(source);
        final Clip clip;
        switch (kind) {
            case KIND_PATH:
                clip = new PathClip(source);
                break;
            case KIND_MULTI_RECT:
                clip = new MultiRectClip(source);
                break;
            default:
                clip = new RectClip(source);
                break;
        }
        clip.mClipParams = params;
        return clip;
    }

    public static final Creator<Clip> CREATOR = new Creator<Clip>() {
        @Override
        public Clip createFromParcel(Parcel source) {
            return Clip.createFromParcel(source);
        }

        @Override
        public Clip[] newArray(int size) {
            return new Clip[size];
        }
    };
}
