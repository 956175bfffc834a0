package com.velvador.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the clips of a layout are cut: the margin between cells and the corner radius (pixels of
 * the result), plus border and shadow settings and flags kept with the layout.
 */
public class ClipParams implements Parcelable {
    public int margin;
    public int radius;
    public int borderWidth;
    public int borderColor;
    public int shadowRadius;
    public boolean marginOuter;
    public boolean roundOuter;
    public boolean border;
    public boolean shadow;
    public boolean fixed;

    public ClipParams() {
    }

    public ClipParams(int margin, int radius, int borderWidth, int borderColor, int shadowRadius,
                      boolean marginOuter, boolean roundOuter, boolean border, boolean shadow, boolean fixed) {
        this.margin = margin;
        this.radius = radius;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.shadowRadius = shadowRadius;
        this.marginOuter = marginOuter;
        this.roundOuter = roundOuter;
        this.border = border;
        this.shadow = shadow;
        this.fixed = fixed;
    }

    protected ClipParams(Parcel in) {
        margin = in.readInt();
        radius = in.readInt();
        borderWidth = in.readInt();
        borderColor = in.readInt();
        shadowRadius = in.readInt();
        marginOuter = in.readInt() != 0;
        roundOuter = in.readInt() != 0;
        border = in.readInt() != 0;
        shadow = in.readInt() != 0;
        fixed = in.readInt() != 0;
    }

    /** Copies every value of the other params; null leaves these unchanged. */
    public void set(ClipParams other) {
        if (other == null) return;
        margin = other.margin;
        radius = other.radius;
        borderWidth = other.borderWidth;
        borderColor = other.borderColor;
        shadowRadius = other.shadowRadius;
        marginOuter = other.marginOuter;
        roundOuter = other.roundOuter;
        border = other.border;
        shadow = other.shadow;
        fixed = other.fixed;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(margin);
        dest.writeInt(radius);
        dest.writeInt(borderWidth);
        dest.writeInt(borderColor);
        dest.writeInt(shadowRadius);
        dest.writeInt(marginOuter ? 1 : 0);
        dest.writeInt(roundOuter ? 1 : 0);
        dest.writeInt(border ? 1 : 0);
        dest.writeInt(shadow ? 1 : 0);
        dest.writeInt(fixed ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ClipParams> CREATOR = new Creator<ClipParams>() {
        @Override
        public ClipParams createFromParcel(Parcel in) {
            return new ClipParams(in);
        }

        @Override
        public ClipParams[] newArray(int size) {
            return new ClipParams[size];
        }
    };
}
