/*
 * Shows a postprocessing result in a CollageView, switching to a PlayerView when the result file
 * is a video, and offers a fab that finishes the host activity. For the effect kinds, holding a
 * press fades the shown image into the main processing result, and releasing fades it back.
 * TransitionAsyncImageLoader loads the main result's bitmap as soon as it is constructed. It then
 * wraps each other image in an ExtendedTransitionDrawable that pairs the image with that bitmap,
 * scaled to fit. If the main bitmap is not ready yet, the caller's callback is held as pending and
 * finished once the bitmap arrives. The fragment and the loader share mResultInfo and the view
 * fields.
 */
package com.velvador.photostudio.fragments;

import Jama.util.Maths;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvador.photostudio.activities.EditMaskActivity;
import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.controls.ExtendedTransitionDrawable;
import com.velvador.photostudio.models.ResultInfo;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.video.VideoPlayerFactory;
import com.velvador.photostudio.utils.video.VideoPlayerFactory$SimplePlayerEventsListener;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.WatermarkStickerDrawable;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.SimpleStickerStateChangeListener;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import unnamed.ImageLoadErrorHandler;
import unnamed.MissingFileFunction;
import androidx.appcompat.widget.TooltipCompat;

public class PostprocessingViewFragment extends ToolbarFragment {
    public static final String logTag = UtilsCommon.tag(PostprocessingViewFragment.class.getSimpleName());

    /**
     * The result being shown, kept across recreation through instance state. The loader compares
     * its main processing URI with each URI it loads to decide whether to wrap the image.
     */
    @State
    public ResultInfo mResultInfo;
    /**
     * The view fields stay null until onViewCreated runs. updateContent checks for null, so
     * calling it earlier only stores the result.
     */
    public CollageView collageView;
    public PlayerView videoView;
    public FloatingActionButton fab;
    /**
     * Read from the arguments in onViewCreated. It selects the fab icon and decides whether the
     * fab stays visible for an original result and whether the press-to-compare listeners are
     * attached.
     */
    public Postprocessing.Kind kind;
    public VideoPlayerManager videoPlayerManager;

