/*
 * Shows a read-only preview of a composition in a CollageView and, for video files, plays the
 * video above it through a lifecycle-bound player. newInstance packs the image URI, tracking
 * signature, saved collage state and audio volume into arguments, which onCreateView reads back
 * before the view is set up. The inner image loader serves the collage view, keys its cache on the
 * tracking signature, and on a failed load reports an error to the share flow and finishes the
 * activity.
 */
package com.velvador.photostudio.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.events.ProcessingErrorEvent;
import com.velvador.photostudio.exceptions.CouldNotOpenImageException;
import com.velvador.photostudio.exceptions.ExternalStorageAbsent;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.video.VideoPlayerFactory$SimplePlayerEventsListener;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudio.utils.video.VideoProxy;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.WatermarkStickerDrawable;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import org.greenrobot.eventbus.EventBus;

public class CompositionPostPreviewFragment extends ToolbarFragment {
	public static final String TAG = UtilsCommon.getTag(CompositionPostPreviewFragment.class.getSimpleName());

	public String resultTrackingInfo;
	public CollageView collageView;
	public Uri imageUri;
	public boolean isVideo;

	@State public float mVolume;

	/**
	 * The signature is stored as "result_tracking_info" and later serves both as the image cache
	 * key and as the switch that turns off the video proxy.
	 */
	public static CompositionPostPreviewFragment newInstance(Uri imageUri, String signature, Bundle collageBundle, float mVolume) {
		CompositionPostPreviewFragment fragment = new CompositionPostPreviewFragment();
		Bundle args = new Bundle();
		args.putParcelable("EXTRA_IMAGE_URI", imageUri);
		args.putString("result_tracking_info", signature);
		args.putBundle("EXTRA_COLLAGE", collageBundle);
		args.putFloat("audio_volume", mVolume);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		resultTrackingInfo = arguments.getString("result_tracking_info");
		imageUri = arguments.getParcelable("EXTRA_IMAGE_URI");
		mVolume = arguments.getFloat("audio_volume");
		// Whether the preview is video is decided only from the URI's extension, before any view
		// exists.
		isVideo = AppHelpers.isVideoExtension(AppHelpers.getExtension(imageUri));

		return inflater.inflate(R.layout.fragment_composition_post_preview, container, false);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("signature", resultTrackingInfo);
	}

	@Override
	@TargetApi(23)
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Context context = getContext();

		collageView = view.findViewById(R.id.collageView);
		// Stickers cannot be edited and zoom is off, so the collage acts only as a display.
		collageView.setActiveCornerEnable(true);
		collageView.setStickersEditable(false);
		collageView.setSupportZoom(false);
		collageView.setClipImageBounds(true);
		collageView.setImageLoader(new ExtendedAsyncImageLoader(Glide.with(this), requireContext()));

		if (isVideo) {
			PlayerView videoView = view.findViewById(R.id.videoView);
			videoView.setVisibility(View.VISIBLE);

			Uri uri;
			String videoUrl = null;
			// The proxy URL is requested only for a remote URI with no tracking signature; local
			// files and signed results play directly.
			if (TextUtils.isEmpty(resultTrackingInfo) && !UtilsCommon.isLocalUri(imageUri)) {
				videoUrl = VideoProxy.getProxyUrl(context, imageUri.toString());
			}
			// If no proxy URL was produced, or it was empty, playback falls back to the original
			// URI.
			if (!TextUtils.isEmpty(videoUrl)) {
				uri = Utils.parseUriOrNull(videoUrl);
			} else {
				uri = imageUri;
			}
			// The player is bound to the fragment lifecycle instead of being stored, and it
			// toggles the collage background while playing.
			new VideoPlayerManager(getLifecycle(), context, videoView, uri, mVolume, new VideoPlayerFactory$SimplePlayerEventsListener() {
				@Override
				public void setPlaying(boolean isPlaying) {
					if (UtilsCommon.isDead(CompositionPostPreviewFragment.this)) {
						return;
					}
					collageView.setDrawBackground(isPlaying);
				}
			});
		}

		// On recreation the collage is not reloaded here; on first creation saved collage state
		// takes precedence over loading the bare image URI.
		if (savedInstanceState == null) {
			Bundle arguments = getArguments();
			if (arguments != null) {
				Bundle collageBundle = arguments.getBundle("EXTRA_COLLAGE");
				if (collageBundle != null) {
					collageView.restoreState(collageBundle);
				} else {
					Uri imageUri = arguments.getParcelable("EXTRA_IMAGE_URI");
					collageView.setImageUri(imageUri);
				}
			}
		}
	}

	/**
	 * Inner class so its callbacks can read the fragment's collageView and resultTrackingInfo.
	 */
	public class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {

		public final Context context;

		public ExtendedAsyncImageLoader(@NonNull RequestManager requestManager, Context context) {
			super(requestManager);
			this.context = context;
		}

		@Override
		public float getScaleFactor() {
			return 1;
		}

		@Override
		public int getOffset() {
			return 200;
		}

		@Override
		public CollageView getCollageView() {
			return collageView;
		}

		@Override
		public Context getContext2() {
			return context;
		}

		@Override
		public float getViewScale() {
			return 1;
		}

		@Override
		public Key getCacheKey(Uri uri) {
			// With no signature the key is null; otherwise loads of the same signature share one
			// cache key regardless of the URI passed.
			return resultTrackingInfo == null ? null : new ObjectKey(resultTrackingInfo);
		}

		@Override
		public void onLoadSucceeded(Uri uri, StickerDrawable stickerDrawable) {
		}

		@Override
		public void onLoadFailed(Uri uri, StickerDrawable stickerDrawable, Exception e) {
			if (UtilsCommon.isDead(CompositionPostPreviewFragment.this)) {
				return;
			}

			// A watermark sticker failing to load is ignored and does not end the screen.
			if (stickerDrawable instanceof WatermarkStickerDrawable) {
				return;
			}

			Activity activity = getActivity();
			if (activity instanceof ShareActivity) {
				Double sessionId = ((ShareActivity) activity).mInputSessionId;
				// The error event is posted only for a known session (non-null and not -1), and it
				// is sticky so a subscriber registered later still receives it; the activity
				// finishes either way.
				if (sessionId != null && sessionId != -1) {
					// The reported exception depends on external storage:
					// CouldNotOpenImageException when storage is available, ExternalStorageAbsent
					// otherwise.
					Exception exception = UtilsCommon.isExternalStorageAvailable() ? new CouldNotOpenImageException() : new ExternalStorageAbsent();
					EventBus.getDefault().postSticky(new ProcessingErrorEvent(sessionId, exception));
				}
				activity.finish();
			}
		}
	}

}
