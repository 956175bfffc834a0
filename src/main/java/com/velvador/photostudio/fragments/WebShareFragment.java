/*
 * Shows one media item passed as the "image_to_show" argument. Videos play through a
 * VideoPlayerManager, using the VideoProxy URL when one is returned, and come with a mute toggle.
 * Other media load into an ImageView with Glide. The shared progress bar is hidden through
 * hideProgress when playback becomes ready, ends or fails, and when the image loads. A failed
 * image load shows a toast and finishes the activity. The "no_sound" argument keeps the sound
 * button from being shown.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.controls.CheckableImageView;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.video.VideoPlayerFactory;
import com.velvador.photostudio.utils.video.VideoPlayerFactory$SimplePlayerEventsListener;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudio.utils.video.VideoProxy;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

public class WebShareFragment extends ToolbarFragment {

    public final static String TAG = UtilsCommon.getLogTag(WebShareFragment.class.getSimpleName());

    /**
     * Shown while video buffers and while a GIF loads; hidden through hideProgress.
     */
    public ProgressBar progressBar;
    public CheckableImageView soundControl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_share, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        progressBar = rootView.findViewById(R.id.progress);
        AppHelpers.tintProgressBar(progressBar);

        Bundle args = requireArguments();

        // With no URI, the layout stays as inflated and nothing is loaded.
        Uri imageToShow = args.getParcelable("image_to_show");
        boolean noSound = args.getBoolean("no_sound");

        if (imageToShow != null) {
            // The media kind comes from the URI's file extension, so a video URI without a video
            // extension goes down the Glide path.
            ProcessingResultEvent.Kind mediaKind = ProcessingResultEvent.Kind.getKindByFileExtension(imageToShow);

            if (mediaKind == ProcessingResultEvent.Kind.VIDEO) {
                PlayerView videoView = rootView.findViewById(R.id.video_view);
                videoView.setVisibility(View.VISIBLE);

                String playUrl = VideoProxy.getProxyUrl(requireContext(), imageToShow.toString());
                // An empty proxy URL falls back to playing the original URI directly.
                Uri playUri = !TextUtils.isEmpty(playUrl) ? Utils.parseUriOrNull(playUrl) : imageToShow;

                // The player gets the fragment's lifecycle and starts at volume 0.0f, which
                // matches the unchecked sound control set below.
                VideoPlayerManager videoPlayer = new VideoPlayerManager(getLifecycle(), requireContext(), videoView,
                        playUri, 0.0f, new VideoPlayerFactory$SimplePlayerEventsListener() {
                    @Override
                    public void onReady() {
                        if (autoResume) {
                            boolean isReleased = released;
                        }

                        hideProgress(WebShareFragment.this);
                        // The sound button appears once playback is ready, if sound is allowed and
                        // the control has been looked up.
                        if (!noSound && !UtilsCommon.isFragmentDead(WebShareFragment.this) && soundControl != null)
                            soundControl.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(PlaybackException exception) {
                        hideProgress(WebShareFragment.this);
                    }

                    @Override
                    public void onEnded() {
                        hideProgress(WebShareFragment.this);
                    }

                    @Override
                    public void onBuffering() {
                        if (!UtilsCommon.isFragmentDead(WebShareFragment.this) && progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void setPlaying(boolean playing) {

                    }
                });

                // Looked up after the player is created; the null check in onReady covers the time
                // before this assignment.
                soundControl = rootView.findViewById(R.id.btn_sound_control);
                soundControl.setChecked(false);
                soundControl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isFragmentDead(WebShareFragment.this))
                            return;

                        if (soundControl != null) {
                            // Flips the checked state. Checked means audible: unchecked to checked
                            // sets volume 1.0f, and back again sets 0.0f.
                            boolean soundOn = !soundControl.isChecked();
                            soundControl.setChecked(soundOn);
                            videoPlayer.setVolume(soundOn ? 1.0f : 0.0f);
                        }
                    }
                });
            } else {
                ImageView imageView = rootView.findViewById(R.id.image_view);
                imageView.setVisibility(View.VISIBLE);

                // GIFs are the one image kind that shows the progress bar here; still images leave
                // it as the layout set it.
                if (mediaKind == ProcessingResultEvent.Kind.GIF && !UtilsCommon.isFragmentDead(this)) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }

                Glide.with(this)
                        .load(imageToShow)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                if (UtilsCommon.isFragmentDead(WebShareFragment.this))
                                    return false;

                                if (e != null)
                                    e.printStackTrace();

                                // Reports the error, tells the user and closes the activity.
                                // Returning false lets Glide go on with its normal failure
                                // handling for the target.
                                Context ctx = requireContext();
                                AnalyticsUtils.reportException(e, ctx);
                                Utils.showToast(ctx, R.string.error_could_not_load_photo, ToastType.ERROR);
                                requireActivity().finish();

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                hideProgress(WebShareFragment.this);
                                // Returning false lets Glide put the resource into imageView as
                                // usual.
                                return false;
                            }
                        })
                        .into(imageView);
            }
        }
    }

    /**
     * Static and null-checked, so the player and Glide callbacks can call it after the fragment
     * has died or before progressBar is set, and it does nothing then.
     */
    public static void hideProgress(WebShareFragment fragment) {
        if (!UtilsCommon.isFragmentDead(fragment) && fragment.progressBar != null)
            fragment.progressBar.setVisibility(View.GONE);
    }
}
