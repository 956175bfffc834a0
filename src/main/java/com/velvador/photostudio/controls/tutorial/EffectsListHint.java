/*
 * A hint overlay placed over one effects-list item. It shows the effect's title and an
 * original/result image pair in a dialog above the item, plus a copy of the item's thumbnail that
 * grows from the item's size into place. The constructor takes the item's window position relative
 * to the pager top and sizes the image frames to fit both pictures side by side in the space
 * above. It positions the dialog once layout gives it a height. Images load through Glide, as
 * GifDrawable when the URL's extension is a GIF and as regular images otherwise.
 */
package com.velvador.photostudio.controls.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.GlideUtils.ScaleTypeRequestListener;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;

@SuppressLint("ViewConstructor")
public class EffectsListHint extends FrameLayout {

    /**
     * Extra size, in pixels, by which the thumbnail copy exceeds the item on each axis, with half
     * of it going to each side.
     */
    public static final int framePadding = UtilsCommon.dpToPx(14);

    public EffectsListHint(Context context, RequestManager requestManager, View itemView, TemplateModel model, int viewPagerTop) {
        super(context);

        inflate(context, R.layout.effects_list_hint, this);
        setId(R.id.tutorial_root);

        TextView titleTextView = findViewById(R.id.effects_list_hint_title);
        if (!TextUtils.isEmpty(model.title)) {
            titleTextView.setText(LocalizedString.getLocalized(context, model.title));
        } else {
            titleTextView.setVisibility(GONE);
        }

        final ImageView itemImage = findViewById(R.id.itemImage);

        final int[] location = new int[2];
        itemView.getLocationInWindow(location);
        // Converts the item's window y so that it is measured from viewPagerTop, the reference
        // that the margins below use.
        location[1] -= viewPagerTop;

        final Point point = UtilsCommon.getDisplaySize(context);
        final View dialogFrame = findViewById(R.id.effects_list_hint_dialog_frame);
        AppHelpers.tintProgressBar((ProgressBar) findViewById(R.id.effects_list_hint_original_progress));
        AppHelpers.tintProgressBar((ProgressBar) findViewById(R.id.effects_list_hint_result_progress));

        // A negative layout width such as MATCH_PARENT or WRAP_CONTENT is clamped to a gap of 0.
        final int innerPadding = Math.max(findViewById(R.id.effects_list_hint_divider).getLayoutParams().width, 0);
        int frameWidth = point.x - dialogFrame.getPaddingLeft() - dialogFrame.getPaddingRight() - innerPadding;
        // The space available above the item after subtracting the dialog padding and the title
        // view's current height.
        int frameHeight = location[1] - dialogFrame.getPaddingTop() - titleTextView.getHeight() - dialogFrame.getPaddingBottom();

        float originalScale = Utils.getValidScaleOrOne(model.originalAspect);
        float resultScale = Utils.getValidScaleOrOne(model.resultAspect);
        // dialogScale times a height gives the combined width of both images at that height, which
        // is how frameWidth is derived below.
        float dialogScale = originalScale + resultScale;
        int expectedWidth = (int) ((frameWidth - innerPadding) / dialogScale);
        // Fits the pair to whichever limit binds. For example, with frameWidth 1000, innerPadding
        // 20 and dialogScale 2, expectedWidth is (1000 - 20) / 2 = 490. With frameHeight 400 the
        // width is cut to 20 + 800 = 820, while with frameHeight 600 the height drops to 490.
        if (expectedWidth > frameHeight) {
            frameWidth = innerPadding + (int) (frameHeight * dialogScale);
        } else {
            frameHeight = expectedWidth;
        }

        final ViewTreeObserver observer = dialogFrame.getViewTreeObserver();
        if (null != observer) {
            final int finalFrameWidth = frameWidth;
            // The dialog's own height is unknown until layout, so placement waits for the first
            // global layout pass. The listener then removes itself so that it runs once.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams layout = dialogFrame.getLayoutParams();
                    // The dialog's bottom is put at the item's top, and the dialog is centered
                    // horizontally. For example, a screen width of 1080, a frame of 820 and
                    // paddings of 20 each give a left margin of (1080 - 820 - 40) / 2 = 110.
                    if (layout instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) layout).topMargin = location[1] - dialogFrame.getHeight();
                        ((ViewGroup.MarginLayoutParams) layout).leftMargin = (point.x - finalFrameWidth - dialogFrame.getPaddingLeft() - dialogFrame.getPaddingRight()) >> 1;
                        dialogFrame.setLayoutParams(layout);
                    }

