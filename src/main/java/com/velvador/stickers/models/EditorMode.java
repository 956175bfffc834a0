package com.velvador.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the editor is adding (a picture or a text) and its option flags; kept across
 * configuration changes.
 */
public class EditorMode implements Parcelable, Cloneable {

    public enum Mode {
        IMAGE, TEXT
    }

    private Mode mode = Mode.IMAGE;
    private int flags;

    public EditorMode() {
    }

    protected EditorMode(Parcel in) {
        mode = Mode.values()[in.readInt()];
        flags = in.readInt();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode != null ? mode : Mode.IMAGE;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean flagsEquals(int flags) {
        return this.flags == flags;
    }

    @Override
    public EditorMode clone() {
        final EditorMode copy = new EditorMode();
        copy.mode = mode;
        copy.flags = flags;
        return copy;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode.ordinal());
        dest.writeInt(this.flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditorMode> CREATOR = new Creator<EditorMode>() {
        @Override
        public EditorMode createFromParcel(Parcel in) {
            return new EditorMode(in);
        }

        @Override
        public EditorMode[] newArray(int size) {
            return new EditorMode[size];
        }
    };
}
