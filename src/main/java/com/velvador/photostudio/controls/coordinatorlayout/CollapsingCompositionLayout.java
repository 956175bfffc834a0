/*
 * Pins a base image and an overlay image inside a collapsing app bar and reshapes both as the bar
 * scrolls. setImages sizes the two views, decides whether the pair fits side by side across the
 * display, and then calls updateLayout. After that, updateLayout runs again on each offset change
 * reported by the parent AppBarLayout, on each size change and on each deferred updateRunnable.
 * updateLayout turns the stored offset into a middle collapse point, which it hands to the bar's
 * CustomBehavior. It also sets scale, translation and alpha for both images, the badge views and
 * the optional ComboActionPanelTransformer. updateLayout does nothing until both image views are
 * set.
 */
package com.velvador.photostudio.controls.coordinatorlayout;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.velvador.photostudio.controls.CollapsingView;
import com.velvador.photostudio.controls.ViewVisibilitySwitcher;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class CollapsingCompositionLayout extends CollapsingToolbarLayout {

    public static final int DEFAULT_OFFSET = 0;

    /**
     * Optional. When it is set, updateLayout copies progress, slide distance and width into it and
     * reapplies it only when one of them changed.
     */
    public ComboActionPanelTransformer panelTransformer;

    public int getMiddlePosition() {
        return middlePosition;
    }

    public View imageView;
    public View overlayView;
    public List<CollapsingView> collapsingViews;
    public ViewVisibilitySwitcher visibilitySwitcher;

    /**
     * Gap between the two images, in pixels. It is added in the width test of setImages and
     * subtracted in every horizontal offset.
     */
    public float dividerWidth = UtilsCommon.dpToPx(2f);

    public float getDividerWidth() {
        return dividerWidth;
    }

    /**
     * When true, updateLayout returns before touching any view, so every transform stays as it
     * was.
     */
    public boolean disableCorrection;
    /**
     * When true, the collapse branch also drives the base image's alpha: it follows the overlay's
     * fade past the middle point and is 1 before that point.
     */
    public boolean disableOverlayPreview;
    public int imageWidth;
    public int imageHeight;
    /**
     * The side length passed to setImages, truncated. Every scale in updateLayout is relative to
     * it.
     */
    public int imageSideSize;
    public int overlayWidth;
    public int overlayHeight;

    public void setDisableCorrection(boolean disableCorrection) {
        this.disableCorrection = disableCorrection;
    }

    public void setDisableOverlayPreview(boolean disableOverlayPreview) {
        this.disableOverlayPreview = disableOverlayPreview;
    }

    public void setBottomPanelHeight(int panelHeight) {
        this.bottomPanelHeight = panelHeight;
    }

    public int bottomPanelHeight;
    public float aspectRatio;
    public float overlayAspectRatio;
    /**
     * True when both full-size images plus the divider are narrower than the display. It selects
     * the horizontal mode in updateLayout.
     */
    public boolean fitsWidth;

    /**
     * Last AppBarLayout offset: 0 when fully expanded, negative while collapsing.
     */
    public int verticalOffset;
    /**
     * Uptime in ms until which a fully expanded layout keeps polling instead of resetting the
     * image. 0 means there is no window.
     */
    public long animationDeadline;
    /**
     * Scroll depth at which both images fit side by side. It is recomputed on each updateLayout
     * and pushed to the bar's CustomBehavior.
     */
    public int middlePosition;

    /**
     * Sizes both views to the given side minus their vertical margins, with widths taken from the
     * aspect ratios. For example, side 600, zero margins and ratio 0.75 give a 450x600 image.
     * fitsWidth and the image's left margin are set anew on each call; the caller sets the bottom
     * panel height again before each call.
     */
    public void setImages(ViewVisibilitySwitcher visibilitySwitcher,
                          View imageView, View overlayView,
                          List<CollapsingView> collapsingViews,
                          float imageSizeF, float aspectRatio, float overlayAspectRatio,
                          boolean animate, ComboActionPanelTransformer panelTransformer) {

        this.visibilitySwitcher = visibilitySwitcher;
        this.imageView = imageView;
        this.collapsingViews = collapsingViews;
        this.panelTransformer = panelTransformer;
        int imageSize = (int) imageSizeF;
        imageSideSize = imageSize;

        this.overlayAspectRatio = overlayAspectRatio;

        this.aspectRatio = aspectRatio;

        // The image's parent must give it MarginLayoutParams, or this cast fails.
        MarginLayoutParams layoutParams = (MarginLayoutParams) imageView.getLayoutParams();
        float imageHeightF = imageSizeF
                - layoutParams.topMargin - layoutParams.bottomMargin;
        imageHeight = layoutParams.height = (int) imageHeightF;
        imageWidth = layoutParams.width = (int) (this.aspectRatio * imageHeightF);

        float displayWidth = this.getResources().getDisplayMetrics().widthPixels;
        // Example: side 600, ratios 0.75 and 0.75 and a 4 px divider give 904. On a 1080 px
        // display the pair fits, and with zero margins the image is shifted right by (450 + 4) / 2
        // = 227.
        if (imageSizeF * (aspectRatio + overlayAspectRatio) + dividerWidth < displayWidth) {
            layoutParams.leftMargin = (int) ((imageHeightF * this.overlayAspectRatio + dividerWidth) / 2);
            fitsWidth = true;
            // Side-by-side mode has no bottom panel. A panel height set before this call is
            // cleared here, so it drops out of panelProgress and middlePosition.
            bottomPanelHeight = 0;
        } else {
            layoutParams.leftMargin = 0;
            fitsWidth = false;
        }

        imageView.setLayoutParams(layoutParams);
        this.overlayView = overlayView;

        layoutParams = (MarginLayoutParams) overlayView.getLayoutParams();
        float overlayHeightF = imageSizeF
                - layoutParams.topMargin - layoutParams.bottomMargin;
        overlayHeight = layoutParams.height = (int) overlayHeightF;
        overlayWidth = layoutParams.width = (int) (overlayHeightF * this.overlayAspectRatio);

        overlayView.setLayoutParams(layoutParams);

        // Opens a two-second window. During it, a fully expanded updateLayout defers resetting the
        // image and switcher and retries every 250 ms.
        animationDeadline = animate ? SystemClock.uptimeMillis() + 2_000 : 0;

        // force update
        updateLayout();
    }

    public CollapsingCompositionLayout(Context context) {
        super(context);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // getWidth feeds the fitted size and every translation, so a new width needs a fresh pass.
        updateLayout();
    }

    public class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts at Integer.MIN_VALUE so the first reported offset always passes the duplicate
         * check.
         */
        public int lastOffset = Integer.MIN_VALUE;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (verticalOffset == lastOffset)
                return;

            lastOffset = verticalOffset;

            if (CollapsingCompositionLayout.this.verticalOffset != verticalOffset) {
                CollapsingCompositionLayout.this.verticalOffset = verticalOffset;
                updateLayout();
            }
        }
    }

    public AppBarLayout.OnOffsetChangedListener offsetListener;

    @Override
    public void onAttachedToWindow() {
        // The listener is created once and re-added on each attach to an AppBarLayout. Detach
        // removes the same instance, so attach and detach cycles do not stack copies.
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            if (offsetListener == null) {
                offsetListener = new OffsetUpdateListener();
            }
            ((AppBarLayout) parent).addOnOffsetChangedListener(offsetListener);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ViewParent parent = getParent();
        if (offsetListener != null && parent instanceof AppBarLayout) {
            ((AppBarLayout) parent).removeOnOffsetChangedListener(offsetListener);
        }
        super.onDetachedFromWindow();
    }

    public final void updateLayout() {
        // At most one deferred pass is queued at a time. A pending updateRunnable is dropped
        // before each pass, and the pass may queue it again.
        removeCallbacks(updateRunnable);

        if (imageView == null || overlayView == null) {
            return;
        }

        if (disableCorrection) {
            return;
        }


        // imageFittedWidth is the side length at which both images fit across this view's width.
        // Example: side 1000, width 1080, divider 4, ratios 0.75 each give (1080 - 2) / 1.5 = 718.
        int imageFittedWidth;

        if (fitsWidth) {
            imageFittedWidth = imageSideSize;
        } else {
            imageFittedWidth = Math.min(imageSideSize,
                    (int) ((getWidth() - dividerWidth / 2) / (overlayAspectRatio + aspectRatio)));
        }

        // This is the scroll depth at which the pair reaches the fitted size, less the panel
        // height. With the numbers above and a 150 px panel it is 1000 - 718 - 150 = 132.
        middlePosition = this.imageSideSize - imageFittedWidth - (bottomPanelHeight);
        {
            ViewParent appBar = getParent();
            if (appBar instanceof AppBarLayout) {
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((AppBarLayout) appBar).getLayoutParams()).getBehavior();
                if (behavior instanceof CustomBehavior) {
                    ((CustomBehavior) behavior).setMiddlePosition(middlePosition);
                }
            }
        }
        // middleOverlapSize is the non-positive offset at which the fitted size is reached, -282
        // in the example. middleOverlap, where the overlay has fully faded, is 718 / 3 - 1000 =
        // -761 with integer division. In horizontal mode they are 0 and -side, so the fade spans
        // the whole collapse.
        int middleOverlapSize = imageFittedWidth - this.imageSideSize;
        float middleOverlap = fitsWidth ? -imageFittedWidth : (imageSideSize + middleOverlapSize) / 3 - this.imageSideSize;
        float startOverlap = fitsWidth ? -imageFittedWidth : middleOverlapSize;

        // panelProgress runs from 0 at offset 0 to 1 at middleOverlapSize + bottomPanelHeight.
        // With -282 + 150 = -132, an offset of -66 gives 0.5, and -132 or deeper gives 1.
        // Horizontal mode keeps it at 0.
        float panelProgress = fitsWidth ? 0f : (verticalOffset > middleOverlapSize + bottomPanelHeight) ? (float) verticalOffset / (bottomPanelHeight + middleOverlapSize) : 1f;
        int panelHeight = (int) (bottomPanelHeight * panelProgress);
        // adjustedOffset removes the part of the scroll taken by the panel. At offset -66 the
        // panel takes 75 px, which gives -141.
        int adjustedOffset = verticalOffset - panelHeight;
        int visibleHeight = imageSideSize + adjustedOffset;

        if (panelTransformer != null) {
            // The panel's slide distance is half the free width beside the full-size image, plus
            // the overlay and divider in horizontal mode. It is clamped at 0.
            float translationX = Math.max(0, getWidth() + (fitsWidth ? overlayWidth + dividerWidth : 0) - (aspectRatio * imageSideSize)) / 2;
            // Reapplying only on change avoids relayouts on every scroll frame. The panel's own
            // width is compared as well because applyProgress caps the slide by it.
            if (panelTransformer.progress != panelProgress || panelTransformer.slideDistance != translationX
                    || panelTransformer.cachedWidth != panelTransformer.panelView.getWidth()
                    || panelTransformer.imageFixed != fitsWidth) {
                panelTransformer.progress = panelProgress;
                panelTransformer.slideDistance = translationX;
                panelTransformer.imageFixed = fitsWidth;
                panelTransformer.cachedWidth = panelTransformer.panelView.getWidth();

                panelTransformer.applyProgress();
            }
            // The panel and icon fade four times faster than the overlay's travel past the middle
            // point. With a 282 px span they reach 0 about 70 px below middleOverlapSize.
            float alpha = adjustedOffset < middleOverlapSize ? Math.min(1f, Math.max(0f, 1f - 4f * (middleOverlapSize - adjustedOffset) / ((float) imageSideSize - imageFittedWidth))) : 1f;
            panelTransformer.panelView.setAlpha(alpha);
            panelTransformer.iconView.setAlpha(alpha);
        }

        // True only while fully expanded inside the animation window. It re-queues this method and
        // skips resetting the image and the switcher below.
        boolean breakAnimount = adjustedOffset == 0 && animationDeadline > 0 && animationDeadline > SystemClock.uptimeMillis();

        if (breakAnimount) {
            postOnAnimationDelayed(updateRunnable, 250);
        }

        // Fully expanded: both images are reset to full size, and the overlay is placed beside the
        // image (horizontal mode) or slid off to the left (vertical mode).
        if (adjustedOffset >= 0) {

            if (!breakAnimount)
                visibilitySwitcher.setShowFirst(true);

            if (fitsWidth) {
                overlayView.setVisibility(View.VISIBLE);
            }

            overlayView.setAlpha(1f);
            overlayView.setTranslationY(0);
            overlayView.setScaleX(1f);
            overlayView.setScaleY(1f);

            if (fitsWidth) {
                // horizontal mode

                float s = (this.imageSideSize + middleOverlapSize);
                float overlayWidthF = s * overlayAspectRatio;
                float imageWidthF = s * aspectRatio;
                // The translation depends only on the full-size widths and this view's width, so
                // it changes only when the view is resized.
                float translation = (getWidth() - overlayWidthF - imageWidthF + dividerWidth) / 2;
                float offsetX = -imageWidthF - translation;

                overlayView.setTranslationX(offsetX);

            } else {
                // vertical mode

                overlayView.setTranslationX((adjustedOffset < startOverlap ? -dividerWidth :
                        ((float) adjustedOffset / startOverlap - 1f) * (getWidth() - imageWidth) * 3
                        - dividerWidth)
                        - aspectRatio * visibleHeight);
            }

            // During the animation window the image keeps its current transform. The deferred pass
            // resets it once the deadline passes.
            if (!breakAnimount) {
                imageView.setScaleX(1f);
                imageView.setScaleY(1f);
                imageView.setTranslationX(0);
                imageView.setTranslationY(0);
                imageView.setAlpha(1f);
            }

            if (!UtilsCommon.isEmpty(collapsingViews)) {
                for (CollapsingView view : collapsingViews) {

                    view.view.setScaleX(1f);
                    view.view.setScaleY(1f);
                    view.view.setAlpha(1f);
                }
            }

        } else {

            // Collapsing: s is the fitted side, and the overlay offsets below use the image widths
            // at that size.
            float s = (this.imageSideSize + middleOverlapSize);

            float overlayWidthF = overlayAspectRatio * s;
            float imageWidthF = s * aspectRatio;

            float offsetX = 0;
            float offsetY = 0;
            float scale = 1f;
            float alpha = 1f;
            float imageAlpha = 0f;

            // Past the middle point the scale stays at fitted/side (0.718 in the example). offsetY
            // pushes both views down by the scroll beyond that point. Alpha is 1 at -282, about
            // 0.5 at -521 and 0 at -761.
            if (adjustedOffset < middleOverlapSize) {

                offsetX = -(fitsWidth ? dividerWidth / 2 : dividerWidth)
                        - imageWidthF
                        - (getWidth() - overlayWidthF - imageWidthF) / 2;

                offsetY = (middleOverlapSize - adjustedOffset) - panelHeight;
                alpha = 1f - (float) (middleOverlapSize - adjustedOffset) / ((middleOverlapSize - middleOverlap));

                if (disableOverlayPreview) {
                    imageAlpha = alpha;
                }

                scale = (float) (this.imageSideSize + middleOverlapSize) / this.imageSideSize;

            } else if (adjustedOffset == middleOverlapSize) {

                // At exactly the middle point the overlay uses the full divider and gets no extra
                // vertical shift.
                offsetX = -dividerWidth
                        - imageWidthF
                        - (getWidth() - overlayWidthF - imageWidthF) / 2;

                offsetY = -panelHeight;

                scale = (float) visibleHeight / this.imageSideSize;
                imageAlpha = 1f;

            } else {

                // Between expanded and the middle point, the scale follows the visible height: 859
                // / 1000 at adjusted offset -141. The overlay uses the same slide as expanded
                // vertical mode.
                offsetX = (adjustedOffset < startOverlap ? -dividerWidth :
                        ((float) adjustedOffset / startOverlap - 1f) * (getWidth() - imageWidth) * 3 - dividerWidth)
                        - aspectRatio * visibleHeight;
                offsetY = -panelHeight;

                scale = (float) visibleHeight / this.imageSideSize;
                imageAlpha = 1f;
            }

            // overlay image
            overlayView.setPivotX(overlayWidth);
            // Both views scale about their bottom-right corner.
            overlayView.setPivotY(overlayHeight);

            overlayView.setScaleX(scale);
            overlayView.setScaleY(scale);

            overlayView.setTranslationX(offsetX);
            overlayView.setTranslationY(offsetY);

            overlayView.setAlpha(alpha);
            overlayView.setVisibility(View.VISIBLE);

            if (disableOverlayPreview) {
                imageView.setAlpha(imageAlpha);
            }

            // base image
            imageView.setPivotX(imageWidth);
            imageView.setPivotY(imageHeight);

            // The image starts centred horizontally. From startOverlap up to 0 an extra shift
            // grows to -(width - imageWidth) / 2, which brings the image back to its laid-out
            // position when fully expanded.
            float translationX = (int) Math.ceil(((float) getWidth() - imageWidth) / 2);

            if (adjustedOffset >= startOverlap) {
                float px = ((float) getWidth() - imageWidth) * ((float) adjustedOffset / startOverlap - 1f) / 2;
                translationX += px;
            }

            imageView.setTranslationX(translationX);
            imageView.setTranslationY(offsetY);

            imageView.setScaleX(scale);
            imageView.setScaleY(scale);

            // Badges are handled only while the base image is visible. With disableOverlayPreview
            // off, that is from the middle point upward.
            if (imageAlpha != 0f) {
                if (!breakAnimount)
                    visibilitySwitcher.setShowFirst(true);

                // badge background
                if (!UtilsCommon.isEmpty(collapsingViews)) {
                    for (CollapsingView view : collapsingViews) {

                            view.updatePivot();


                            // stretch bottom-aligned badges along with the collapse progress
                            if ((view.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                                ViewGroup viewGroup = (ViewGroup) view.view;
                                View column = viewGroup.getChildAt(0);
                                // The first child of each bottom badge widens with the scroll: the
                                // image width at fitted scale times adjusted / middleOverlapSize.
                                // Example: ceil(750 * 0.718) = 539 at ratio 0.5 gives 269. Such
                                // badges must be ViewGroups with at least one child.
                                float panelVisibleWidth = (int) Math.ceil(imageView.getLayoutParams().width * ((float) (imageSideSize + middleOverlapSize) / this.imageSideSize));
                                int targetMinWidth = (int) (Math.abs((float) adjustedOffset / middleOverlapSize) * panelVisibleWidth);
                                // Set only on change, because setMinimumWidth requests a new
                                // layout.
                                if (column.getMinimumWidth() != targetMinWidth) {
                                    column.setMinimumWidth(targetMinWidth);
                                }
                            }


                        // The inverse of the image scale. scale reaches 0 when visibleHeight does,
                        // which makes this value infinite.
                        float badgeScale = 1f / scale;

                        // log the values behind an invalid scale before rethrowing
                        try {

                            view.view.setScaleX(badgeScale);
                            view.view.setScaleY(badgeScale);

                        } catch (IllegalArgumentException e) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("badgeScale=").append(badgeScale).append(", resultScale=").append(scale)
                                    .append(adjustedOffset >= middleOverlapSize ?
                                            (", visibleHeight=" + visibleHeight + ", mDisplayImageSideSize=" + imageSideSize) :
                                            (", mDisplayImageSideSize=" + imageSideSize + ", middleOffset=" + middleOverlapSize))
                            ;

                            AnalyticsUtils.logMessage(sb.toString());

                            throw e;
                        }

                        if (view.view.getAlpha() != 1f) {
                            view.view.setAlpha(1f);
                        }
                    }
                }
            }
        }

        // Runs after both branches. Once the overlay has fully faded it is removed from layout and
        // the switcher shows its second view.
        if (adjustedOffset < middleOverlap) {
            visibilitySwitcher.setShowFirst(false);
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs a deferred pass. It is queued by the animation window and removed at the start of every
     * pass.
     */
    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateLayout();
        }
    };
}