                    AppHelpers.removeOnGlobalLayoutListener(dialogFrame, observer, this);
                }
            });
        }

        setFrameSize(findViewById(R.id.effects_list_hint_image_frame), frameWidth, frameHeight);
        // The original image gets the width its scale yields at frameHeight, and the result frame
        // takes what remains after the gap.
        int originalFrameWidth = (int) (frameHeight * originalScale);
        setFrameSize(findViewById(R.id.effects_list_hint_original_frame), originalFrameWidth, frameHeight);
        loadImage(requestManager, model.originalUrl, (ImageView) findViewById(R.id.effects_list_hint_original_image));
        setFrameSize(findViewById(R.id.effects_list_hint_result_frame), frameWidth - innerPadding - originalFrameWidth, frameHeight);
        loadImage(requestManager, model.resultUrl, (ImageView) findViewById(R.id.effects_list_hint_result_image));

        final int smallMeasureW = itemView.getWidth();
        final int smallMeasureH = itemView.getHeight();
        final int width = smallMeasureW + framePadding;
        final int height = smallMeasureH + framePadding;
        // Start scale for the grow animation, so the enlarged copy first appears at the item's own
        // size. For example, a 200 px item with a 28 px framePadding gives width 228 and a scale
        // of about 0.877, and the margins shift the copy 14 px up and left.
        final float scale = ((float) smallMeasureW) / width;

        ViewGroup.LayoutParams layout = itemImage.getLayoutParams();
        if (null != layout) {
            layout.width = width;
            layout.height = height;

            if (layout instanceof MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layout).leftMargin = location[0] - ((width - smallMeasureW) >> 1);
                ((ViewGroup.MarginLayoutParams) layout).topMargin = location[1] - ((height - smallMeasureH) >> 1);
            }
            itemImage.setLayoutParams(layout);
        }

        final String iconUrl = model.getThumbnailUrl(context);
        final Uri iconUri = Utils.parseUriOrNull(iconUrl);

        final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(iconUrl);

        // Two load paths: GIF thumbnails decode as GifDrawable, and others load as bitmaps
        // overridden to the effect side dimension with the cache signature applied.
        if (!AppHelpers.isGifExtension(fileExtension)) {
            int defaultSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
            RequestBuilder requestBuilder = GlideUtils.load(requestManager, iconUri).apply(UtilsCommon.getCacheSignature(context))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontTransform()
                    .override(defaultSize)
                    .error(R.drawable.no_photo_themed)
                    .addListener(ScaleTypeRequestListener.centerCropFitXy);
            BitmapImageViewTarget target = new BitmapImageViewTarget(itemImage) {
                @Override
                public void setDrawable(Drawable resource) {
                    // The image is set and animated only while UtilsCommon.isDestroyed returns
                    // false for the view.
                    if (UtilsCommon.isDestroyed(this.view)) {
                        return;
                    }
                    ((ImageView) this.view).setImageDrawable(resource);
                    // A null resource clears the image without starting the grow animation.
                    if (null != resource) {
                        animateScaleFrom(this.view, scale);
                    }
                }
            };
            requestBuilder.into(target);
        } else {
            RequestBuilder<GifDrawable> requestBuilder = requestManager.as(GifDrawable.class)
                    .load(iconUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.no_photo_themed)
                    .addListener(ScaleTypeRequestListener.centerCropFitXy);
            requestBuilder.into(new ImageViewTarget<GifDrawable>(itemImage) {

                @Override
                public void setResource(GifDrawable drawable) {
                    // Same guard as the bitmap target: the image is set only when the view isn't
                    // reported destroyed, and it is animated only when a drawable arrived.
                    if (!UtilsCommon.isDestroyed(this.view)) {
                        ((ImageView) this.view).setImageDrawable(drawable);
                        if (null != drawable) {
                            animateScaleFrom(this.view, scale);
                        }
                    }
                }
            });
        }
        setWillNotDraw(false);
    }

    /**
     * Sets the view to the given scale at once, then animates both axes back to 1 over one second
     * with deceleration.
     */
    public static void animateScaleFrom(final View v, final float from) {
        v.setScaleX(from);
        v.setScaleY(from);
        v.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(1000)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Picks the GIF or the bitmap pipeline from the URL's file extension. Both use DATA disk
     * caching, the same error drawable and the centerCropFitXy listener, and the bitmap path also
     * turns off animation and transforms.
     */
    public static void loadImage(RequestManager requestManager, String url, ImageView target) {
        final Uri originalLogoUri = Utils.parseUriOrNull(url);
        final String originalFileExtension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (AppHelpers.isGifExtension(originalFileExtension)) {
            requestManager.as(GifDrawable.class)
                    .load(originalLogoUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.no_photo_themed)
                    .addListener(ScaleTypeRequestListener.centerCropFitXy)
                    .into(target);
        } else {
            GlideUtils.load(requestManager, originalLogoUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .dontTransform()
                    .error(R.drawable.no_photo_themed)
                    .addListener(ScaleTypeRequestListener.centerCropFitXy)
                    .into(target);
        }
    }

    /**
     * Writes the size into the view's existing layout params and reapplies them. A view with no
     * params is left untouched.
     */
    public static void setFrameSize(View originalFrame, int width, int height) {
        ViewGroup.LayoutParams layout = originalFrame.getLayoutParams();
        if (null != layout) {
            layout.width = width;
            layout.height = height;
            originalFrame.setLayoutParams(layout);
        }
    }

}
