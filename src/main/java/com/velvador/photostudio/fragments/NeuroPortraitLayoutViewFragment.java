package com.velvador.photostudio.fragments;

import Jama.util.Maths;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.exceptions.InvalidImageException;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.neuroport.NeuroLayoutResourcesState;
import com.velvador.photostudio.models.neuroport.NeuroLayoutsViewModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.glide.Crop;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.models.ClipParams;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.io.IOException;

import unnamed.LayoutRetryClickListener;
import unnamed.NeuroPortraitStateObserver;
import unnamed.NeuroShareClickListener;
import androidx.appcompat.widget.TooltipCompat;

/**
 * Shows the current layout in a CollageView or a video view, with a progress and retry overlay and
 * a share button. The host must be NeuroPortraitLayoutActivity.
 */
public class NeuroPortraitLayoutViewFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(NeuroPortraitLayoutViewFragment.class.getSimpleName());

    /**
     * The template goes into the arguments under TemplateModel.EXTRA, where onCreate reads it.
     */
    public static NeuroPortraitLayoutViewFragment newInstance(TemplateModel template) {
        NeuroPortraitLayoutViewFragment fragment = new NeuroPortraitLayoutViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        fragment.setArguments(args);
        return fragment;
    }

    @State
    public boolean mHandTutorialShowed;

    public View lockFrame;
    public View fab;

    public VideoPlayerManager videoPlayerManager;
    public CropNRotateBase cropNRotate;

    public boolean wasRestored;

    /** Set by the clip sticker once a drag hits the free range limit. */
    public final ViewState state = new ViewState();

    public static class ViewState {
        public boolean limitReached;
    }

    public TemplateModel template;

    public CollageView collageView;
    public PlayerView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Arguments must be present and hold a TemplateModel under TemplateModel.EXTRA; null
        // arguments throw here.
        template = args.getParcelable(TemplateModel.EXTRA);
        return inflater.inflate(R.layout.fragment_neuro_portrait_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context c = getContext();

        final NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) getBaseActivity();
        final NeuroLayoutsViewModel model = activity.layoutsViewModel;

        final View progressContainer = view.findViewById(R.id.progressbar_container);
        final ProgressBar progressBar = progressContainer.findViewById(R.id.progressBar);
        Utils.tintProgressBar(c, progressBar);
        final TextView progressText = progressContainer.findViewById(R.id.progress_text);
        final View retryButton = progressContainer.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new LayoutRetryClickListener(this, model));

        lockFrame = view.findViewById(R.id.lockFrame);
        final View tutorialHand = view.findViewById(R.id.tutorialHand);

        videoView = view.findViewById(R.id.videoView);

        collageView = view.findViewById(R.id.collageView);
        collageView.setActiveCornerEnable(true);
        collageView.setInteractive(true);
        collageView.setSupportZoom(false);
        collageView.setClipImageBounds(true);
        collageView.setImageLoader(new ExtendedAsyncImageLoader(Glide.with(this), getContext()));
        collageView.setClipParams(new ClipParams(0, 0, 0, 0, 0,
                false, false, false, false, false));

        fab = view.findViewById(R.id.fab);
        TooltipCompat.setTooltipText(fab, fab.getContentDescription());
        // The share button starts hidden.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new NeuroShareClickListener(this, model, activity));

        // True only when the fragment was recreated from saved state.
        wasRestored = (savedInstanceState != null);

        // The limit is read once per view creation and handed to the state observer.
        final float freeRangeLimit = Settings.getNeuroFreeRangeLimit(c);

        model.getCurrentState().observe(getViewLifecycleOwner(), new NeuroPortraitStateObserver(this, progressContainer, c, activity, freeRangeLimit, tutorialHand, progressText, retryButton, progressBar));
    }

    /**
     * Opens the share screen with request code 7867 on both paths, so result handling matches the
     * code. The step index is raised to 4 before the event is sent.
     */
    public final void launchShare(NeuroPortraitLayoutActivity activity, ProcessingResultEvent event, String resultId, String processType) {
        final Intent shareIntent = ShareActivity.createIntent(activity, BaseEvent.nextRandom(), template, event, null,
                null, null, activity.mWatermarkRemoved, activity.mDownloadedUri, "neuro_portraits", null,
                resultId, processType);

        AnalyticsEvent.updateMaxStepIndex(4);
        AnalyticsWrapper.getAnalyticManager(activity).dispatchEvent("neuro_portraits_share_screen_shown", EventParams.builder().getParams(), false);

        // When video is visible, the share screen starts without a transition built from
        // collageView, and the result goes to this fragment. Otherwise it is started through the
        // activity with the transition, and the result goes to the activity.
        if (videoView.getVisibility() == View.VISIBLE) {
            startActivityForResult(shareIntent, 7867);
        } else {
            Bundle options = Utils.makeSceneTransitionOptions(activity, collageView);
            ActivityCompat.startActivityForResult(activity, shareIntent, 7867, options);
        }
    }

    /**
     * Image loader tied to this fragment's collageView. Its callbacks do nothing once the fragment
     * is detached.
     */
    public class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {
        public final Context context;

        public ExtendedAsyncImageLoader(RequestManager manager, Context context) {
            super(manager);
            this.context = context;
        }

        @Override
        public Context getContext2() {
            return context;
        }

        @Override
        public CollageView getCollageView() {
            return collageView;
        }

        @Override
        public float getViewScale() {
            return 1.0f;
        }

        @Override
        public BitmapTransformation[] getTransformations(Context context, StickerDrawable stub) {
            // The crop applies only when there is no stub and cropNRotate is set. The
            // downscale-only fit-center always runs last, so images are never enlarged.
            if ((stub == null) && (cropNRotate != null)) {
                return new BitmapTransformation[]{
                        new Crop(cropNRotate, false),
                        new GlideUtils.FitCenterOnlyDownscale()
                };
            } else {
                return new BitmapTransformation[] {
                        new GlideUtils.FitCenterOnlyDownscale()
                };
            }
        }

        @Override
        public void onLoadingStateChanged(boolean isLoading) {
            if (UtilsCommon.isFragmentDetached(NeuroPortraitLayoutViewFragment.this)) {
                return;
            }

            // lockFrame covers the view while an image loads.
            lockFrame.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onLoadSucceeded(Uri uri, StickerDrawable stub) {

        }

        @Override
        public void onLoadFailed(Uri uri, StickerDrawable stub, Exception e) {
            if (UtilsCommon.isFragmentDetached(NeuroPortraitLayoutViewFragment.this)) {
                return;
            }

            NeuroLayoutsViewModel model = (((NeuroPortraitLayoutActivity) getBaseActivity()).layoutsViewModel);
            NeuroLayoutResourcesState state = model.getCurrentState().getValue();
            // A failure is ignored when the state is already not OK, so an earlier error is not
            // replaced. A null state still records the error.
            if ((state != null) && (state.status != NeuroLayoutResourcesState.Status.OK)) {
                return;
            }

            final Exception innerException;
            // A network URI reports an IOException carrying the URI text. Any other URI counts as
            // an invalid image.
            if (UtilsCommon.isNetworkUri(uri)) {
                innerException = new IOException(uri.toString());
            } else {
                innerException = new InvalidImageException();
            }

            model.setError(innerException);
        }
    }

}
