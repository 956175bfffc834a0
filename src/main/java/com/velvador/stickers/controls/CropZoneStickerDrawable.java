/*
 * Represents a CropZone sticker that paints nothing in draw and yields null from toBundle, so it
 * adds no pixels and no saved Bundle of its own.
 */
package com.velvador.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;

import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.utils.UtilsCommon;

public class CropZoneStickerDrawable extends StickerDrawable {

    static {
        String commonTag = UtilsCommon.TAG;
        UtilsCommon.getTag(CropZoneStickerDrawable.class.getSimpleName());
    }

    public CropZoneStickerDrawable(final Context context, final Bundle extras) {
        super(context, extras);
    }

    @Override
    public Bundle toBundle() {
        // Nothing from the Bundle given to the constructor is written back.
        return null;
    }

    @Override
    public StickerKind getKind() {
        return StickerKind.CropZone;
    }

    @Override
    public void draw(final Canvas canvas, final Matrix paintMatrix, final Matrix imageMatrix, final PointF viewSize) {
    }
}
