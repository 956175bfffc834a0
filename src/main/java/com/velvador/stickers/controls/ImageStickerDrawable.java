package com.velvador.stickers.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.utils.IAsyncImageLoader;

/**
 * A picture sticker: the image at {@link #stickerUri} ("image_uri" in its bundle), loaded through
 * the image loader and drawn into the sticker's frame, cropped by {@link #getCropRect()}.
 */
public class ImageStickerDrawable extends StickerDrawable {

    public Uri stickerUri;
    public IAsyncImageLoader imageLoader;
    public Bitmap stickerBitmap;
    public Drawable stickerDrawable;
    /** Set for a sticker the user has just added, until its first change. */
    public boolean newlyAdded;

    private final RectF srcRect = new RectF();
    private final Matrix drawMatrix = new Matrix();

    public ImageStickerDrawable(final Context context, final Bundle bundle, final IAsyncImageLoader imageLoader) {
        super(context, bundle);
        if (bundle != null) {
            final Object uri = bundle.get("image_uri");
            if (uri instanceof Uri) {
                stickerUri = (Uri) uri;
            }
        }
        // set directly: subclasses may override setImageLoader and are not built yet here
        this.imageLoader = imageLoader;
        loadSticker();
    }

    @Override
    public StickerKind getKind() {
        return StickerKind.Image;
    }

    @Override
    public Bundle saveState() {
        final Bundle bundle = super.saveState();
        bundle.putParcelable("image_uri", stickerUri);
        return bundle;
    }

    @Override
    public void setImageLoader(final IAsyncImageLoader imageLoader) {
        if (this.imageLoader == imageLoader) return;
        this.imageLoader = imageLoader;
        loadSticker();
    }

    /** Loads the picture; the result replaces the one shown. */
    public void loadSticker() {
        if (imageLoader == null || stickerUri == null) return;
        imageLoader.loadImage(stickerUri, this, new IAsyncImageLoader.OnLoaded() {
            @Override
            public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
                setStickerBitmap(bitmap);
            }

            @Override
            public void onDrawableLoaded(Uri uri, Drawable drawable) {
                if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
                    setStickerBitmap(((android.graphics.drawable.BitmapDrawable) drawable).getBitmap());
                } else {
                    stickerBitmap = null;
                    stickerDrawable = drawable;
                    if (drawable != null) {
                        drawable.setCallback(getCallback());
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                    }
                    notifyChanged(CHANGED_CONTENT);
                }
            }
        });
    }

    public void setStickerBitmap(final Bitmap bitmap) {
        stickerBitmap = bitmap;
        stickerDrawable = null;
        if (aspectRatio <= 0 && bitmap != null && bitmap.getHeight() > 0) {
            aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
        }
        notifyChanged(CHANGED_CONTENT);
    }

    @Override
    public void drawImage(final Canvas canvas, final Matrix canvasScaleMatrix, final Matrix canvasMatrix, final PointF clipPosition) {
        final RectF crop = getCropRect();
        if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
            srcRect.set(0, 0, stickerBitmap.getWidth(), stickerBitmap.getHeight());
            if (crop != null) {
                srcRect.set(crop.left * srcRect.width(), crop.top * srcRect.height(),
                        crop.right * srcRect.width(), crop.bottom * srcRect.height());
            }
            drawMatrix.setRectToRect(srcRect, contentRect, Matrix.ScaleToFit.FILL);
            final int save = canvas.save();
            canvas.clipRect(contentRect);
            canvas.concat(drawMatrix);
            canvas.drawBitmap(stickerBitmap, 0, 0, bitmapPaint);
            canvas.restoreToCount(save);
        } else if (stickerDrawable != null) {
            final int w = Math.max(1, stickerDrawable.getIntrinsicWidth());
            final int h = Math.max(1, stickerDrawable.getIntrinsicHeight());
            srcRect.set(0, 0, w, h);
            drawMatrix.setRectToRect(srcRect, contentRect, Matrix.ScaleToFit.FILL);
            final int save = canvas.save();
            canvas.concat(drawMatrix);
            stickerDrawable.setBounds(0, 0, w, h);
            stickerDrawable.setAlpha(alpha);
            stickerDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
