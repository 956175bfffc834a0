package com.velvador.stickers.models;

/**
 * What was written into a result file: its size and the orientation tag it carries.
 */
public class ExifData {
    public final int width;
    public final int height;
    public final int orientation;

    public ExifData(int width, int height, int orientation) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }
}
