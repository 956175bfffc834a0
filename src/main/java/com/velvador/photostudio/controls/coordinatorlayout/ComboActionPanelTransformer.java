/*
 * Blends an action panel and a companion icon between two looks as a shared progress value goes
 * from 0 to 1. The owner writes progress, slideDistance, cachedWidth and imageFixed, then calls
 * applyProgress. applyProgress sets the panel's background, height and vertical and horizontal
 * shift, plus the text and icon colours. The constructor loads the three compound icons once. It
 * also registers a layout listener that reapplies the current progress whenever the panel's width
 * changes to a positive value.
 */
package com.velvador.photostudio.controls.coordinatorlayout;

import android.animation.ArgbEvaluator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.velvador.photostudio.controls.CheckableImageView;
import com.velvador.photostudiopro.R;

public class ComboActionPanelTransformer {

    public final View panelView;
    public final TextView repostView;
    public final TextView commentView;
    public final CheckedTextView likeView;
    public final CheckableImageView iconView;


    public final static ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    public final Drawable repostIcon;

    public final Drawable commentIcon;
    public final Drawable likeIcon;

    public final int collapsedHeight;
    public final int expandedHeight;
    public final int mutedColor;
    public final int textColor;

    public final Interpolator interpolator = new DecelerateInterpolator(2f);
    /**
     * Stays at -1 until the owner sets it. applyProgress clamps it to 0..1, so an early layout
     * pass renders the look for 0.
     */
    public float progress = -1f;
    public float slideDistance = 0;
    /**
     * Panel width at the last application. The owner compares it to the current width to decide
     * whether to reapply.
     */
    public int cachedWidth;
    /**
     * When true, the icon keeps its horizontal position while the panel slides.
     */
    public boolean imageFixed;

    public ComboActionPanelTransformer(View panelView,
                                       TextView repostView, TextView commentView, CheckedTextView likeView,
                                       CheckableImageView iconView) {
        final Resources.Theme theme = panelView.getContext().getTheme();
        final Resources res = panelView.getResources();
        collapsedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, res.getDisplayMetrics());
        expandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, res.getDisplayMetrics());
        textColor = MaterialColors.getColor(panelView, R.attr.colorOnBackground);
        mutedColor = MaterialColors.getColor(panelView, com.google.android.material.R.attr.colorOnSurfaceVariant);

        this.panelView = panelView;
        this.repostView = repostView;
        this.commentView = commentView;
        this.likeView = likeView;
        this.iconView = iconView;

        repostIcon = res.getDrawable(R.drawable.ic_repost, theme);
        commentIcon = res.getDrawable(R.drawable.ic_comment, theme);
        likeIcon = res.getDrawable(R.drawable.ic_like, theme);

        repostView.setCompoundDrawablesWithIntrinsicBounds(repostIcon, null, null, null);
        commentView.setCompoundDrawablesWithIntrinsicBounds(commentIcon, null, null, null);
        likeView.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null);

        ViewTreeObserver observer = panelView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public int lastWidth = -1;

                @Override
                public void onGlobalLayout() {

                    try {
                        final int width = panelView.getWidth();
                        // A width of 0 before the first layout is ignored, and an unchanged width
                        // skips the work. Errors are printed and swallowed so layout carries on.
                        if (width > 0 && lastWidth != width) {
                            lastWidth = width;
                            applyProgress();
                        }
                    } catch (Throwable thr) {
                        thr.printStackTrace();
                    }
                }
            });
        }
    }

    public void applyProgress() {
        // DecelerateInterpolator with factor 2 computes 1 - (1 - x)^4. Progress 0.5 gives 0.9375,
        // so most of the change happens early.
        float interpolated
                = interpolator.getInterpolation(progress < 0 ? 0 : progress > 1 ? 1 : progress)
        ;

        // The background fades from translucent black to fully transparent.
        panelView.setBackgroundColor((int) colorEvaluator.evaluate(interpolated, 0x66000000, 0));

        float slideProgress = 1f - interpolated;

        {
            ViewGroup.LayoutParams layoutParams = panelView.getLayoutParams();
            // The height switches to the expanded value only at exactly 1. Any lower value keeps
            // the collapsed height.
            int targetHeight = interpolated == 1f ? expandedHeight : collapsedHeight;
            layoutParams.height = targetHeight;
            panelView.setLayoutParams(layoutParams);

            layoutParams = iconView.getLayoutParams();
            if (layoutParams.height != targetHeight) {
                layoutParams.height = targetHeight;
                iconView.setLayoutParams(layoutParams);
            }
        }

        {

            // Below 1, both views rise by interpolated times half the height difference, up to 6
            // dp. At 1 the shift returns to 0.
            float translationY = interpolated == 1f ? 0 :
                    (collapsedHeight - expandedHeight) * interpolated / 2;
            panelView.setTranslationY(translationY);
            iconView.setTranslationY(translationY);
        }

        // The slide is the full slideDistance at 0 and shrinks to 0 as progress reaches 1.
        float targetTranslation = slideProgress * this.slideDistance;

        // does not overlap right side
        float maxTranslation = Integer.MAX_VALUE;
        ViewParent parent = panelView.getParent();
        if (parent instanceof View) {
            int parentWidth = ((View) parent).getWidth();
            if (parentWidth > 0) {
                // The cap keeps the panel's right edge inside a measured parent. An unmeasured
                // parent leaves no cap.
                maxTranslation = parentWidth - panelView.getWidth();
            }
        }

        panelView.setTranslationX(Math.min(maxTranslation, targetTranslation));

        if (!imageFixed) {
            // The icon moves the opposite way by the same amount.
            iconView.setTranslationX(-Math.min(maxTranslation, targetTranslation));
        }

        // -1 is opaque white, so icons and text start white at 0 and reach the theme colours at 1.
        int iconTint = (int) colorEvaluator.evaluate(interpolated, -1, mutedColor); // mutedColor
        int textColor = (int) colorEvaluator.evaluate(interpolated, -1, this.textColor);


        // A checked like blends from white to its own fixed colour instead of the muted tint.
        int actionTint = likeView.isChecked() ? (int)
                colorEvaluator.evaluate(interpolated, 0xFFFFFFFF, 0xFFFC4700) : iconTint;

        repostView.setTextColor(textColor);
        commentView.setTextColor(textColor);
        likeView.setTextColor(textColor);

        repostIcon.setTint(iconTint);
        commentIcon.setTint(iconTint);
        likeIcon.setTint(actionTint);

        // At 0 the icon's tint list is cleared so its drawable shows untinted. Otherwise the
        // drawable itself is tinted.
        if (interpolated == 0) {
            iconView.setImageTintList(null);
        } else {
            iconView.getDrawable().setTint(iconTint);
        }
    }
}
