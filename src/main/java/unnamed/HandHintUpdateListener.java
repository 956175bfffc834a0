package unnamed;

import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.View;

import com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment;
import com.velvador.stickers.controls.MutableClipImageStickerDrawable;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Frame of the one-time drag hint on a neuro portrait layout: the clip of the focused sticker
 * slides by the animated value (relative to the sticker) from where it was, and the hand follows
 * it on screen.
 */
public final class HandHintUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final NeuroPortraitLayoutViewFragment fragment;
    public final View handView;
    public final StickerDrawable sticker;
    public final float startX;
    public final float startY;

    public HandHintUpdateListener(NeuroPortraitLayoutViewFragment fragment, View handView, StickerDrawable sticker) {
        this.fragment = fragment;
        this.handView = handView;
        this.sticker = sticker;
        if (sticker instanceof MutableClipImageStickerDrawable) {
            startX = ((MutableClipImageStickerDrawable) sticker).clipTranslateX;
            startY = ((MutableClipImageStickerDrawable) sticker).clipTranslateY;
        } else {
            startX = 0f;
            startY = 0f;
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (UtilsCommon.isDead(fragment) || !(sticker instanceof MutableClipImageStickerDrawable)) {
            animation.cancel();
            return;
        }
        final float value = (Float) animation.getAnimatedValue();
        final MutableClipImageStickerDrawable clip = (MutableClipImageStickerDrawable) sticker;
        // The sticker's rect in view pixels turns the relative offset into the hand's offset.
        final RectF rect = clip.getRect();
        fragment.collageView.getDrawMatrix(false).mapRect(rect);
        if (clip.translateAngle == 90 || clip.translateAngle == 270) {
            clip.clipTranslateY = startY + value;
            handView.setTranslationY(value * rect.height());
        } else {
            clip.clipTranslateX = startX + value;
            handView.setTranslationX(value * rect.width());
        }
        fragment.collageView.invalidate();
    }
}
