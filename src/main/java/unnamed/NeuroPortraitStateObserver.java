/*
 * Applies NeuroLayoutResourcesState updates to the neuro portrait layout screen. Every update
 * first consumes the fragment's wasRestored flag and releases any video player, so at most one
 * player exists. Ordinals 1 and 2 hide the content and show a status panel: an error message with
 * an icon and overlay for ERROR, otherwise a progress text with a spinner. Ordinal 0 fills the
 * collage from the result, or only re-limits the focused sticker after a restore. It then either
 * switches to video playback for a video image or shows the collage and, once, a hand hint
 * animation.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayoutResources;
import com.velvador.photostudio.models.neuroport.NeuroLayoutResourcesState;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.MutableClipImageStickerDrawable;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.utils.SimpleAnimatorListener;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.photostudio.utils.ErrorHandler;

public final class NeuroPortraitStateObserver implements Observer {
    public final NeuroPortraitLayoutViewFragment fragment;
    public final View view;
    public final Context context;
    public final NeuroPortraitLayoutActivity activity;
    /**
     * Scale factor passed to setLimit and fill and used to size the hint animation distance.
     */
    public final float scale;
    public final View handView;
    public final TextView messageText;
    public final View overlayView;
    /**
     * Spinner shown in the non-error status state and hidden for errors.
     */
    public final ProgressBar progressBar;

    public NeuroPortraitStateObserver(final NeuroPortraitLayoutViewFragment fragment, final View view, final Context context, final NeuroPortraitLayoutActivity activity, final float scale, final View handView, final TextView messageText, final View overlayView, final ProgressBar progressBar) {
        this.fragment = fragment;
        this.view = view;
        this.context = context;
        this.activity = activity;
        this.scale = scale;
        this.handView = handView;
        this.messageText = messageText;
        this.overlayView = overlayView;
        this.progressBar = progressBar;
    }

    @Override
    public final void onChanged(final Object o) {
        final NeuroPortraitLayoutViewFragment fragment = this.fragment;
        final View view = this.view;
        final Context context = this.context;
        final float scale = this.scale;
        final View handView = this.handView;
        final TextView messageText = this.messageText;
        final View overlayView = this.overlayView;
        final ProgressBar progressBar = this.progressBar;
        final NeuroLayoutResourcesState state = (NeuroLayoutResourcesState)o;
        // The flag is read and cleared in one step, so only the first update after a restore takes
        // the restore path.
        final boolean wasRestored = fragment.wasRestored;
        fragment.wasRestored = false;
        // Releasing before every state means a player created further down never overlaps an older
        // one.
        final VideoPlayerManager videoPlayerManager = fragment.videoPlayerManager;
        if (videoPlayerManager != null) {
            videoPlayerManager.release();
            fragment.videoPlayerManager = null;
        }
        // For a null state, only the flag reset and the player release take effect.
        if (state != null) {
            switch (state.status.ordinal()) {
                case 1:
                case 2: {
                    handView.setVisibility(View.GONE);
                    fragment.fab.setVisibility(View.GONE);
                    fragment.collageView.setVisibility(View.GONE);
                    fragment.videoView.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    final NeuroLayoutResourcesState.Status status = NeuroLayoutResourcesState.Status.ERROR;
                    // root starts as an is-error flag (1 or 0) and is later reused to hold the
                    // progress bar visibility.
                    int root = 1;
                    if (state.status != status) {
                        root = 0;
                    }
                    String s;
                    // Error text depends on connectivity: offline shows no_connection, online
                    // shows the text derived from state.error, and non-error states show
                    // progress_unknown.
                    if (root != 0) {
                        if (!UtilsCommon.isNetworkConnected(context)) {
                            s = fragment.getString(R.string.no_connection);
                        }
                        else {
                            s = ErrorHandler.getErrorText(fragment.getContext(), state.error, false);
                        }
                    }
                    else {
                        s = fragment.getString(R.string.progress_unknown);
                    }
                    messageText.setText(s);
                    // The error icon goes in the top drawable slot, and 0 there removes any icon.
                    messageText.setCompoundDrawablesWithIntrinsicBounds(0, (root != 0) ? R.drawable.ic_error_gray_large : 0, 0, 0);
                    int visibility;
                    // The overlay is VISIBLE (0) only for errors and GONE (8) otherwise.
                    if (root != 0) {
                        visibility = 0;
                    }
                    else {
                        visibility = 8;
                    }
                    overlayView.setVisibility(visibility);
                    // The flag flips into a visibility, so in the error state the overlay shows
                    // and the spinner hides, and in the other state the reverse happens.
                    if (root != 0) {
                        root = 8;
                    }
                    else {
                        root = 0;
                    }
                    progressBar.setVisibility(root);
                    break;
                }
                case 0: {
                    fragment.fab.setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                    // The result is used without a null check, so this branch needs a state that
                    // carries one.
                    final NeuroLayoutResources result = state.result;
                    fragment.cropNRotate = result.getCropNRotate();
                    final String tag = Utils.TAG;
                    StickerDrawable focused;
                    // After a restore, the existing focused sticker is kept and only its limit is
                    // updated. Without a restore, or if the focused sticker is not a
                    // MutableClipImageStickerDrawable, the whole collage is refilled from the
                    // result.
                    if (wasRestored && (focused = fragment.collageView.getFocusedSticker()) instanceof MutableClipImageStickerDrawable) {
                        ((MutableClipImageStickerDrawable)focused).setLimit(scale, null);
                        final StickersImageView collageView = fragment.collageView;
                        if (focused != null) {
                            // Focus is cleared around the bounds update and then put back on the
                            // same sticker.
                            collageView.currentSticker = null;
                            focused.updateBounds(true);
                            collageView.invalidate();
                        }
                        collageView.currentSticker = focused;
                    }
                    else {
                        result.fill(fragment.collageView, scale, null);
                    }
                    final Uri imageUri = fragment.collageView.getImageUri();
                    // The video check uses only the URI's extension. The break skips the hand hint
                    // and the final collage visibility calls, leaving the collage hidden.
                    if (AppHelpers.isVideoExtension(AppHelpers.getExtension(imageUri))) {
                        fragment.collageView.setVisibility(View.GONE);
                        fragment.videoView.setVisibility(View.VISIBLE);
                        fragment.videoPlayerManager = new VideoPlayerManager(fragment.getLifecycle(), context, fragment.videoView, imageUri, 1.0f, null);
                        break;
                    }
                    // The hint needs four things: not shown before, a draggable layout, an angle
                    // of exactly 0 or 180, and a MutableClipImageStickerDrawable in focus.
                    if (!fragment.mHandTutorialShowed) {
                        if (result.layout.isDraggable()) {
                            final int angle = result.layout.angle;
                            if (angle == 0 || angle == 180) {
                                final StickerDrawable focusedSticker = fragment.collageView.getFocusedSticker();
                                if (focusedSticker instanceof MutableClipImageStickerDrawable) {
                                    // One-time hand animation hinting that the sticker can be dragged
                                    handView.setTranslationX(0.0f);
                                    handView.setVisibility(View.VISIBLE);
                                    // Values run from 0 toward rangeFrom times scale over 3000 ms,
                                    // shaped by a 1.5-cycle sine. With rangeFrom 100 and scale 2,
                                    // the value swings between -200 and 200 and ends back at 0.
                                    final ValueAnimator duration = ValueAnimator.ofFloat(0.0f, result.layout.rangeFrom * scale).setDuration(3000L);
                                    duration.setStartDelay(200L);
                                    duration.setInterpolator(new CycleInterpolator(1.5f));
                                    duration.addUpdateListener(new HandHintUpdateListener(fragment, handView, focusedSticker));
                                    // The hand is hidden whether the animation ends or is
                                    // cancelled.
                                    duration.addListener(new SimpleAnimatorListener() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            handView.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            handView.setVisibility(View.GONE);
                                        }
                                    });
                                    duration.start();
                                    // The flag is set right after start, so later updates skip the
                                    // hint while the flag stays true.
                                    fragment.mHandTutorialShowed = true;
                                }
                            }
                        }
                    }
                    // The image path always ends with the collage visible and the video view
                    // hidden.
                    fragment.collageView.setVisibility(View.VISIBLE);
                    fragment.videoView.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }
}
