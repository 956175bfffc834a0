/*
 * Sizes one image view inside a collapsing app bar and tells a ViewVisibilitySwitcher which of its
 * views to show. setImage stores the view and the switcher. A listener tied to the parent
 * AppBarLayout between attach and detach shows the first view only while the bar is fully
 * expanded.
 */
package com.velvador.photostudio.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.velvador.photostudio.controls.ViewVisibilitySwitcher;

public class CollapsingImageLayout extends CollapsingToolbarLayout {

    public ViewVisibilitySwitcher visibilitySwitcher;
    public View imageView;
    public int imageSize;

    public CollapsingImageLayout(Context context) {
        super(context);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImage(ViewVisibilitySwitcher visibilitySwitcher, View imageView, float imageSizeF, float aspectRatio) {
        // Layout params are rewritten only when the view or the truncated size changes, which
        // spares repeated relayouts. A new aspect ratio on its own is not applied.
        if (this.imageView != imageView || this.imageSize != (int) imageSizeF) {
            this.imageView = imageView;
            this.imageSize = (int) imageSizeF;
            MarginLayoutParams layoutParams = (MarginLayoutParams) imageView.getLayoutParams();
            layoutParams.height = this.imageSize;
            // Margins are not subtracted, so size 600 with ratio 0.75 gives a 450x600 view.
            layoutParams.width = (int) (layoutParams.height * aspectRatio);

            imageView.setLayoutParams(layoutParams);
        }

        this.visibilitySwitcher = visibilitySwitcher;
    }

    public class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (imageView != null && visibilitySwitcher != null) {
                // Offset 0 means fully expanded. Any collapse, even one pixel, switches to the
                // second view.
                visibilitySwitcher.setShowFirst(verticalOffset >= 0);
            }
        }
    }

    public AppBarLayout.OnOffsetChangedListener offsetListener;

    @Override
    public void onAttachedToWindow() {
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
}
