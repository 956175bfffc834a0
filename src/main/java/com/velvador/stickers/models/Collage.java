package com.velvador.stickers.models;

import android.net.Uri;

import com.velvador.stickers.frames.CollageFrame;

/**
 * One collage render: the layout (size and clips) of the result, the background image, the
 * frame drawn over it, and where and when the result was written.
 */
public class Collage {
    private Layout layout = new Layout();
    private Uri backgroundUri;
    private CollageFrame collageFrame;
    private float imageAdjustment;
    private String resultPath;
    private long createTime;

    public Collage() {
    }

    /** A collage laid out at the given result size. */
    public Collage(int width, int height) {
        layout = new Layout(width, height);
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout != null ? layout : new Layout();
    }

    public Uri getBackgroundUri() {
        return backgroundUri;
    }

    public void setBackgroundUri(Uri backgroundUri) {
        this.backgroundUri = backgroundUri;
    }

    public CollageFrame getCollageFrame() {
        return collageFrame;
    }

    public void setCollageFrame(CollageFrame collageFrame) {
        this.collageFrame = collageFrame;
    }

    /** Brightness change of an adjustable background, Float.MIN_VALUE for none. */
    public float getImageAdjustment() {
        return imageAdjustment;
    }

    public void setImageAdjustment(float imageAdjustment) {
        this.imageAdjustment = imageAdjustment;
    }

    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /** Marks a collage made again: its time becomes now, and never goes back. */
    public void increaseTime() {
        createTime = Math.max(createTime + 1, System.currentTimeMillis());
    }
}
