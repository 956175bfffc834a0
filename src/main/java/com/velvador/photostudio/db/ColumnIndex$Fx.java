/*
 * Resolves the position of every effect column in a cursor once, so that per-row reading can use
 * fixed integers. Unlike the category lookup there is no "g_" fallback: each field is exactly the
 * cursor's getColumnIndex result for one plain name.
 */
package com.velvador.photostudio.db;

import android.database.Cursor;

public class ColumnIndex$Fx
{
    public final int faceDetectionIndex;
    public final int flagsIndex;
    public final int idIndex;
    public final int isAnimatedIndex;
    public final int isNewIndex;
    public final int iwsIndex;
    public final int legacyIdIndex;
    public final int maxPhotosIndex;
    public final int originalAspIndex;
    public final int originalUrlIndex;
    public final int pricingIndex;
    public final int previewIndex;
    public final int processingUrlIndex;
    public final int resultAspIndex;
    public final int resultUrlIndex;
    public final int resultVideoUrlIndex;
    public final int thumbnailAspIndex;
    public final int thumbnailUrlIndex;
    public final int titleIndex;
    public final int tutorialIndex;
    public final int versionIndex;
    public final int aspectsIndex;
    public final int apiTypeIndex;
    public final int resultTypeIndex;

    /**
     * All twenty-four fields are set here from independent lookups, so the assignment order need
     * not match the declaration order. A column absent from the query leaves its field at -1, and
     * readers must check for that before passing it to a cursor getter, because -1 is not a valid
     * column position. The indices only hold for cursors with the same column layout as the one
     * passed here.
     */
    public ColumnIndex$Fx(Cursor cursor)
    {
        this.idIndex = cursor.getColumnIndex("_id");
        this.titleIndex = cursor.getColumnIndex("title");
        this.faceDetectionIndex = cursor.getColumnIndex("face_detection");
        this.maxPhotosIndex = cursor.getColumnIndex("max_photos");
        this.aspectsIndex = cursor.getColumnIndex("aspects");
        this.isAnimatedIndex = cursor.getColumnIndex("is_animated");
        this.pricingIndex = cursor.getColumnIndex("pricing");
        this.isNewIndex = cursor.getColumnIndex("is_new");
        this.previewIndex = cursor.getColumnIndex("preview");
        this.legacyIdIndex = cursor.getColumnIndex("legacy_id");
        this.apiTypeIndex = cursor.getColumnIndex("api_type");
        this.resultTypeIndex = cursor.getColumnIndex("result_type");
        this.tutorialIndex = cursor.getColumnIndex("tutorial");
        this.versionIndex = cursor.getColumnIndex("version");
        this.iwsIndex = cursor.getColumnIndex("iws");
        this.processingUrlIndex = cursor.getColumnIndex("processing_url");
        this.originalUrlIndex = cursor.getColumnIndex("original_url");
        this.originalAspIndex = cursor.getColumnIndex("original_asp");
        this.resultAspIndex = cursor.getColumnIndex("result_asp");
        this.resultUrlIndex = cursor.getColumnIndex("result_url");
        this.resultVideoUrlIndex = cursor.getColumnIndex("result_video_url");
        this.thumbnailUrlIndex = cursor.getColumnIndex("thumbnail_url");
        this.thumbnailAspIndex = cursor.getColumnIndex("thumbnail_asp");
        this.flagsIndex = cursor.getColumnIndex("flags");
    }
}
