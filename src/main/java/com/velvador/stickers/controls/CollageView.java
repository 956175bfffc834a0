/*
 * Extends StickersImageView with static helpers over a saved state Bundle that keeps one Bundle
 * per sticker in a list under "stickers", along with sticker placement and corner badges.
 * stackSticker moves a newly added sticker off any other that shares its exact center, following
 * the fixed pattern of spreadOffset. onDraw lets the superclass draw, then places optional lock
 * and new badges in the top corners through drawIcon. The watermark is looked up only as the first
 * element of getStickers().
 */
package com.velvador.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Iterator;

public class CollageView extends StickersImageView {

    public Drawable lockIcon;
    public Drawable newIcon;

    public boolean ignoreState = false;
    public Rect paddingRect = new Rect();
    public Rect drawRect = new Rect();

    /**
     * Picks the index-th nudge: index % 8 cycles through (0, +1), (0, -1), (+1, 0), (-1, 0) and
     * then the four diagonals, with a step of 0.2 for indexes 0 to 7, 0.4 for 8 to 15 and 0.3 from
     * 16 on. Example: index 10 gives (0.4, 0). A negative index gives (0, 0).
     */
    public static void spreadOffset(PointF offset, int index) {
        float base = (index < 8 ? 1 : (index < 16 ? 2 : 1.5f)) * 0.2f;
        switch (index % 8) {
            case 0:
                offset.set(0 * base, 1 * base);
                break;
            case 1:
                offset.set(0 * base, -1 * base);
                break;
            case 2:
                offset.set(1 * base, 0 * base);
                break;
            case 3:
                offset.set(-1 * base, 0 * base);
                break;
            case 4:
                offset.set(1 * base, 1 * base);
                break;
            case 5:
                offset.set(-1 * base, -1 * base);
                break;
            case 6:
                offset.set(-1 * base, 1 * base);
                break;
            case 7:
                offset.set(1 * base, -1 * base);
                break;
            default:
                offset.set(0, 0);
                break;
        }
    }

    public CollageView(final Context context) {
        super(context);
    }

    public CollageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CollageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null for a null or empty list, so an empty list yields no state at all.
     */
    public static Bundle bundleStickers(final ArrayList<Bundle> bundles) {
        if (bundles == null || bundles.size() == 0)
            return null;
        final Bundle b = new Bundle();
        b.putParcelableArrayList("stickers", bundles);
        return b;
    }

    public static ArrayList<Bundle> getStickerList(final Bundle instanceState) {
        if (instanceState != null && instanceState.containsKey("stickers")) {
            final ArrayList<Bundle> list = instanceState.getParcelableArrayList("stickers");
            if (list != null)
                return list;
        }
        return null;
    }

    public static boolean hasStickers(final Bundle state) {
        final ArrayList<Bundle> list = getStickerList(state);
        return list != null && list.size() > 0;
    }

    /** Drops the stickers of a collage state, leaving the plain image. */
    public static void resetCollage(final Bundle state) {
        if (state != null) {
            state.remove("stickers");
        }
    }

    /**
     * Works on a copy of the list and writes it back only when a watermark was removed; the
     * remaining Bundles are the same objects, and null entries are kept.
     */
    public static void removeWatermarks(final Bundle state) {
        final ArrayList<Bundle> list = getStickerList(state);
        if (UtilsCommon.isEmpty(list))
            return;
        final ArrayList<Bundle> filtered = new ArrayList<Bundle>(list);
        final Iterator<Bundle> it = filtered.iterator();
        while (it.hasNext()) {
            final Bundle b = it.next();
            if (b != null) {
                // The class loader has to be set before the entry is read, so the stored
                // StickerKind value can be unparcelled.
                b.setClassLoader(StickerKind.class.getClassLoader());
                if (b.get(StickerKind.EXTRA) == StickerKind.Watermark)
                    it.remove();
            }
        }
        if (filtered.size() < list.size()) {
            state.putParcelableArrayList("stickers", filtered);
        }
    }

