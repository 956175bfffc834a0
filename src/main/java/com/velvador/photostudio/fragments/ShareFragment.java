/*
 * Shows a finished image or video result on a CollageView for sharing and keeps the hosting
 * ShareActivity in step through its readyToSave flag, its pendingSave runnable and its cached
 * share URIs. onCreateView reads the result URI and tracking info from the arguments and decides
 * video mode from the URI's extension. onViewCreated then uses video mode to turn off zoom, show a
 * PlayerView and consume every touch. On first creation the collage is restored from a bundle or
 * built from the URI, and the activity is marked ready so a waiting save is posted. A tap on the
 * watermark, or any resume while it is present, removes the watermark and clears the activity's
 * with-stickers URIs. A share tutorial popup and a delayed tip toast appear only when
 * shouldShowShareTutorial allows, and the popup's highlights are repositioned on layout changes
 * and on a short chain of delayed retries.
 */
package com.velvador.photostudio.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.controls.tutorial.ShareTutorialLayout;
import com.velvador.photostudio.controls.tutorial.ShowPopupRunnable;
import com.velvador.photostudio.events.ProcessingErrorEvent;
import com.velvador.photostudio.exceptions.CouldNotOpenImageException;
import com.velvador.photostudio.exceptions.ExternalStorageAbsent;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.video.VideoPlayerFactory;
import com.velvador.photostudio.utils.video.VideoPlayerFactory$SimplePlayerEventsListener;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.WatermarkStickerDrawable;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.SimpleStickerStateChangeListener;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastCompat;
import com.velvador.stickers.utils.toast.ToastType;
import com.velvador.stickers.utils.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class ShareFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.makeLogTag(ShareFragment.class.getSimpleName());

    /**
     * Result location taken from the EXTRA_IMAGE_URI argument; its extension decides isVideo.
     */
    public Uri mImageUri;
    /**
     * Set only by the first-time collage setup in onViewCreated, so it stays false when the view
     * is recreated from saved state.
     */
    public boolean mCollageLoaded = false;

    public CollageView collageView;
    /**
     * Read from the result_tracking_info argument and turned into the image loader's cache key;
     * getCacheKey returns null when it is absent.
     */
    public String resultTrackingInfo;
    public GestureDetector gestureDetector;
    /**
     * Set when the share tutorial popup is built and reset to null by its dismiss listener; a
     * non-null value blocks a second popup and lets positionTutorialLayout run.
     */
    public PopupWindow tutorialPopup;

    public boolean isVideo;

    public ShareFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments, since they are read here without a null
        // check.
        final Bundle args = getArguments();

        resultTrackingInfo = args.getString("result_tracking_info");
        mImageUri = args.getParcelable("EXTRA_IMAGE_URI");
        isVideo = AppHelpers.isVideoExtension(AppHelpers.getExtension(mImageUri));

        return inflater.inflate(R.layout.share, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing fires the listener set in showShareTutorial, which shows the help icon again
        // and clears the field.
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A watermark still on the collage is removed each time the fragment resumes, which also
        // schedules a cache cleanup and clears the activity's with-stickers URIs.
        final boolean hasWatermark = collageView != null && collageView.getWatermarkSticker() != null;
        if (hasWatermark) {
            getActivity();

            removeWatermarkSticker();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("signature", resultTrackingInfo);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onViewCreated(View view, Bundle savedInstanceState) {
       super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();

        collageView = view.findViewById(R.id.collageView);

        collageView.setActiveCornerEnable(true);
        collageView.setStickersEditable(false);
        // Zoom is turned off in video mode, where the PlayerView shows the content.
        collageView.setSupportZoom(!isVideo);
        collageView.setClipImageBounds(true);
        // The loader gives Glide this fragment's activity and collage, reports a fixed scale of 1,
        // and sends load results back to this fragment.
        collageView.setImageLoader(new ExtendedAsyncImageLoader(Glide.with(this)));
        // This listener is replaced a few lines below by a wrapper that forwards to it only when
        // double-tap zoom is enabled.
        collageView.setOnStickerStateChangeListener(stickerStateListener);

        // Single taps on the watermark sticker cancel the pending tip toast and remove the
        // watermark; taps anywhere else get the default handling.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (UtilsCommon.isFragmentDead(ShareFragment.this))
                    return true;

                StickerDrawable currentSticker = collageView.findStickerAt(e.getX(), e.getY());
                // The null check matters: with no watermark and no sticker under the tap, both
                // values would be null and would otherwise compare equal.
                if (currentSticker != null && collageView.getWatermarkSticker() == currentSticker)  {
                    // Cancels the delayed tip toast posted in onViewCreated.
                    collageView.removeCallbacks(showTutorialRunnable);
                    if (collageView.getWatermarkSticker() != null) {
                        getContext();
                        removeWatermarkSticker();
                    }
                    return true;
                }

                return super.onSingleTapUp(e);
            }
        });

        collageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // When UtilsCommon reports the view invalid, the touch is not consumed.
                boolean result = UtilsCommon.isViewInvalid(view);
                if (result)
                    return false;

                result = gestureDetector.onTouchEvent(event);

                // Returning true stops CollageView's own onTouchEvent from running, so in video
                // mode the collage gets no touch handling; for images it still handles any touch
                // the detector did not consume.
                if (isVideo)
                    result = true;


                return result;
            }
        });

        // Replaces the listener set above, forwarding double taps to stickerStateListener only
        // while doubleTapZoomEnabled is set on the collage.
        collageView.setOnStickerStateChangeListener(new SimpleStickerStateChangeListener() {
            @Override
            public void onDoubleTap(MotionEvent event) {
                if (collageView.doubleTapZoomEnabled)
                    stickerStateListener.onDoubleTap(event);
                }
        });

        if (isVideo) {
            final PlayerView videoView = view.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);

            // The player manager is tied to the fragment's lifecycle, and no reference to it is
            // kept here.
            new VideoPlayerManager(getLifecycle(), context, videoView, mImageUri, 1f,
                    new VideoPlayerFactory$SimplePlayerEventsListener() {
                        @Override
                        public void setPlaying(boolean on) {
                            if (UtilsCommon.isFragmentDead(ShareFragment.this))
                                return;

                            // The collage draws its background only while playback is on.
                            collageView.setDrawBackground(on);
                        }
                    });
        }

        ToolbarActivity activity = (ToolbarActivity) getActivity();

        // Skipped when the fragment is recreated from saved state, so in that case readiness is
        // not signalled and the tip toast is not scheduled here.
        if (savedInstanceState == null) {
            final Bundle extras = getArguments();

            if (extras != null) {
                // A full collage bundle takes priority over the plain image URI.
                final Bundle collageBundle = extras.getBundle("EXTRA_COLLAGE");
                if (collageBundle != null) {
                    collageView.restoreState(collageBundle);
                } else {
                    Uri uri = extras.getParcelable("EXTRA_IMAGE_URI");

                    collageView.setImageUri(uri);
                }
                // Marks a ShareActivity host ready and posts any save it queued in pendingSave.
                setReadyAndRunPending();

                mCollageLoaded = true;
                if (shouldShowShareTutorial()) {
                    // The tip toast shows two seconds later, unless a tap on the watermark cancels
                    // it first.
                    collageView.postDelayed(showTutorialRunnable, 2000L);
                }
            }
        }

        // The help icon and title click follow the same check on every view creation, including
        // recreation.
        final boolean showTutorial = shouldShowShareTutorial();

        activity.setHelpIconVisible(showTutorial);
        activity.setTitleClickListener(showTutorial ? tutorialClickListener : null);
    }

    public View.OnClickListener tutorialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isFragmentDead(ShareFragment.this))
                return;

            showShareTutorial(ShareFragment.this);
        }
    };

    public Runnable showTutorialRunnable = new Runnable() {
        @Override
        public void run() {
            if (UtilsCommon.isFragmentDead(ShareFragment.this))
                return;

            final ToolbarActivity activity = (ToolbarActivity) getActivity();

            // The check runs again when the delay ends, because the tutorial may have been seen or
            // the conditions may have changed in those two seconds.
            if (!AppHelpers.isTutorialNew(activity, "share_tutorial"))
                return;
            if (!shouldShowShareTutorial())
            {
                return;
            }

            ToastCompat toast = ToastUtils.makeToast(activity,
                    Utils.getStringWithAppName(getResources(), R.string.mixes_tutorial_share),
                    ToastType.TIP);
            // With bottom gravity the y offset lifts the toast 200 dp above the bottom edge,
            // centred horizontally.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, UtilsCommon.dpToPx(200));
            toast.show();
        }
    };

    /**
     * Does nothing if a popup is already open or the fragment is dead; a selected sticker is
     * deselected first, and the call repeats on an animation frame at least 500 ms later.
     */
    public static void showShareTutorial(final ShareFragment fragment) {
        if (fragment.tutorialPopup != null || UtilsCommon.isFragmentDead(fragment))
            return;

        if (fragment.collageView.isStickerSelected()) {
            // deselect the sticker first, then retry
            fragment.collageView.clearFocusedSticker();
            fragment.collageView.postOnAnimationDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareTutorial(fragment);
                }
            }, 500L);

            return;
        }

        final ToolbarActivity activity = (ToolbarActivity) fragment.getActivity();
        // The help icon stays hidden while the popup is open; the dismiss listener shows it again.
        activity.setHelpIconVisible(false);
        final View anchorView = activity.findViewById(R.id.share_list);
        final ShareTutorialLayout shareTutorialLayout = new ShareTutorialLayout(activity);
        // The popup covers the whole window and is focusable, so it takes input until it is
        // dismissed.
        final PopupWindow tutorialPopup = new PopupWindow(shareTutorialLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background drawable is set so that touches outside the popup can dismiss it.
        tutorialPopup.setBackgroundDrawable(new BitmapDrawable());
        tutorialPopup.setAnimationStyle(R.style.help_right_animation);
        Runnable runnable = new ShowPopupRunnable(tutorialPopup, shareTutorialLayout, anchorView, "share_tutorial", true);
        if (activity.getAttachedToWindow()) {
            runnable.run();
        } else {
            // defer until the activity runs its pending runnables
            activity.getPendingRunnables().remove(runnable);
            activity.getPendingRunnables().add(runnable);
        }
        // Assigned before the first positionTutorialLayout call below, because that method returns
        // early while this field is null.
        fragment.tutorialPopup = tutorialPopup;
        tutorialPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                activity.setHelpIconVisible(true);
                fragment.tutorialPopup = null;
            }
        });

        // Re-places the highlights on every global layout of the anchor, and on the first layout
        // after the popup has been dismissed it also unregisters itself.
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (UtilsCommon.isFragmentDead(fragment))
                    return;

                fragment.positionTutorialLayout(anchorView, shareTutorialLayout);
                // unsubscribe the listener once the popup is dismissed
                if (fragment.tutorialPopup == null) {
                    try {
                        ViewTreeObserver vto = anchorView.getViewTreeObserver();
                        if (vto != null && vto.isAlive())
                            vto.removeOnGlobalLayoutListener(this);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };

        // Initial placement, before any layout pass fires the listener.
        fragment.positionTutorialLayout(anchorView, shareTutorialLayout);
        ViewTreeObserver vto = anchorView.getViewTreeObserver();
        if (vto != null && vto.isAlive()) {
            vto.addOnGlobalLayoutListener(layoutListener);
        }

        // Re-positions after 50 ms and then after 1000/count² ms for count 3, 2 and 1 (111, 250
        // and 1000 ms), for four placements in total.
        anchorView.postDelayed(new Runnable() {
            private int count = 3;

            @Override
            public void run() {
                if (UtilsCommon.isFragmentDead(fragment))
                    return;

                fragment.positionTutorialLayout(anchorView, shareTutorialLayout);
                if (count > 0) {
                    anchorView.postDelayed(this, 1000 / ((count) * (count)));
                    count--;
                }
            }
        }, 50L);
    }

    /**
     * Signals readiness only while the fragment still has a context; it is used after a watermark
     * load failure, which can arrive after detach.
     */
    public final void setReadyIfAttached() {
        if (getContext() == null) {
            return;
        }
        setReadyAndRunPending();
    }

    /**
     * Posting to the main looper runs the queued save in a later message rather than inside the
     * current callback, and clearing pendingSave makes it run once; hosts that are not a
     * ShareActivity are ignored.
     */
    public final void setReadyAndRunPending() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof ShareActivity) {
            final ShareActivity shareActivity = (ShareActivity) activity;
            shareActivity.readyToSave = true;
            if (shareActivity.pendingSave != null) {
                new Handler(Looper.getMainLooper()).post(shareActivity.pendingSave);
                shareActivity.pendingSave = null;
            }
        }
    }

    /**
     * Places two highlights on the tutorial layout: one over the watermark's on-screen rectangle,
     * or none, and one band over the share list.
     */
    public void positionTutorialLayout(View anchorView, ShareTutorialLayout shareTutorialLayout) {
        if (UtilsCommon.isFragmentDead(this))
            return;

        if (tutorialPopup == null || collageView == null)
            return;

        WatermarkStickerDrawable watermarkSticker = collageView.getWatermarkSticker();
        if (watermarkSticker != null) {
            // The layer matrix maps the sticker's bounds into collage view coordinates; mapRect
            // writes the result into watermarkRect in place.
            Matrix drawMatrix = collageView.getLayerMatrix(watermarkSticker.getLayerIndex());
            RectF watermarkRect = watermarkSticker.getBoundsRect();
            drawMatrix.mapRect(watermarkRect);
            shareTutorialLayout.secondHighlight = shareTutorialLayout.placeHighlight(collageView,
                    shareTutorialLayout.watermarkTip,
                    watermarkRect, shareTutorialLayout.secondHighlight);
        } else {
            // With no watermark, placeHighlight gets a null view, rectangle and previous
            // highlight, and its result replaces secondHighlight.
            shareTutorialLayout.secondHighlight = shareTutorialLayout.placeHighlight(null,
                    shareTutorialLayout.watermarkTip,
                    null, null);
        }

        int padding = shareTutorialLayout.getResources().getDimensionPixelSize(R.dimen.share_list_padding_horizontal);
        // The band runs from the list padding to shareOffset over the anchor's height. It is then
        // shifted right by half the shadow and shrunk by the whole shadow on each side. For
        // example, with padding 16, shareOffset 216, height 100 and a 4 px shadow, the band
        // becomes left 22, top 4, right 214, bottom 96.
        RectF firstHighlightRect = new RectF(padding, 0f, shareTutorialLayout.shareOffset, anchorView.getHeight());
        int shadowSize = UtilsCommon.dpToPx(4);
        firstHighlightRect.offset(shadowSize / 2, 0f);
        float shadowSizePx = shadowSize;
        firstHighlightRect.inset(shadowSizePx, shadowSizePx);
        shareTutorialLayout.firstHighlight = shareTutorialLayout.placeHighlight(anchorView,
                shareTutorialLayout.shareTip,
                firstHighlightRect, shareTutorialLayout.firstHighlight);
        shareTutorialLayout.invalidate();
    }

    /**
     * The host must be a ShareActivity. Settings decides from its template and processing result,
     * any share alert on the activity turns the tutorial off, and a dead fragment never shows it.
     */
    public final boolean shouldShowShareTutorial() {
        if (UtilsCommon.isFragmentDead(this))
            return false;
        final ShareActivity activity = (ShareActivity) getActivity();
        return Settings.isShowCreateCompositionOnShare(activity, activity.mTemplate, activity.mProcessingResult)
                && !activity.hasShareAlert();
    }

    /**
     * Schedules a cache cleanup with false, then sets the four ...WithStickersUri fields on a
     * ShareActivity host to null; other hosts are left alone.
     */
    public void clearShareUris() {
        final Activity activity = getActivity();
        if (activity instanceof ShareActivity) {
            ((ShareActivity)activity).scheduleCacheCleanup(false);
            final ShareActivity shareActivity = (ShareActivity) activity;
            // clean all uris saved with stickers
            shareActivity.mLocalWithStickersUri = null;
            shareActivity.mLocalVideoWithStickersUri = null;
            shareActivity.mLocalNoWmWithStickersUri = null;
            shareActivity.mLocalNoWmVideoWithStickersUri = null;
        }
    }

    /**
     * Does nothing without a collage or a watermark, so the share URIs are cleared only when a
     * watermark is actually removed.
     */
    public void removeWatermarkSticker() {
        if (collageView != null) {
            WatermarkStickerDrawable sticker = collageView.getWatermarkSticker();
            if (sticker != null) {
                collageView.removeSticker(sticker);
                collageView.invalidate();

                clearShareUris();
            }
        }
    }

    /**
     * Zooms at a double tap unless the tapped sticker is the watermark; when no watermark exists
     * and the tap hits no sticker, both values are null and no zoom happens.
     */
    public SimpleStickerStateChangeListener stickerStateListener = new SimpleStickerStateChangeListener() {
        @Override
        public void onDoubleTap(MotionEvent event) {
            StickerDrawable sticker = collageView.findStickerAt(event.getX(), event.getY());

            // ignore double taps on the watermark
            if (collageView.getWatermarkSticker() != sticker) {
                collageView.zoomAt(event);
            }
        }
    };

    /**
     * Connects SimpleAsyncImageLoader to this fragment: it reads the current collageView and
     * tracking info, reports a fixed scale of 1 and an offset of 200, and turns load results into
     * readiness or an exit.
     */
    public class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {
        public ExtendedAsyncImageLoader(RequestManager requestManager) {
            super(requestManager);
        }

        @Override
        public Context getContext2() {
            return ShareFragment.this.getActivity();
        }

        @Override
        public CollageView getCollageView() {
            return collageView;
        }

        @Override
        public float getScaleFactor() {
            return 1f;
        }

        @Override
        public float getViewScale() {
            return 1f;
        }

        @Override
        public int getOffset() {
            return 200;
        }

        @Override
        public Key getCacheKey(Uri uri) {
            // The uri is ignored, so every load for this fragment gets the same key built from the
            // tracking info.
            return resultTrackingInfo == null ? null : new ObjectKey(resultTrackingInfo);
        }

        @Override
        public void onLoadFailed(Uri uri, StickerDrawable sticker, Exception e) {
            if (UtilsCommon.isFragmentDead(ShareFragment.this))
                return;

            Log.e(logTag, "ExtendedAsyncImageLoader", e);

            // A failed watermark only costs the watermark; the share flow still becomes ready.
            if (sticker instanceof WatermarkStickerDrawable) {
                removeWatermarkSticker();
                setReadyIfAttached();
            } else {
                // exit on failure
                final Activity activity = getActivity();
                if (activity instanceof ShareActivity) {
                    final Double inputSessionId = ((ShareActivity) activity).mInputSessionId;
                    // The error event is posted only when the session id is neither null nor -1,
                    // but the activity finishes either way.
                    if (inputSessionId != null && inputSessionId != -1) {
                        EventBus.getDefault().post(new ProcessingErrorEvent(inputSessionId, UtilsCommon.isExternalStorageAvailable() ? new CouldNotOpenImageException() : new ExternalStorageAbsent()));
                    }

                    activity.finish();
                }

            }
        }

        @Override
        public void onLoadSucceeded(Uri uri, StickerDrawable sticker) {
            // Only a watermark that loads successfully signals readiness; other successful loads
            // do nothing here.
            if (sticker instanceof WatermarkStickerDrawable) {
                if (!UtilsCommon.isFragmentDead(ShareFragment.this)) {
                    getActivity();
                    setReadyAndRunPending();
                }
            }
        }
    }
}
