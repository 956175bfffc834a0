/*
 * Shows one promotional banner chosen by the "content_id" argument, and turns a tap on its button
 * into an in-app purchase, a link, an app launch or a store page. onViewCreated finds the views,
 * reads the content id and starts a PromoLoader through the LoaderManager. onLoadFinished hands
 * the result to showPromo, which loads the image with Glide and wires the button to that promo.
 * The status text is shown from view creation until the loader returns null or Glide finishes the
 * image, whether the load succeeds or fails.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.BuildConfig;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.loaders.PromoLoader;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.UtilsCommon;

public class PromoFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener, LoaderManager.LoaderCallbacks<PromoLoader.PromoModel> {

    public static final String TAG = UtilsCommon.getTag(PromoFragment.class.getSimpleName());
    public View button;
    public TextView statusText;
    public ImageView primaryImage;
    public int contentId;

    /**
     * Both callbacks hide the status text before deferring to the base listener, which chooses
     * between the two scale types given here. Returning false lets Glide still put the image or
     * the error drawable into the view.
     */
    public final GlideUtils.ScaleTypeRequestListener scaleTypeListener = new GlideUtils.ScaleTypeRequestListener(ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER) {

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            setStatusVisible(false);
            super.onLoadFailed(e, model, target, isFirstResource);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            setStatusVisible(false);
            super.onResourceReady(resource, model, target, dataSource, isFirstResource);
            return false;
        }
    };

    @Override
    public void onPageDeselected() {

    }

    @Override
    public void onPageReselected() {

    }

    @Override
    public void onPageSelected2() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.promo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        button = view.findViewById(android.R.id.button1);
        statusText = view.findViewById(android.R.id.text1);
        primaryImage = view.findViewById(R.id.primary_image);

        Bundle args = getArguments();
        // Falls back to -1 when there are no arguments or no such key. It must be set before
        // initLoader, because onCreateLoader passes contentId to PromoLoader.
        contentId = args != null ? args.getInt("content_id", -1) : -1;
        setStatusVisible(true);

        // initLoader reuses a loader that already exists under this id, so a recreated view gets
        // the earlier result again instead of starting a new load.
        getLoaderManager().initLoader(21974, null, this);
    }

    @NonNull
    @Override
    public Loader<PromoLoader.PromoModel> onCreateLoader(int id, @Nullable Bundle args) {
        PromoLoader loader = new PromoLoader(getContext(), contentId);
        loader.hashCode();
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, PromoLoader.PromoModel result) {
        showPromo(result);
    }

    public void showPromo(@Nullable final PromoLoader.PromoModel promo) {
        // Results can arrive after the fragment has gone, so nothing is touched when
        // UtilsCommon.isDead reports it.
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // A null result means nothing could be loaded. Clearing the view's Glide request first
        // stops a pending load from later replacing the centred error icon.
        if (promo == null) {
            setStatusVisible(false);
            Glide.with(this).clear(primaryImage);
            primaryImage.setScaleType(ImageView.ScaleType.CENTER);
            primaryImage.setImageResource(R.drawable.ic_error_gray_large);
            return;
        }

        Uri imageUri = Utils.parseUriOrNull(promo.image);
        // The extension comes from the raw string, so a URL such as ".../banner.gif" yields "gif"
        // and takes the animated branch.
        String ext = MimeTypeMap.getFileExtensionFromUrl(promo.image);
        // animated images are loaded as GifDrawable
        if (AppHelpers.isGifExtension(ext)) {

            Glide.with(this).as(GifDrawable.class).load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.ic_error_gray_large)
                    .listener(scaleTypeListener)
                    .into(primaryImage);

        } else {

            // Static images keep only the source bytes on disk (DATA) and skip transformation, so
            // the fit comes from the scale type the listener sets rather than from a resized
            // bitmap.
            Glide.with(this).asBitmap().load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontTransform()
                    .priority(Priority.HIGH)
                    .error(R.drawable.ic_error_gray_large)
                    .listener(scaleTypeListener)
                    .into(primaryImage);

        }

        // The listener captures this promo, so each new result replaces what the button does.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(PromoFragment.this)) {
                    return;
                }

                Context context = requireActivity();
                // The content id is logged as text, so id 7 becomes "7".
                AnalyticsEvent.logAdsClick(context, "house_ad_tab", Integer.toString(contentId), null, null);

                try {
                    // A purchase SKU takes priority when the setting allows it. The return is
                    // taken even if the context is not a BaseActivity, so the URL branch is never
                    // reached in that case.
                    if (!TextUtils.isEmpty(promo.inApp) && Settings.isGoProInAppEnable(context)) {
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).upgradeSubscription(promo.inApp, null, "proeffect");
                        }
                        return;
                    }

                    if (TextUtils.isEmpty(promo.appBundle)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Utils.parseUriOrNull(promo.url)));
                    } else {
                        // open the installed app, otherwise its store page
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(promo.appBundle);
                        // The launch intent is null when the package is not installed, and then
                        // the store intent is used instead.
                        Intent intent = launchIntent == null
                                ? BuildConfig.MARKET.getMarketIntent(context, promo.appBundle, "banner", "house_tab")
                                : launchIntent;
                        startActivity(intent);
                    }
                } catch (Throwable ignored) {
                    // Any failure, such as no activity able to handle the URL, is only logged, so
                    // the tap does nothing visible.
                    Log.e(TAG, "house_tab click", ignored);
                }
            }
        });
    }

    /**
     * This is called from Glide callbacks that may fire after the fragment is gone, so it checks
     * isDead first.
     */
    public final void setStatusVisible(boolean visible) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        statusText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
    }

}