    /**
     * Shifts sticker until no other non-fixed sticker shares its exact center. Each clash undoes
     * the previous nudge, applies the next one and restarts the scan, so every try is measured
     * from the original center. Example: a first clash moves it by (0, 0.2), and a second clash by
     * (0, -0.2) from the start. After 20 nudges no more are tried, and because floats are compared
     * exactly, only identical centers count.
     */
    public void stackSticker(final StickerDrawable sticker) {
        if (this.getStickers().size() == 0)
            return;
        RectF rect = sticker.getRect();

        Iterator<StickerDrawable> it = getStickers().descendingIterator();
        int c = 0;
        while (it.hasNext()) {
            StickerDrawable s2 = it.next();
            if (c < 20 && s2 != sticker && !s2.isFixed()) {
                boolean equal = s2.getRect().centerX() == rect.centerX() && s2.getRect().centerY() == rect.centerY();
                if (equal) {
                    PointF offset = new PointF();
                    if (c > 0) {
                        spreadOffset(offset, c - 1);
                        rect.offset(-offset.x, -offset.y);
                    }
                    spreadOffset(offset, c);
                    rect.offset(offset.x, offset.y);
                    it = getStickers().descendingIterator();
                    c++;
                }
            }
        }
        if (c > 0)
            sticker.setRect(rect);
    }

    /**
     * Draws icon in the corner given by gravity, inside the view's content area less the image
     * padding, using the drawable's own padding as margins. Icon plus margin is scaled to at most
     * half the content width and is never enlarged, and the margins shrink by the square of that
     * scale. Example: content width 200, icon 150 and margin 50 give scale 0.5, a 75-wide icon and
     * a margin of 12.
     */
    public final void drawIcon(final Canvas canvas, final Drawable icon, final int gravity) {
        icon.getPadding(paddingRect);
        final int margin = (gravity & Gravity.LEFT) == Gravity.LEFT ? paddingRect.left : paddingRect.right;
        final int iconWidth = icon.getIntrinsicWidth();

        final int marginTop = paddingRect.top;
        final int iconHeight = icon.getIntrinsicHeight();

        // paddingRect is reused: once its margins have been read, it holds the content bounds.
        paddingRect.set(getPaddingLeft() + (int) getImagePadding().left, getPaddingTop() + (int) getImagePadding().top,
                getWidth() - getPaddingRight() - (int) getImagePadding().right, getHeight() - getPaddingBottom() - (int) getImagePadding().bottom);

        float scale = Math.min(1.0f, (paddingRect.width() / 2.0f) / (iconWidth + margin));

        Gravity.apply(gravity, (int) (iconWidth * scale), (int) (iconHeight * scale), paddingRect,
                (int) (margin * scale * scale), (int) (marginTop * scale * scale), drawRect);
        icon.setBounds(drawRect);
        icon.draw(canvas);
    }

    public Uri getCurrentWatermark() {
        final WatermarkStickerDrawable wm = getWatermarkSticker();
        return wm != null ? wm.imageUri : null;
    }

    /**
     * Subclasses count too, so cropped image stickers are included.
     */
    @Override
    public int getImageStickersCount() {
        Iterator<StickerDrawable> it = getStickers().descendingIterator();
        int n = 0;
        while (it.hasNext()) {
            if (it.next() instanceof ImageStickerDrawable)
                n++;
        }
        return n;
    }

    /**
     * Width over height of the image, or -1 while either size is not positive.
     */
    public float getRatio() {
        if (imageWidth > 0 && imageHeight > 0) {
            return imageWidth / (float) imageHeight;
        }
        return -1f;
    }

    public Iterator<StickerDrawable> getStickersIterator() {
        return this.getStickers().descendingIterator();
    }

    public WatermarkStickerDrawable getWatermarkSticker() {
        return getStickers().size() > 0 && getStickers().first() instanceof WatermarkStickerDrawable ?
                (WatermarkStickerDrawable) getStickers().first() : null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lockIcon != null) {
            drawIcon(canvas, lockIcon, Gravity.RIGHT | Gravity.TOP);
        }
        if (newIcon != null) {
            drawIcon(canvas, newIcon, Gravity.LEFT | Gravity.TOP);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // With ignoreState set, the superclass receives null instead of the saved state.
        super.onRestoreInstanceState(ignoreState ? null : state);
    }

    public void setFixedMask(final int fixedMask) {
        final Iterator<StickerDrawable> it = getStickersIterator();
        while (it.hasNext()) {
            it.next().fixedMask = fixedMask;
        }
    }

    public void setLockIconDrawable(Drawable drawable) {
        this.lockIcon = drawable;
    }

    public void setNewIconDrawable(Drawable drawable) {
        this.newIcon = drawable;
    }
}
