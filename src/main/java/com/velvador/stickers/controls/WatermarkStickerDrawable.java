/*
 * Draws a watermark sticker: an optional blurred, lightly tinted patch sampled from the photo
 * under the box, then the sticker bitmap tinted with a colour chosen from that photo region, then
 * an optional extra image on top. updateBounds places the box from gravity, size, margin and
 * viewport aspect, keeps the unscaled box in cropRect and sets bitmapDirty when it moves; the next
 * draw then rebuilds the small patch from the bitmap given to setSourceBitmap or
 * setSourceDrawable. Style is worked out from the photo once, on the first rebuild, unless the
 * bundle restored it, and saveState writes back every key the constructor reads.
 */
package com.velvador.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.models.SizeF;
import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

import pl.droidsonroids.gif.KoralGifFrameLoader;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

public class WatermarkStickerDrawable extends ImageStickerDrawable {
    public static final String TAG = UtilsCommon.getTag(WatermarkStickerDrawable.class.getSimpleName());

    /**
     * Sticker uri that, with no extra image set, marks the watermark as absent: draw skips it and
     * findWatermark passes over it.
     */
    public static Uri noWatermarkUri = Uri.parse("sticker://watermark/no_watermark");

    /**
     * Background lightness flag plus the colour the sticker bitmap is multiplied by in draw.
     */
    public static class Style {
        public final boolean light;
        public final int tintColor;

        public Style(final boolean light, final int tintColor) {
            this.light = light;
            this.tintColor = tintColor;
        }

        /**
         * scaled is the small patch used for counting bright pixels; original is handed to Palette
         * for its swatches.
         */
        public Style(final Bitmap original, final Bitmap scaled) {
            boolean light = false;
            int temp = 0;
            int darkColor = Color.WHITE;
            double darkColorBrightness = 1;
            int lightColor = Color.BLACK;
            double lightColorBrightness = 0;
            final StringBuilder info = new StringBuilder();
            try {
                final int width = scaled.getWidth();
                final int height = scaled.getHeight();
                final int[] array = new int[width * height];
                scaled.getPixels(array, 0, width, 0, 0, width, height);
                for (int color : array) {
                    final double brightness = Utils.getBrightness(color);
                    if (brightness >= 0.5f) ++temp;
                }
                // light is true when fewer than 45% of pixels are bright (brightness 0.5 or more);
                // for a 70x28 patch of 1960 pixels the cut-off is 882, so 500 bright pixels give
                // light.
                light = temp < array.length * 0.45f;
                final Palette palette = new Palette.Builder(original).generate();
                //noinspection ConstantConditions
                final List<Palette.Swatch> swatches = palette.getSwatches();
                info.append("swatches:");

                //noinspection ConstantConditions
                for (final Palette.Swatch swatch : swatches) {
                    final int color = swatch.getRgb();
                    final double brightness = Utils.getBrightness(color);
                    info.append("#").append(Integer.toHexString(color)).append(" ");
                    // Tracks the darkest and brightest swatch; because of the else, a swatch that
                    // sets a new darkest value is not also tested as brightest.
                    if (brightness < darkColorBrightness) {
                        darkColorBrightness = brightness;
                        darkColor = color;
                    } else if (brightness > lightColorBrightness) {
                        lightColorBrightness = brightness;
                        lightColor = color;
                    }
                }
            } catch (Throwable e) {
                AnalyticsUtils.reportException(e, null);
                e.printStackTrace();
            }
            this.light = light;
            // A light background takes the brightest swatch and a dark one the darkest; with no
            // swatch chosen the defaults are black and white respectively.
            tintColor = light ? lightColor : darkColor;
            Log.i(TAG, "Find Style: " + (light ? "Light" : "Dark") + " background. Tint color: #" + Integer.toHexString(tintColor) + " Info[" + info.toString() + "]");
        }
    }

    public final static StickerKind kind = StickerKind.Watermark;
    public Uri imageUri;
    /**
     * margin, size and blurPadding are fractions: margin and size in relativeRect's units,
     * blurPadding of the patch size.
     */
    public PointF margin;
    public PointF blurPadding;
    public String gravity;
    public SizeF size;
    public Bitmap imageBitmap;
    /**
     * Scratch rects reused by draw for both the patch rebuild and the patch drawing.
     */
    public Rect srcRect = new Rect();
    public Rect dstRect = new Rect();
    public boolean hasBlur;
    public boolean noCropSquare;
    public Style style;

    public RectF tempRect = new RectF();

    // Scaled
    public Bitmap scaledBitmap;