    /**
     * onViewCreated reads these arguments back. A null collageState means the collage is reset and
     * loads the image fresh rather than restoring a saved layout.
     */
    public static PostprocessingViewFragment newInstance(ResultInfo resultInfo, Bundle collageState, Postprocessing.Kind postprocessingKind) {
        PostprocessingViewFragment fragment = new PostprocessingViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ResultInfo.EXTRA, resultInfo);
        args.putParcelable("EXTRA_COLLAGE", collageState);
        args.putParcelable(Postprocessing.Kind.EXTRA, postprocessingKind);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The result is stored before any view work, so it is kept even when called before the views
     * exist.
     */
    public void updateContent(ResultInfo resultInfo, Bundle collageState) {
        String logMessage = "updateContent(): " + resultInfo;
        // always accept new result
        this.mResultInfo = resultInfo;

        if (collageView != null) {
            // The extension of the last result event's local file picks the mode: a video shows
            // the player and turns off zoom on the collage.
            Uri targetUrl = resultInfo.getLastResultEvent().localUri;
            boolean isVideo = AppHelpers.isVideoExtension(AppHelpers.getExtension(targetUrl));
            videoView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            collageView.setSupportZoom(!isVideo);
            // Any earlier player is released before a new one can be made, so at most one player
            // is held.
            if (videoPlayerManager != null) {
                videoPlayerManager.release();
                videoPlayerManager = null;
            }

            // For video, the listener below then draws the background only while playback is
            // running.
            collageView.setDrawBackground(true);
            if (isVideo)
                videoPlayerManager = new VideoPlayerManager(getLifecycle(), getContext(), videoView, targetUrl, 1.0F, new VideoPlayerFactory$SimplePlayerEventsListener() {
                    @Override
                    public void setPlaying(boolean isPlay) {
                        if (UtilsCommon.isFragmentInactive(PostprocessingViewFragment.this))
                            return;

                        collageView.setDrawBackground(isPlay);
                    }
                });

            // With no saved collage, the view is reset and given the new URI. With a saved
            // collage, the new URI is written into the bundle under "image_uri" before restoring,
            // so the restored layout shows the current result.
            if (collageState == null) {
                collageView.resetPending = true;
                collageView.reset();
                collageView.setImageUri(targetUrl);
            } else {
                collageState.putParcelable("image_uri", targetUrl);
                collageView.restoreState(collageState);
            }
        }

        // INVISIBLE keeps the fab's layout space. An original result hides the fab, except for
        // NEURO_PORTRAIT, where it stays visible.
        if (fab != null)
            fab.setVisibility(mResultInfo.isOriginal() && kind != Postprocessing.Kind.NEURO_PORTRAIT ? View.INVISIBLE : View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.postprocessing_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must come from newInstance; a null Bundle here would throw on the next
        // line.
        Bundle args = getArguments();
        kind = args.getParcelable(Postprocessing.Kind.EXTRA);
        // After recreation, a value restored from saved state wins over the argument. The argument
        // is used only when nothing was restored.
        if (savedInstanceState == null || mResultInfo == null)
            mResultInfo = args.getParcelable(ResultInfo.EXTRA);

        fab = view.findViewById(R.id.fab);
        TooltipCompat.setTooltipText(fab, fab.getContentDescription());
        // This is provisional: the updateContent call at the end of this method reapplies
        // visibility with the NEURO_PORTRAIT exception.
        fab.setVisibility(mResultInfo.isOriginal() ? View.INVISIBLE : View.VISIBLE);
        if (kind == Postprocessing.Kind.NEURO_PORTRAIT)
            fab.setImageResource(R.drawable.ic_forward_crop);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isFragmentInactive(PostprocessingViewFragment.this))
                    return;

                FragmentActivity activity = getActivity();
                // Nothing happens unless the host is one of the two activities and a result
                // exists. EditMaskActivity applies the effect and finishes; PostprocessingActivity
                // finishes with false.
                if ((activity instanceof PostprocessingActivity || activity instanceof EditMaskActivity) && mResultInfo != null)
                    if (activity instanceof EditMaskActivity)
                        ((EditMaskActivity) activity).applyPosteffectAndFinish();
                    else
                        ((PostprocessingActivity) activity).finishWithResult(false);
            }
        });

        videoView = view.findViewById(R.id.videoView);
        collageView = view.findViewById(R.id.collageView);

        // Zoom starts on and is turned off later by updateContent for video. The transition loader
        // must be installed before updateContent triggers the first load.
        collageView.setAnimateImageChanging(false);
        collageView.setSupportZoom(true);
        collageView.setStickersEditable(false);
        collageView.setImageLoader(new TransitionAsyncImageLoader(Glide.with(this)));
        collageView.setOnStickerStateChangeListener(new SimpleStickerStateChangeListener() {
            @Override
            public void onDoubleTap(MotionEvent event) {
                if (collageView.doubleTapZoomEnabled)
                    collageView.zoomAt(event);
            }
        });

        // Compare-by-holding is wired only for these three kinds. The long press starts the
        // drawable's transition, and lifting or cancelling the touch reverses it.
        if (Postprocessing.Kind.EFFECTS.equals(kind) || Postprocessing.Kind.CONSTRUCTOR_EFFECTS.equals(kind) || Postprocessing.Kind.CONSTRUCTOR_ALL.equals(kind)) {
            collageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (UtilsCommon.isClickBlocked(v))
                        return false;

                    // Only a wrapped image can transition; a plain image (main bitmap never
                    // loaded) stays as is, though the press is still consumed.
                    Drawable d = collageView.getImageDrawable();
                    if (d instanceof ExtendedTransitionDrawable)
                        ((ExtendedTransitionDrawable) d).startTransition(((ExtendedTransitionDrawable) d).reverseIndex);
                    return true;
                }
            });
            collageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    if (UtilsCommon.isClickBlocked(v))
                        return false;

                    // UP, CANCEL and OUTSIDE all fall through to the same reverse step. Returning
                    // false lets the view keep its own touch handling, which the long-click
                    // detection depends on.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            Drawable drawable = collageView.getImageDrawable();
                            if (drawable instanceof ExtendedTransitionDrawable)
                                ((ExtendedTransitionDrawable) drawable).reverseTransition(((ExtendedTransitionDrawable) drawable).reverseIndex);
                    }
                    return false;
                }
            });
        }

        // This runs last, after the listeners and loader are set, so the first image goes through
        // the transition loader.
        updateContent(mResultInfo, args.getBundle("EXTRA_COLLAGE"));
    }

    /**
     * Draws the bitmap scaled about the point (translateX, translateY) and then shifted by that
     * same offset. wrapWithTransition fills in the four fields before the drawable is put into a
     * transition.
     */
    public static class MainDrawable extends BitmapDrawable {
        public float scaleX;
        public float scaleY;
        public float translateX;
        public float translateY;

        public MainDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Saving and restoring in a finally block leaves the canvas transform unchanged for
            // whatever draws next, even if drawing throws.
            int saveCount = canvas.save();
            try {
                canvas.scale(scaleX, scaleY, translateX, translateY);
                canvas.translate(translateX, translateY);
                super.draw(canvas);
            } finally {
                canvas.restoreToCount(saveCount);
            }
        }
    }

    public class TransitionAsyncImageLoader extends SimpleAsyncImageLoader {
        public final int transitionDurationMillis;
        /**
         * Stays null until the main bitmap loads, and is set back to null if that load fails.
         * While it is null, wrapWithTransition returns images unwrapped.
         */
        public MainDrawable mainDrawable;
        /**
         * Holds the callback of a non-main image that arrived before the main bitmap. It is
         * cleared once a wrapped or final drawable has been delivered through it.
         */
        public IAsyncImageLoader.OnLoaded pendingCallback;

        public TransitionAsyncImageLoader(RequestManager requestManager) {
            super(requestManager);
            transitionDurationMillis = getResources().getInteger(R.integer.effect_long_press_transition_duration_millis);

            // Without a result there is nothing to preload, so later images stay plain.
            if (mResultInfo == null)
                return;

            // The parent's loadImage is called directly so this preload skips the override below
            // and never touches pendingCallback.
            super.loadImage(mResultInfo.mainProcessingResult.localUri, null, new IAsyncImageLoader.OnLoaded() {
                @Override
                public boolean interceptBitmap(Uri uri, Bitmap b) {
                    return false;
                }

                @Override
                public void onBitmapLoaded(Uri url, Bitmap b) {
                    if (UtilsCommon.isFragmentInactive(getOuterFragment()) || b == null || b.isRecycled())
                        return;

                    mainDrawable = new MainDrawable(getResources(), b);

                    // A non-main image was already shown plain. The loader wraps whatever the
                    // collage now shows and hands it to the pending callback, passing the main
                    // image's URI. It stops if nothing is shown or the image is already wrapped.
                    if (pendingCallback != null) {
                        Drawable wrapped, source;
                        source = getOuterFragment().collageView.getImageDrawable();
                        if (source == null || source instanceof ExtendedTransitionDrawable)
                            return;

                        wrapped = wrapWithTransition(source);
                        pendingCallback.onDrawableLoaded(url, wrapped);
                        pendingCallback = null;
                    }
                }

                @Override
                public void onDrawableLoaded(Uri uri, Drawable drawable) {
                }

                @Override
                public void onLoadFailed(Uri uri, Drawable drawable) {
                    // Later loads then stay plain. An image that is already wrapped is replaced by
                    // layer 0, its original source.
                    mainDrawable = null;

                    if (UtilsCommon.isFragmentInactive(getOuterFragment()) || collageView == null)
                        return;

                    Drawable source = collageView.getImageDrawable();
                    if (source instanceof ExtendedTransitionDrawable)
                        collageView.setImageDrawable(((ExtendedTransitionDrawable) source).getDrawable(0));
                }
            });
        }

        /**
         * Returns the source unchanged when the main bitmap is missing. Otherwise it fits the main
         * drawable to the source's aspect ratio and returns a transition from the source to it,
         * with bounds set to the source's intrinsic size.
         */
        public Drawable wrapWithTransition(Drawable source) {
            Drawable result = source;
            if (mainDrawable != null) {
                int sourceWidth, sourceHeight, mainWidth, mainHeight;
                float scaleX = 1;
                float scaleY = 1;
                float translateX = 0;
                float translateY = 0;

                sourceWidth = source.getIntrinsicWidth();
                sourceHeight = source.getIntrinsicHeight();
                mainWidth = mainDrawable.getIntrinsicWidth();
                mainHeight = mainDrawable.getIntrinsicHeight();

                // Matching sizes, or any size of zero or less, leave the scale at 1 and the
                // offsets at 0.
                if ((sourceWidth != mainWidth || sourceHeight != mainHeight) && sourceWidth > 0 && sourceHeight > 0 && mainWidth > 0 && mainHeight > 0) {
                    float sourceRatio = sourceWidth / (float) sourceHeight;
                    float mainRatio = mainWidth / (float) mainHeight;
                    // Example: a 200x100 source with a 100x100 main gives ratios 2 and 1, so this
                    // branch runs. scaleY = 100 / (100*100/200) = 2, and translateY = (100/100 -
                    // 200/100) * 50 = -50. scaleX stays 1.
                    if (sourceRatio - mainRatio > 0) {
                        scaleY = mainHeight / ((float) sourceHeight * mainWidth / sourceWidth);
                        translateY = (sourceHeight / (float) mainHeight - sourceWidth / (float) mainWidth) * (mainHeight >> 1);
                    } else {
                        scaleX = mainWidth / ((float) sourceWidth * mainHeight / sourceHeight);
                        translateX = (sourceWidth / (float) mainWidth - sourceHeight / (float) mainHeight) * (mainWidth >> 1);
                    }
                }

                mainDrawable.scaleX = scaleX;
                mainDrawable.scaleY = scaleY;
                mainDrawable.translateX = translateX;
                mainDrawable.translateY = translateY;

                // The source is layer 0 and the main drawable is layer 1; the failure handler
                // above relies on layer 0 to recover the plain image.
                result = new ExtendedTransitionDrawable(source, mainDrawable, transitionDurationMillis);

                result.setBounds(0, 0, sourceWidth, sourceHeight);
            }
            return result;
        }

        @Override
        public void loadImage(@NonNull Uri url, StickerDrawable stickerDrawable, IAsyncImageLoader.OnLoaded callback) {
            // Loads with no result, and the main image itself, pass straight through. Any other
            // image stores its callback as pending and has its result intercepted for wrapping.
            if (mResultInfo == null || mResultInfo.mainProcessingResult.localUri.equals(url)) {
                super.loadImage(url, stickerDrawable, callback);
            } else {
                // set pending callback for the mainDrawable
                this.pendingCallback = callback;
                super.loadImage(url, stickerDrawable, new IAsyncImageLoader.OnLoaded() {
                    @Override
                    public boolean interceptBitmap(Uri uri, Bitmap b) {
                        return false;
                    }

                    @Override
                    public void onBitmapLoaded(Uri uri, Bitmap b) {
                        if (UtilsCommon.isFragmentInactive(getOuterFragment()))
                            return;

                        Bitmap mainBitmap;
                        Drawable bitmapDrawable;
                        // If the main bitmap is not usable yet, the plain bitmap is delivered.
                        // pendingCallback stays set so the main load's arrival can wrap the image
                        // later.
                        if (mainDrawable == null || (mainBitmap = mainDrawable.getBitmap()) == null || mainBitmap.isRecycled()) {
                            callback.onBitmapLoaded(uri, b);
                            return;
                        }

                        bitmapDrawable = new BitmapDrawable(getResources(), b);
                        bitmapDrawable.setBounds(0, 0, b.getWidth(), b.getHeight());
                        // wrapWithTransition reads intrinsic sizes, which match the bitmap's size
                        // that was just set as bounds.
                        bitmapDrawable = wrapWithTransition(bitmapDrawable);
                        callback.onDrawableLoaded(uri, bitmapDrawable);
                        pendingCallback = null;
                    }

                    @Override
                    public void onDrawableLoaded(Uri uri, Drawable drawable) {
                        if (UtilsCommon.isFragmentInactive(getOuterFragment()))
                            return;

                        callback.onDrawableLoaded(uri, drawable);
                        pendingCallback = null;
                    }

                    @Override
                    public void onLoadFailed(Uri uri, Drawable drawable) {
                        if (UtilsCommon.isFragmentInactive(getOuterFragment()) || collageView == null)
                            return;
                        // A failed non-main load clears the collage rather than leaving the
                        // previous image.
                        collageView.setImageDrawable(null);
                    }
                });
            }
        }

        @Override
        public CollageView getCollageView() {
            return collageView;
        }

        @Override
        public void onLoadFailed(@NonNull Uri imageUri, StickerDrawable stickerDrawable, Exception e) {
            // Watermark failures are ignored; other failures are handled only while the fragment
            // is active.
            if (stickerDrawable instanceof WatermarkStickerDrawable)
                return; // ignore watermark loading issues

            if (UtilsCommon.isFragmentInactive(PostprocessingViewFragment.this))
                return;

            // This runs only when the failing URI is the last result event's file. The async check
            // is given the main processing result's URI, and ImageLoadErrorHandler receives this
            // loader, the URI and the exception.
            if (mResultInfo != null && imageUri.equals(mResultInfo.getLastResultEvent().localUri)) {
                // check result uri is file
                KtUtils.executeAsyncOnLifecycle("PostprocessingViewCheckIsFile", PostprocessingViewFragment.this, new MissingFileFunction(mResultInfo.mainProcessingResult.localUri), new ImageLoadErrorHandler(this, imageUri, e));
            }
        }

        @NonNull
        @Override
        public Context getContext2() {
            return PostprocessingViewFragment.this.getContext();
        }

        /**
         * Inside the anonymous callbacks, this refers to the callback, so this method reaches the
         * enclosing fragment.
         */
        private PostprocessingViewFragment getOuterFragment() {
            return PostprocessingViewFragment.this;
        }
    }
}
