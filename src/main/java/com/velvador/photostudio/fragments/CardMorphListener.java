/*
 * Animates the preview card between a small square pinned to the right edge at progress 0 and a
 * large preview filling the container width or height at progress 1. Each call to onProgress
 * recomputes both rectangles from the current drawable's aspect ratio and the owner's state. It
 * then sets the card's radius, alpha, translation, pivot and scale, and dims the owner's grid.
 * Finally it rebuilds an image matrix so the bitmap goes from a centred square crop to the whole
 * picture. Nothing is accumulated between calls, so any progress value can be applied in any
 * order.
 */
package com.velvador.photostudio.fragments;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.velvador.stickers.utils.UtilsCommon;

public class CardMorphListener extends SimilarResultFragment.FloatAnimatorUpdateListener {
    public final SimilarResultFragment owner;
    public final float aspect;
    public final ImageView imageView;
    public final int availableHeight;
    public final int progressHeight;
    public final int screenWidth;
    public final int cardSize;
    public final CardView cardView;

    /**
     * Target bounds of the expanded preview, widened by one stroke on every side; refilled on
     * every call.
     */
    public final RectF cardRect = new RectF();
    /**
     * Resting square of the card at the right edge; translation and scale are measured relative to
     * it.
     */
    public final RectF imageRect = new RectF(-1, -1, -1, -1);

    public final int radiusDp = UtilsCommon.dpToPx(8);
    public final int insetDp = UtilsCommon.dpToPx(8);
    public final int strokeDp = UtilsCommon.dpToPx(1);

    public final Matrix imageMatrix = new Matrix();

    public CardMorphListener(SimilarResultFragment owner, float aspect, ImageView imageView, int availableHeight, int progressHeight, int screenWidth, int cardSize, CardView cardView) {
        super();
        this.owner = owner;
        this.aspect = aspect;
        this.imageView = imageView;
        this.availableHeight = availableHeight;
        this.progressHeight = progressHeight;
        this.screenWidth = screenWidth;
        this.cardSize = cardSize;
        this.cardView = cardView;
    }

    @Override
    public void onProgress(float p) {
        float pa = p;

        if (UtilsCommon.isFragmentGone(owner)) {
            return;
        }

        // The loaded bitmap's own ratio wins over the constructor value, so the morph follows the
        // real image once it is set.
        final float aspect;
        Drawable d = imageView.getDrawable();
        if (d != null) {
            aspect = d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
        } else {
            aspect = this.aspect;
        }

        // The preview is as tall as fits both the screen width and the free height; the progress
        // bar's height joins the free height once results exist. Example: width 1080, aspect 0.5,
        // free height 1500 gives min(1500, 2160) = 1500, card width 750, side padding 165.
        final float containerHeight = Math.min(availableHeight + (owner.resultEvent == null ? 0 : progressHeight), screenWidth / aspect);
        final float cardWidth = containerHeight * aspect;
        final float cardPad = (screenWidth - cardWidth) / 2f;

        cardRect.set(cardPad - strokeDp, -strokeDp, screenWidth - cardPad + strokeDp, containerHeight + strokeDp);
        // The resting square is cardSize wide and flush with the right edge at the top.
        imageRect.set(screenWidth - cardSize, 0f, screenWidth, cardSize);

        final float pivot = cardSize / 2f;
        final float paddingProgress = 1f - pa;
        final float backSpeed = 5;

        // The corner radius shrinks five times faster than progress. With radiusDp 16 px: 16 at 0,
        // 8 at 0.1, and from 0.2 on it clamps to 1 px.
        final float currentRadius = Math.max(1, (int) (Math.max(0f, 1f - pa * backSpeed) * radiusDp));

        // Alpha is 0.8 at progress 0 and reaches 1.0 by 0.04, so the card is only dimmed while
        // fully collapsed.
        final float currentAlpha = Math.min(0.2f, pa * backSpeed) + (1f - 0.2f);

        if (owner.recyclerView != null) {
            // The grid fades from fully opaque at 0 to 0.3 at 1, so it recedes behind the expanded
            // preview.
            final float recyclerAlpha = Math.min((1f - 0.3f), 1f - pa) + 0.3f;
            owner.recyclerView.setAlpha(recyclerAlpha);
        }

        // At 0 the card shrinks by insetDp on each side inside its square; the inset fades out
        // linearly and is gone at 1.
        final float baseScale = 1f - 2f * paddingProgress * insetDp / cardSize;
        // Scale is relative to the resting square, so at 1 it equals cardRect width divided by
        // cardSize, stretching the card onto the target bounds.
        final float currentScaleX = baseScale + (cardRect.width() / this.imageRect.width() - 1f) * pa;
        final float currentScaleY = baseScale + (cardRect.height() / this.imageRect.height() - 1f) * pa;

        // Moves the card's centre from the resting square's centre to the target's centre, in
        // proportion to progress.
        final float currentTranslationX = (cardRect.centerX() - this.imageRect.centerX()) * pa;
        final float currentTranslationY = this.imageRect.top + (cardRect.centerY() - this.imageRect.centerY()) * pa;

        cardView.setRadius(currentRadius);
        cardView.setAlpha(currentAlpha);

        cardView.setTranslationX(currentTranslationX);
        cardView.setTranslationY(currentTranslationY);

        // Scaling about the square's centre keeps the centre in place, so the translations above
        // alone decide where it ends up.
        cardView.setPivotX(pivot);
        cardView.setPivotY(pivot);
        cardView.setScaleX(currentScaleX);
        cardView.setScaleY(currentScaleY);

        final Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            final int initWidth = drawable.getIntrinsicWidth();
            final int initHeight = drawable.getIntrinsicHeight();
            final int width = cardSize;
            final int height = cardSize;
            if (initWidth != 0 && initHeight != 0 && width != 0 && height != 0) {
                // Moves from a centred crop at 0 to a fill of the whole card at 1
                float scaleX;
                float scaleY;
                float dx = 0f, dy = 0f;
                // The width terms cancel, so this is true only for landscape bitmaps; taller or
                // square ones take the else branch.
                if (initWidth * width > width * initHeight) {
                    scaleY = height / (float) initHeight;
                    final float fw = (float) width / (float) initWidth;
                    // Horizontal scale slides from the uniform crop scale to the fit-width scale.
                    // Example: bitmap 200x100, card 100: scaleY 1, scaleX goes from 1 at 0 to 0.5
                    // at 1.
                    scaleX = scaleY - (scaleY - fw) * pa;
                    // Centres the overflow at 0 and drops to zero at 1. In the 200x100 example, dx
                    // is -50 at 0, cutting 50 px off each side.
                    dx = (width - initWidth * scaleY) * 0.5f * paddingProgress;
                } else {
                    scaleX = width / (float) initWidth;
                    final float fh = (float) height / (float) initHeight;
                    // Vertical counterpart for portrait bitmaps: the top and bottom overflow is
                    // split evenly and fades out as progress rises.
                    dy = (height - initHeight * scaleX) * 0.5f * paddingProgress;
                    scaleY = scaleX - (scaleX - fh) * pa;
                }

                imageMatrix.setScale(scaleX, scaleY);
                imageMatrix.postTranslate(dx, dy);
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(imageMatrix);
            }
        }
    }
}