    /**
     * Unscaled box from updateBounds, read as fractions of sourceBitmap to sample the patch; it
     * starts as a copy of relativeRect.
     */
    public RectF cropRect = new RectF(relativeRect);
    /**
     * Zoom factor: any value other than 1 grows the box in updateBounds, fades the patch in draw
     * and makes saveState store the unit rect.
     */
    public float scale = 1.f;

    /**
     * Scratch matrix mapping each bitmap onto relativeRect; separate from the matrix parameter of
     * draw.
     */
    public Matrix matrix = new Matrix();
    public Bitmap sourceBitmap;
    public boolean isGif;
    public Drawable sourceDrawable;
    /**
     * Set whenever the source bitmap or crop box changes; draw rebuilds the patch and clears it.
     */
    public boolean bitmapDirty = true;
    /**
     * Copy of stickerPaint that carries the tint colour filter, so the tint applies only to the
     * sticker bitmap.
     */
    public Paint paint = new Paint(stickerPaint);

    public WatermarkStickerDrawable(@NonNull final Context context, @NonNull final Bundle bundle, final IAsyncImageLoader imageLoader) {
        super(context, bundle, imageLoader);
        // Watermark Settings
        Object image = bundle.get("extra_image_uri");
        if (image instanceof Uri) {
            imageUri = (Uri) image;
        }
        image = bundle.get("gravity");
        gravity = image instanceof String ? (String) image : "right-bottom";
        image = bundle.get("size");
        if (image instanceof SizeF) {
            size = (SizeF) image;
        }
        image = bundle.get("margin");
        if (image instanceof PointF) {
            margin = (PointF) image;
        }
        image = bundle.get("blur_padding");
        if (image instanceof PointF) {
            blurPadding = (PointF) image;
        }
        hasBlur = bundle.getBoolean("has_blur", true);
        noCropSquare = bundle.getBoolean("no_crop_square", false);
        // Style is restored only when both keys exist; otherwise it stays null until draw computes
        // it from the photo.
        if (bundle.containsKey("bg_light") && bundle.containsKey("tint_color")) {
            style = new Style(bundle.getBoolean("bg_light"), bundle.getInt("tint_color"));
        }
        // Starts loading the extra image now; imageBitmap stays null until the loader calls back.
        loadExtraImage();
    }

    /**
     * Sets srcRect to the bitmap bounds and then grows it by a negative inset to targetAspect, so
     * mapping it onto the box with FILL keeps the bitmap's own aspect, centred. Example: a 200x100
     * bitmap with target 1 gives 0,-50 to 200,150; with target 4 it gives -100,0 to 300,100.
     */
    public static void fitToAspect(final float targetAspect, final RectF srcRect, final Bitmap bitmap) {
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final float sourceAspect = srcRect.width() / srcRect.height();
        if (targetAspect > sourceAspect) {
            srcRect.inset((1.f - targetAspect / sourceAspect) * srcRect.width() / 2, 0);
        } else {
            srcRect.inset(0, (1.f - sourceAspect / targetAspect) * srcRect.height() / 2);
        }
    }

