/*
 * Shows a drawn result while a clip painter plays a looping transition over it, and starts the
 * render step on request. onCreateView builds the view once, takes the result from arguments or
 * saved state, sets up the painter, collage view and crop transformation, loads the original
 * bitmap and a blurred background, and observes a view model. The loaded bitmap goes to the
 * painter, which starts a tick loop posted on the collage view that advances playbackTime and
 * repaints. onPause stops the loop and onResume restarts it, and the inflated view is kept across
 * onDestroyView and reused.
 */
package com.velvador.photostudio.draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.controls.InvertedRoundedRectView;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.livedata.StatedData;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.OriginalToResultMatrix;
import com.velvador.photostudio.models.ResultDraw;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.utils.ResultImageLoader;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.glide.BlurTransformation;
import com.velvador.photostudio.utils.glide.MatrixTransformation;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.ClipPainter;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import unnamed.ShareDrawStateObserver;

public class ShareDrawTransitionFragment extends ToolbarFragment {
	public static final String logTag = UtilsCommon.getLogTag(ShareDrawTransitionFragment.class.getSimpleName());
	
	
	
	/**
	 * Receives the saved video value once rendering has one; startRendering calls it at once when
	 * the view model already holds a value.
	 */
	public interface RenderCallback {
		void onRendered(String savedVideo);
	}
	
	
	
	@State public Uri mDownloadedUri;
	@State public ResultDraw mResultDraw;
	@State public ClipPainter mPainter;
	@State public String mSavedVideoUriString;
	@State public int mDebugVariant = -1;
	
	/**
	 * Multiplier from elapsed real time to playback time; at 2, a 3000 ms transition reaches its
	 * end after 1500 ms.
	 */
	public float playbackSpeed = 1f;
	
	public MatrixTransformation matrixTransformation;
	public CollageView collageView;
	public View lockFrame;
	public TextView progressText;
	/**
	 * Pending tick or restart of the playback loop; non-null while one is scheduled, which is how
	 * callers avoid starting a second loop.
	 */
	public Runnable progressRunnable;
	/**
	 * Current Glide target for the original bitmap, kept so its load can be cleared before a new
	 * load or when the view goes away.
	 */
	public CustomTarget<Bitmap> imageTarget;
	/**
	 * Inflated view kept across onDestroyView so a later onCreateView can return it without
	 * rebuilding.
	 */
	public View rootView;
	
	public RectF resultCrop;
	
	public ShareDrawTransitionViewModel viewModel;
	public RenderCallback renderCallback;
	
	
	/**
	 * On a failed load of the original it reports the exception, shows an error toast and finishes
	 * the activity, unless the fragment is no longer valid.
	 */
	public final RequestListener<Bitmap> loadListener = new RequestListener<Bitmap>() {
		@Override
		public boolean onLoadFailed(final GlideException e, final Object model, final Target<Bitmap> target, final boolean isFirstResource) {
			if (UtilsCommon.isFragmentInvalid(ShareDrawTransitionFragment.this))
				return false;
			
			if (e != null)
				e.printStackTrace();
			
			Context context = requireContext();
			AnalyticsUtils.reportException(e, context);
			
			Utils.showToast(context, R.string.error_could_not_load_photo, ToastType.ERROR);
			requireActivity().finish();
			
			// Returning false lets Glide still pass the failure on to the target.
			return false;
		}
		
		@Override
		public boolean onResourceReady(final Bitmap resource, final Object model, final Target<Bitmap> target, final DataSource dataSource, final boolean isFirstResource) {
			// Returning false lets the bitmap reach imageTarget.
			return false;
		}
	};
	
	
	