    /**
     * Returns the first watermark in list order that is not the no-watermark placeholder, or null
     * when there is none.
     */
    public static WatermarkStickerDrawable findWatermark(List<StickerDrawable> stickerDrawableList) {
        for (StickerDrawable stickerDrawable : stickerDrawableList) {
            if (stickerDrawable instanceof WatermarkStickerDrawable) {
                WatermarkStickerDrawable result = (WatermarkStickerDrawable) stickerDrawable;
                if (((WatermarkStickerDrawable) stickerDrawable).isNoWatermark()) {
                    continue;
                }
                return result;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public Bundle saveState() {
        // A scaled or empty box is never saved: relativeRect becomes the unit rect before the
        // superclass writes it.
        if (scale != 1.f || relativeRect.right - relativeRect.left <= 0 || relativeRect.bottom - relativeRect.top <= 0) {
            relativeRect.set(0, 0, 1, 1);
        }
        final Bundle bundle = super.saveState();
        // Watermark Settings
        bundle.putParcelable("extra_image_uri", imageUri);
        bundle.putString("gravity", gravity);
        bundle.putParcelable("size", size);
        bundle.putParcelable("margin", margin);
        bundle.putParcelable("blur_padding", blurPadding);
        bundle.putBoolean("has_blur", hasBlur);
        bundle.putBoolean("no_crop_square", noCropSquare);
        // Style keys are written only once a style exists, matching the constructor's check for
        // both keys.
        if (style != null) {
            bundle.putBoolean("bg_light", style.light);
            bundle.putInt("tint_color", style.tintColor);
        }
        return bundle;
    }

    @NonNull
    @Override
    public StickerKind getKind() {
        return kind;
    }

    @Override
    public void setImageLoader(final IAsyncImageLoader imageLoader) {
        // Same loader means no reload; a new loader loads the extra image again.
        if (this.imageLoader == imageLoader) {
            return;
        }
        this.imageLoader = imageLoader;
        loadExtraImage();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void draw(@NonNull final Canvas canvas, @NonNull final Matrix matrix, @NonNull final Matrix modelViewMatrix, @NonNull final PointF canvasSize) {
        if (isNoWatermark()) {
            return;
        }

        // The patch is rebuilt only with a known viewport and a usable, non-empty sourceBitmap,
        // and only when marked dirty or when the patch is missing or recycled.
        if (viewportSize != null && sourceBitmap != null && !sourceBitmap.isRecycled() && !(sourceBitmap.getWidth() == 0 || sourceBitmap.getHeight() == 0) && (bitmapDirty || scaledBitmap == null || scaledBitmap.isRecycled())) {
            // cropRect fractions become pixels of sourceBitmap; intersect keeps only the part
            // inside the bitmap when they overlap.
            srcRect.set(
                    (int) (sourceBitmap.getWidth() * cropRect.left),
                    (int) (sourceBitmap.getHeight() * cropRect.top),
                    (int) (sourceBitmap.getWidth() * cropRect.right),
                    (int) (sourceBitmap.getHeight() * cropRect.bottom));
            srcRect.intersect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            // Shrinks so the longer side is at most 70 pixels and never enlarges: a 350x140 region
            // gives 0.2 and a 70x28 patch, while a 50x20 region keeps 1. This local scale is
            // unrelated to the field scale.
            float scale = Math.min(1, 70f / Math.max(srcRect.width(), srcRect.height()));
            final int w = Math.max(1, (int) (srcRect.width() * scale));
            final int h = Math.max(1, (int) (srcRect.height() * scale));
            // The old patch is reused and cleared to transparent when its size matches; otherwise
            // it is recycled and replaced.
            if (scaledBitmap == null || scaledBitmap.isRecycled() || scaledBitmap.getWidth() != w || scaledBitmap.getHeight() != h) {
                if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                    scaledBitmap.recycle();
                }
                scaledBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } else {
                scaledBitmap.eraseColor(Color.TRANSPARENT);
            }
            final Canvas scaledCanvas = new Canvas(scaledBitmap);
            // Photos get the sampled region, blurred by AppHelpers.blur at 4 when hasBlur; for
            // GIFs or videos the region is not kept in the patch.
            if (!isGif) {
                scaledCanvas.drawBitmap(sourceBitmap, srcRect, new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()), null);
                if (hasBlur) {
                    AppHelpers.blur(scaledBitmap, 4);
                }
            }
            if (style == null) {
                // Draw Gif FirstFrame for style
                if (isGif) {
                    scaledCanvas.drawBitmap(sourceBitmap, srcRect, new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()), null);
                }

                style = new Style(sourceBitmap, scaledBitmap);

                if (isGif) {
                    // Erase Gif FirstFrame
                    scaledBitmap.eraseColor(Color.TRANSPARENT);
                }
            }
            if (hasBlur) {
                // Overlay of alpha 0x1A (26 of 255, about 10%), white on light backgrounds and
                // black on dark ones.
                final int tintColor = style.light ? 0xFFFFFF : 0x000000;
                final int tintMask = 0x1A << 24;
                scaledCanvas.drawColor(tintMask | tintColor);
            }
            // MULTIPLY with the tint colour recolours the sticker bitmap drawn with paint below.
            paint.setColorFilter(new PorterDuffColorFilter(style.tintColor, PorterDuff.Mode.MULTIPLY));
            bitmapDirty = false;
        }

        // Without a viewport nothing is drawn, even if a patch exists.
        if (viewportSize == null) {
            return;
        }
        final float ar = relativeRect.width() / viewportSize.x;
        final float ay = relativeRect.height() / viewportSize.y;
        // targetAspect is relativeRect's width-to-height ratio times the viewport's
        // height-to-width ratio; e.g. a 0.2 by 0.1 box in a 1000 by 500 viewport gives 1.
        final float targetAspect = ar / ay;

        if (scaledBitmap != null && hasBlur) {
            tempRect.set(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
            // FILL stretches the whole patch over relativeRect, so its aspect follows the box.
            this.matrix.setRectToRect(tempRect, relativeRect, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(this.matrix);
            final int origAlpha = stickerPaint.getAlpha();
            // 这里是alpha
            stickerPaint.setAlpha(Math.min(origAlpha, Math.max((int) 0, (int) ((1 - Math.abs(scale * scale - 1)) * 255))));
            srcRect.set(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
            dstRect.set(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
            // Both rects start as the patch bounds and get the same inset, so only the inner part
            // is drawn, in place; padding 0.1 on a 70x28 patch gives 7,2 to 63,26.
            if (blurPadding != null && (blurPadding.x != 0 || blurPadding.y != 0)) {
                srcRect.inset((int) (srcRect.width() * blurPadding.x), (int) (srcRect.height() * blurPadding.y));
                dstRect.inset((int) (dstRect.width() * blurPadding.x), (int) (dstRect.height() * blurPadding.y));
            }
            canvas.drawBitmap(scaledBitmap, dstRect, srcRect, stickerPaint);
            // Restored right away because the sticker alpha is read again for the sticker bitmap
            // and the extra image.
            stickerPaint.setAlpha(origAlpha);
            canvas.restore();
        }

        if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
            // fitToAspect keeps the sticker bitmap's aspect inside the box instead of stretching
            // it like the patch.
            fitToAspect(targetAspect, tempRect, stickerBitmap);
            this.matrix.setRectToRect(tempRect, relativeRect, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(this.matrix);
            // paint is a separate copy, so the current sticker alpha is copied onto it before
            // drawing.
            paint.setAlpha(stickerPaint.getAlpha());
            canvas.drawBitmap(stickerBitmap, 0, 0, paint);
            canvas.restore();
        }

        // The extra image is drawn last, untinted, with the same aspect fitting.
        if (imageBitmap != null) {
            fitToAspect(targetAspect, tempRect, imageBitmap);
            this.matrix.setRectToRect(tempRect, relativeRect, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(this.matrix);
            canvas.drawBitmap(imageBitmap, 0, 0, stickerPaint);
            canvas.restore();
        }
    }

    @Override
    public int updateBounds(final boolean safeUpdate) {
        // Returns flag 0x2 when relativeRect changed and 0 otherwise; change listeners are
        // notified only when safeUpdate is false.
        int status = 0;

        // Default box side, used when size is missing or not positive.
        float width = 0.19444445f;
        float height = 0.19444445f;
        boolean hasSize = size != null && size.width > 0 && size.height > 0;
        if (hasSize) {
            width = size.width;
            height = size.height;
        }

        float x = margin != null ? margin.x : 0;
        float y = margin != null ? margin.y : 0;

        // Crop
        if (viewportSize != null) {
            final float aspectRatio = viewportSize.x / viewportSize.y;
            // Portrait example, aspect 0.5625, no margin, right-bottom, default size: width
            // becomes about 0.109 and x 0.21875, so right is 0.78125 and the box spans about 0.672
            // to 0.781 across and 0.806 to 1 down.
            if (aspectRatio < 1) {
                x = x * aspectRatio;
                // With noCropSquare the height is divided by the aspect instead, and no centring
                // shift is added.
                if (noCropSquare) {
                    height = height / aspectRatio;
                } else {
                    width = width * aspectRatio;
                    x += (1 - aspectRatio) / 2;
                }
            } else if (aspectRatio > 1) {
                // Landscape: height and y shrink by the aspect; without noCropSquare y is shifted
                // by (1 - 1/aspect)/2, e.g. 0.25 for aspect 2.
                height = height / aspectRatio;
                y = y / aspectRatio;
                if (!noCropSquare) {
                    y += (1 - 1 / aspectRatio) / 2;
                }
            }
        }

        float right;
        float bottom;
        // Margins count inward from the named corner; any other gravity string is treated as
        // right-bottom.
        switch (gravity != null ? gravity : "right-bottom") {
            case "left-top":
                right = x + width;
                bottom = y + height;
                break;
            case "right-top":
                right = 1 - x;
                x = right - width;
                bottom = y + height;
                break;
            case "left-bottom":
                bottom = 1 - y;
                right = x + width;
                y = bottom - height;
                break;
            case "right-bottom":
            default:
                right = 1 - x;
                bottom = 1 - y;
                x = right - width;
                y = bottom - height;
                break;
        }

        // cropRect keeps the box before scaling, so zoom does not change which photo region is
        // sampled; a move marks the patch for rebuild.
        if (cropRect != null) {
            if (cropRect.left != x || cropRect.top != y || cropRect.right != right || cropRect.bottom != bottom) {
                bitmapDirty = true;
            }
            cropRect.set(x, y, right, bottom);
        }

        // Scale 缩放
        if (scale != 1.f && isScaleEnabled()) {
            // Growth totals (scale - 1) times the size, split 1:3 between the right and left edges
            // and likewise bottom and top; e.g. scale 1.2 on width 0.2 moves right by 0.01 and
            // left by 0.03.
            float deltaW = (scale - 1) * width / 2;
            float deltaH = (scale - 1) * height / 2;
            right += deltaW * 0.5f;
            x -= deltaW * 1.5f;
            bottom += deltaH * 0.5f;
            y -= deltaH * 1.5f;
        }

        // Translated Crop Rect Border
        if (x != relativeRect.left || y != relativeRect.top || right != relativeRect.right || bottom != relativeRect.bottom) {
            relativeRect.set(x, y, right, bottom);
            status |= 0x2;
            if (!safeUpdate) {
                notifyChanged(status);
            }
        }
        return status;
    }

    public boolean isNoWatermark() {
        // Counts as the placeholder only when the sticker uri is the no-watermark uri and
        // UtilsCommon.isEmpty holds for the extra image uri.
        return noWatermarkUri.equals(stickerUri) && UtilsCommon.isEmpty(imageUri);
    }

    public final void loadExtraImage() {
        // Needs both a loader and an extra image uri; otherwise nothing is requested and
        // imageBitmap keeps its value.
        if (imageLoader == null || imageUri == null) return;
        // The callbacks only set or clear imageBitmap; placeholders are ignored and bitmaps are
        // not intercepted.
        imageLoader.loadImage(imageUri, this, new IAsyncImageLoader.OnLoaded() {
            @Override
            public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
                imageBitmap = bitmap;
            }

            @Override
            public void onLoadFailed(Uri uri, Drawable resource) {
                imageBitmap = null;
            }

            @Override
            public void onPlaceholder(Uri uri, Drawable resource) {

            }

            @Override
            public boolean interceptBitmap(Uri uri, Bitmap bitmap) {
                return false;
            }
        });
    }

    public void setSourceBitmap(final Bitmap sourceBitmap) {
        // Only a different bitmap object marks the patch dirty; new pixels in the same bitmap do
        // not.
        if (this.sourceBitmap != sourceBitmap) {
            this.sourceBitmap = sourceBitmap;
            bitmapDirty = true;
        }
    }

    public void setSourceDrawable(final Drawable sourceDrawable, final Uri imageUri) {
        if (this.sourceDrawable != sourceDrawable) {
            // isGif does not switch back to false once set, and a video file extension counts as
            // well.
            isGif = isGif || sourceDrawable instanceof GifDrawable || AppHelpers.isVideoExtension(AppHelpers.getExtension(imageUri));
            this.sourceDrawable = sourceDrawable;
            Bitmap bitmap = null;
            if (sourceDrawable instanceof BitmapDrawable) {
                final BitmapDrawable bitmapDrawable = (BitmapDrawable) sourceDrawable;
                bitmap = bitmapDrawable.getBitmap();
            } else if (sourceDrawable instanceof GifDrawable) {
                try {
                    final GifDrawable gifDrawable = (GifDrawable) sourceDrawable;
                    // Takes the current GIF frame from the frame loader: the current target's
                    // resource if set, else its frame bitmap; any failure gives a 1x1 blank
                    // bitmap.
                    final KoralGifFrameLoader frameLoader = gifDrawable.state.frameLoader;
                    final KoralGifFrameLoader.DelayTarget target = frameLoader.currentTarget;
                    bitmap = target != null ? target.resource : frameLoader.frameBitmap;
                } catch (Throwable e) {
                    e.printStackTrace();
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            }
            // Slow path for other drawables, or when no bitmap came out above: the drawable is
            // rendered into a new bitmap of its intrinsic size, or 1x1 when that size is unknown,
            // with its bounds set to the bitmap and put back afterwards.
            if (bitmap == null) {
                Log.i(TAG, "Drawable To Bitmap SLOW");
                if (sourceDrawable.getIntrinsicWidth() > 0 && sourceDrawable.getIntrinsicHeight() > 0) {
                    //noinspection SuspiciousNameCombination
                    bitmap = Bitmap.createBitmap(sourceDrawable.getIntrinsicWidth(), sourceDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                final Rect rect = sourceDrawable.getBounds();
                final Canvas bitmapCanvas = new Canvas(bitmap);
                sourceDrawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
                sourceDrawable.draw(bitmapCanvas);
                sourceDrawable.setBounds(rect);
            }
            // Goes through setSourceBitmap so the patch is marked dirty when the bitmap differs.
            setSourceBitmap(bitmap);
        }
    }
}