	/**
	 * Loads the original photo through the result's request builder with the crop matrix
	 * transformation and hands the bitmap to the painter.
	 */
	public final void loadImage() {
		// Clearing the earlier target stops an older load from writing into the painter.
		if (imageTarget != null)
			Glide.with(this).clear(imageTarget);
		
		// The painter is captured now, so the target writes to the painter that was current when
		// this load began.
		ClipPainter painter = mPainter;
		imageTarget = new CustomTarget<Bitmap>() {
			@Override
			public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
				showBitmap(resource);
			}
			
			@Override
			public void onLoadCleared(@Nullable Drawable placeholder) {
				// When Glide clears the target, the painter's bitmap is set to null so it stops
				// holding the bitmap Glide is releasing.
				showBitmap(null);
			}
			
			private void showBitmap(Bitmap bitmap) {
				if (UtilsCommon.isFragmentInvalid(ShareDrawTransitionFragment.this))
					return;
				
				painter.bitmap = bitmap;
				
				collageView.invalidate();
				
				// The loop starts only for a non-null bitmap with no loop scheduled; a later
				// bitmap while the loop runs just repaints.
				if (bitmap != null && progressRunnable == null)
					startProgress();
			}
		};
		
		RequestBuilder<Bitmap> loadOriginal = mResultDraw.getOriginalRequestBuilder(requireContext(), matrixTransformation);
		loadOriginal.addListener(loadListener).into(imageTarget);
	}
	
	
	/**
	 * Resets playback to 0 and runs a chain of ticks on the collage view. Each tick sets
	 * playbackTime to elapsed time times playbackSpeed and reposts itself, and once that reaches
	 * the painter's total duration it schedules a full restart 500 ms later.
	 */
	public final void startProgress() {
		if (UtilsCommon.isFragmentInvalid(ShareDrawTransitionFragment.this))
			return;
		
		final long startTime = SystemClock.uptimeMillis();
		final int duration = mPainter.getTotalDuration();
		mPainter.playbackTime = 0;
		
		collageView.invalidate();
		
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (UtilsCommon.isFragmentInvalid(ShareDrawTransitionFragment.this))
					return;
				
				// Elapsed time is measured from startTime, not added up per tick, so a late tick
				// does not slow the transition.
				final float realTime = SystemClock.uptimeMillis() - startTime;
				
				// Example: with duration 3000 and speed 1, a tick at 1200 ms sets playbackTime to
				// 1200 and posts again, while a tick at 3010 ms takes the else branch.
				final long p = (long) (realTime * playbackSpeed);
				if (p < duration) {
					mPainter.playbackTime = (int) p;
					
					int interval = mPainter.getFrameInterval();
					// Ticks are at least 16 ms apart: a frame interval of 33 gives 33, and one of
					// 10 gives 16.
					int delay = Math.max(16, interval);
					
					collageView.postDelayed(this, delay);
				} else {
					// playbackTime can exceed duration on this last tick, so the final frame is
					// drawn with the end value. startProgress resets it to 0 on restart.
					mPainter.playbackTime = (int) p;
					// the transition has reached its end, run it again after a short pause
					progressRunnable = () -> startProgress();
					collageView.postDelayed(progressRunnable, 500);
				}
				
				collageView.invalidate();
			}
		};
		
		
		// The first tick waits one frame interval, at least 16 ms, after the reset frame drawn
		// with playbackTime 0.
		collageView.postDelayed(progressRunnable, Math.max(16, mPainter.getFrameInterval()));
	}
	
	/**
	 * If the view model's state already holds a non-null value, the callback gets it at once and
	 * nothing else happens. Otherwise the callback is stored, a processing-start event with the
	 * template id, origin and source is sent, and the lock frame is shown.
	 */
	public void startRendering(RenderCallback renderCallback) {
		StatedData<String> renderData = viewModel.getState().getValue();
		if (renderData != null && renderData.getValue() != null) {
			renderCallback.onRendered(renderData.getValue());
			return;
		}
		
		this.renderCallback = renderCallback;
		ShareDrawTransitionActivity activity = (ShareDrawTransitionActivity) requireActivity();
		
		TypedContent template = activity.mTemplate;
		long compositionId = template.id;
		String from = activity.mFrom;
		// Only composition templates carry a source; any other template sends null through
		// toAnalyticsValue.
		String source = template instanceof CompositionModel ? ((CompositionModel) template).source : null;
		VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(activity);
		EventParams.Builder params = EventParams.builder();
		params.add("composition_id", Long.toString(compositionId));
		params.add("from", from);
		params.add("tabLegacyId", AnalyticsEvent.toAnalyticsValue(source));
		analyticManager.sendEvent("sharing_draw_processing_start", params.getParams(), false);
		
		setLockVisible(true);
	}
	
	/**
	 * Showing fades the lock frame in from transparent over 500 ms; hiding sets it GONE at once
	 * with no animation.
	 */
	public final void setLockVisible(boolean visible) {
		if (visible) {
			lockFrame.setAlpha(0);
			lockFrame.animate().alpha(1).setDuration(500).start();
		}
		
		lockFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A kept view with a result is reused: the image is loaded again, because onDestroyView
		// cleared its target, and the state is observed again under the new view lifecycle owner.
		if (rootView != null && mResultDraw != null) {
			loadImage();
			viewModel.getState().observe(getViewLifecycleOwner(), new ShareDrawStateObserver(this, (ShareDrawTransitionActivity) requireActivity()));
			
			return rootView;
		}
		
		final View view = inflater.inflate(R.layout.fragment_share_draw_transition, container, false);
		lockFrame = view.findViewById(R.id.lockFrame);
		collageView = view.findViewById(R.id.collageView);
		progressText = view.findViewById(R.id.progress_text);
		
		// The progress text is painted with a horizontal two-colour gradient over its first 120
		// dp, clamped to the end colour beyond that.
		LinearGradient textGradient = new LinearGradient(0, 0, UtilsCommon.dpToPx(120), 0, new int[] {0xfffc8b1c, 0xffd70b77}, new float[]{0, 1}, Shader.TileMode.CLAMP);
		progressText.getPaint().setShader(textGradient);
		
		ProgressBar progressBar = view.findViewById(android.R.id.progress);
		CircularProgressDrawable drawable = new CircularProgressDrawable(requireContext());
		drawable.setColorSchemeColors(0xfffc8b1c, 0xffd70b77, 0xff9a10c1);
		drawable.setStrokeWidth(UtilsCommon.dpToPx(3));
		progressBar.setIndeterminateDrawable(drawable);
		
		InvertedRoundedRectView hint = view.findViewById(R.id.invertedRoundedRectView);
		hint.setColor(0xff000000);
		hint.setRadius(UtilsCommon.dpToPx(28));
		
		ShareDrawTransitionActivity activity = (ShareDrawTransitionActivity) requireActivity();
		Resources resources = getResources();
		
		// On a first start the result comes from arguments and a new painter is made; after a
		// restore both come from saved state.
		if (savedInstanceState == null) {
			Bundle extras = getArguments();
			// Missing arguments or a missing result finish the activity and return an empty Space
			// so the fragment still has a view.
			if (extras == null || (mResultDraw = extras.getParcelable(ResultDraw.EXTRA)) == null) {
				Log.e(logTag, "No extras");
				Utils.showToastText(activity, "No extras", ToastType.MESSAGE);
				activity.finish();
				return new Space(activity);
			}
			
			mPainter = new ClipPainter();
		}
		
		view.findViewById(R.id.backBtn).setOnClickListener(v -> activity.onBackPressed());
		
		
		// The result must carry an original-to-result matrix and a size; without either, the
		// fragment closes the same way.
		OriginalToResultMatrix originalToResultMatrix = OriginalToResultMatrix.getFrom(mResultDraw.result.getLastOutOptions());
		Size compositionSize = mResultDraw.result.getLastSize();
		if (originalToResultMatrix == null || compositionSize == null) {
			Log.e(logTag, "No Matrix");
			Utils.showToastText(activity, "No Matrix", ToastType.MESSAGE);
			activity.finish();
			return new Space(activity);
		}
		
		// Takes the generator with id 0, or the first generator in the list when no generator has
		// that id.
		TransitionGenerator transitionGenerator = TransitionGenerator.generatorsById.get(0);
		if (transitionGenerator == null)
			transitionGenerator = TransitionGenerator.generators.get(0);
		
		// Only an empty painter is initialized, so a painter restored from saved state keeps its
		// actions.
		if (!mPainter.hasActions())
			transitionGenerator.initializer.invoke(mPainter, compositionSize);
		mPainter.loadShaders(requireContext());
		
		if (transitionGenerator.drawableRes != null)
			mPainter.cursorDrawable = resources.getDrawable(transitionGenerator.drawableRes, activity.getTheme());
		
		// The painter is clipped to the result crop computed from the matrix.
		resultCrop = originalToResultMatrix.getResultCrop();
		mPainter.clipRect = resultCrop;
		
		matrixTransformation = new MatrixTransformation(originalToResultMatrix, compositionSize, true);
		
		// The painter is set to disabled with no cursor drawn, and the collage view to
		// non-editable stickers with zoom and clipped image bounds.
		mPainter.enabled = false;
		// playbackTime stays null until startProgress sets it to 0.
		mPainter.playbackTime = null;
		mPainter.drawCursor = false;
		collageView.setStickersEditable(false);
		collageView.setSupportZoom(true);
		collageView.setAnimateImageChanging(false);
		collageView.setClipImageBounds(true);
		collageView.setImageLoader(new ResultImageLoader(this, collageView, mResultDraw.result.trackingInfo));
		
		// Only a first start sets the collage content, from the stored collage bundle when present
		// or else from the result's local image.
		if (savedInstanceState == null) {
			if (mResultDraw.collageBundle != null) {
				collageView.restoreState(mResultDraw.collageBundle);
			}
			else {
				Uri composedBitmap = mResultDraw.result.localUri;
				collageView.setImageUri(composedBitmap);
			}
		}
		
		collageView.setIsPaintMode(true, mPainter);
		
		loadImage();
		
		CropNRotateModel origin = mResultDraw.original;
		// The background uses the cached original when its URI is not empty, or else the source
		// URI, decoded at 100 by 100 and blurred.
		Uri bgUri = UtilsCommon.isEmpty(origin.uriPair.cache) ? origin.uriPair.source.uri : origin.uriPair.cache;
		Glide.with(this).asBitmap().load(bgUri).override(100, 100).transform(new BlurTransformation(BlurTransformation.DEFAULT_RADIUS, true)).into((ImageView) view.findViewById(R.id.blurBg));
		
		
		// ViewModelProvider returns the existing view model for this fragment's store when there
		// is one, so the factory and its arguments, including the saved video string, are used
		// only on first creation.
		ShareDrawTransitionViewModel.Factory viewModelFactory = new ShareDrawTransitionViewModel.Factory(mSavedVideoUriString, requireContext(), mPainter, mResultDraw, matrixTransformation, false);
		viewModel = new ViewModelProvider(getViewModelStore(), viewModelFactory).get(ShareDrawTransitionViewModel.class);
		viewModel.getState().observe(getViewLifecycleOwner(), new ShareDrawStateObserver(this, activity));
		
		rootView = view;
		return rootView;
	}
	
	
	@Override
	public void onDestroyView() {
		// Dropping the callback and clearing the image target keeps results from reaching a view
		// that is gone, while rootView itself is kept for reuse.
		renderCallback = null;
		if (imageTarget != null)
			Glide.with(ShareDrawTransitionFragment.this).clear(imageTarget);
		
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		// The pending tick is removed and playbackTime is cleared. onResume restarts from 0.
		if (progressRunnable != null) {
			// Removes only the callback that progressRunnable points at, whether that is a tick or
			// the pending restart.
			collageView.removeCallbacks(progressRunnable);
			progressRunnable = null;
			mPainter.playbackTime = null;
			collageView.invalidate();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The loop restarts from 0 only for an animated painter with no loop scheduled, and a loop
		// already started by a bitmap load is left alone.
		if (mPainter.isAnimated() && progressRunnable == null)
			startProgress();
	}
	
}
