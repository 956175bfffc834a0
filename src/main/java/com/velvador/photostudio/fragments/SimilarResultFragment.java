/*
 * Shows the user's photo as a preview card above a staggered grid of similar templates. The
 * preview starts expanded and, until resultEvent is non-null, shows a progress view. Once results
 * exist, refreshViews fills the adapter, plays an entry animation and collapses the preview. One
 * reusable ValueAnimator drives a CardMorphListener between 0 (collapsed) and 1 (expanded). The
 * activity's enter transition is postponed in onCreate and released exactly once, after the
 * preview bitmap loads or fails, when no models exist, or on destroy. Tapping a template starts
 * processing and opens the result activity with a fresh session id.
 */
package com.velvador.photostudio.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter;
import com.velvador.photostudio.ads.AdCellFetcher;
import com.velvador.photostudio.ads.AdCellHolder$Layout;
import com.velvador.photostudio.controls.recycler.EmptyRecyclerView;
import com.velvador.photostudio.controls.recycler.FixStaggeredGridLayoutManager;
import com.velvador.photostudio.controls.tutorial.FeedStartTutorialLayout;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingSimilarResultEvent;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.utils.UltrafastActionBlocker;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.glide.Crop;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class SimilarResultFragment extends ToolbarFragment implements RequestListener, TypedContentAdapter.OnImageLoadedCallback {
	public static final String logTag = UtilsCommon.makeLogTag(SimilarResultFragment.class.getSimpleName());

	/**
	 * Shared with ResultItemClickListener to throttle cell taps.
	 */
	public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

	@State public TemplateModel mTemplate;
	@State public double mSessionId;
	@State public AdType mAdType;
	@State public boolean mAnimated;
	@State public boolean mPreviewCollapsed;

	/**
	 * True only between onCreate postponing the activity's enter transition and
	 * finishPostponedTransition releasing it.
	 */
	public boolean transitionPending = false;
	/**
	 * Not saved as state, so the shown event is sent once per fragment instance.
	 */
	public boolean shownLogged;
	/**
	 * Seconds to keep the grid in selection mode, set in refreshViews and consumed, then reset to
	 * 0, by the first later image load.
	 */
	public int pendingFlipSeconds;

	public CropNRotateModel[] models;
	public String localIdentifier;

	public EmptyRecyclerView recyclerView;
	public TypedContentAdapter adapter;
	public View progressView;
	public View emptyView;
	public View overlayView;

	public ProcessingSimilarResultEvent resultEvent;
	public ValueAnimator collapseAnimator;

	@Nullable public FloatAnimatorUpdateListener animationListener;
	@Nullable public PopupWindow tutorialPopup;

	public SimilarResultFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Activity activity = requireActivity();
		// Only a fresh creation postpones the transition, so a restored fragment never waits for
		// the preview image.
		if (savedInstanceState == null && Utils.isNotRestrictedContext(activity)) {
			this.transitionPending = true;
			activity.postponeEnterTransition();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_similar_result, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the transition even if the image never loaded, so the activity is not left
		// waiting.
		finishPostponedTransition();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (adapter != null) {
			adapter.checkAdFetcher();
		}

		if (tutorialPopup != null) {
			tutorialPopup.dismiss();
			tutorialPopup = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final Context context = requireContext();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Bundle args = getArguments();
		if (args == null) {
			return;
		}

		final ToolbarActivity activity = (ToolbarActivity) requireActivity();
		final Context context = requireContext();

		// A new random session id on a fresh start; a restored id is kept.
		this.mSessionId = savedInstanceState == null ? BaseEvent.nextRandom() : mSessionId;
		this.mTemplate = args.getParcelable(TemplateModel.EXTRA);
		this.models = Utils.getParcelableArrayFromBundle(args, CropNRotateModel.TAG, CropNRotateModel[].class);
		this.mAdType = null;

		if (UtilsCommon.isEmptyArray(models)) {
			// Without models there is no image to load, so the transition must be released here.
			finishPostponedTransition();
			return;
		}

		final CropNRotateModel modelBase = models[0];
		this.localIdentifier = modelBase.uriPair.getLocalIdentifier(context);

		this.overlayView = view.findViewById(R.id.clickableOverlay);
		this.emptyView = view.findViewById(R.id.empty);
		this.progressView = view.findViewById(android.R.id.progress);

		final ToolbarActivity act = (ToolbarActivity) requireActivity();
		final Context ctx = requireContext();
		final Resources res = ctx.getResources();
		final DisplayMetrics metrics = getResources().getDisplayMetrics();

		final int recyclerPadding = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
		final int spacingCount = res.getInteger(R.integer.mix_col_num);
		// Screen width plus padding on both outer edges, shared among the columns and rounded up.
		// Example: padding 8, width 1080, 2 columns gives ceil(1096 / 2) = 548.
		final int preferredCellWidth = (int) Math.ceil((recyclerPadding * 2f + metrics.widthPixels) / spacingCount);
		final int actualCellWidth = preferredCellWidth;

		final FrameLayout backgroundFameLayout = view.findViewById(android.R.id.widget_frame);
		final ViewGroup.MarginLayoutParams backgroundLayoutParams = (ViewGroup.MarginLayoutParams) backgroundFameLayout.getLayoutParams();
		// Rounding overshoot of the columns; with the numbers above, 548 * 2 - 1080 = 16, so the
		// background reaches 8 px past the left edge and 16 px past the right.
		final int dx = actualCellWidth * spacingCount - metrics.widthPixels;
		backgroundLayoutParams.setMargins(-recyclerPadding, 0, -dx, 0);
		backgroundFameLayout.setLayoutParams(backgroundLayoutParams);

		this.recyclerView = view.findViewById(android.R.id.list);
		((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		recyclerView.setLayoutManager(new FixStaggeredGridLayoutManager(spacingCount, RecyclerView.VERTICAL));
		recyclerView.setRecycledViewPool(act.getRecycledViewPool());
		recyclerView.addItemDecoration(new ItemSpacingDecoration(this, recyclerPadding));
		recyclerView.addOnScrollListener(new ScrollCollapseListener(this));

		// Cell aspect is the cell width over the screen height minus 82 dp.
		final float cellAspect = (float) actualCellWidth / (metrics.heightPixels - UtilsCommon.dpToPx(82));

		final int tabAdapterId = FeedFragment.FeedType.SIMILAR.getAdapterId();
		final AdCellFetcher adCellFetcher = AdCellFetcher.instance;

		this.adapter = new TypedContentAdapter(ctx,
			actualCellWidth, adCellFetcher, tabAdapterId, cellAspect,
			AdCellHolder$Layout.COMBO,
			false, this,
			new ResultItemClickListener(this, ctx));
		recyclerView.setAdapter(adapter);

		final ImageUriPair uriPair = modelBase.uriPair;
		final CropNRotateBase cropNRotate = modelBase.cropNRotate;

		final Resources resources = context.getResources();

		final int progressHeight = resources.getDimensionPixelOffset(R.dimen.similar_result_progress_height);
		final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		final int containerWidth = displayMetrics.widthPixels;
		final int noSpaceSize = resources.getDimensionPixelOffset(R.dimen.status_bar_height) + resources.getDimensionPixelOffset(R.dimen.toolbar_height);
		// Free height for the preview: screen height less the status bar, toolbar and progress
		// bar.
		final int containerHeight = displayMetrics.heightPixels - noSpaceSize - progressHeight;
		final float aspect = cropNRotate != null ? cropNRotate.aspect : 1f;

		final ProgressBar progressBar = view.findViewById(R.id.progressBar);
		Utils.tintProgressBar(context, progressBar);

		// Half the height of the expanded preview, so the progress and empty views sit at its
		// vertical centre. Example: width 1080, aspect 1, free height 1700 gives 540.
		int topMargin = (int) Math.min(containerHeight, containerWidth / aspect) / 2;
		final ViewGroup.MarginLayoutParams progressParams = (ViewGroup.MarginLayoutParams) progressView.getLayoutParams();
		progressParams.topMargin = topMargin;
		progressView.setLayoutParams(progressParams);
		final ViewGroup.MarginLayoutParams emptyParams = (ViewGroup.MarginLayoutParams) emptyView.getLayoutParams();
		emptyParams.topMargin = topMargin;
		emptyView.setLayoutParams(emptyParams);

		final CardView cardView = view.findViewById(R.id.preview_overlay_button);
		final ImageView imageView = view.findViewById(android.R.id.primary);
		final RequestBuilder<Bitmap> imageRequest = GlideUtils.applyDownsampling(context, Glide.with(this).asBitmap()
			.load(uriPair.source.uri));
		// This fragment is the request listener, so load success and failure both pass through its
		// callbacks below.
		imageRequest.transform(new Crop(cropNRotate, true)).listener(this).into(imageView);

		int itemSize = PhotoChooserImageFragment.computeItemSpacing(cardView);
		final ViewGroup.LayoutParams params = cardView.getLayoutParams();
		// The preview card is made a square of itemSize when its layout size differs.
		if (params != null && ((itemSize > 0 && params.width != itemSize) || params.height != itemSize)) {
			params.height = itemSize;
			params.width = itemSize;
			cardView.setLayoutParams(params);
		}

		this.animationListener = new CardMorphListener(this, aspect,
			imageView,
			containerHeight, progressHeight, containerWidth, itemSize,
			cardView);
		// Applies the current pose at once, without animation: expanded unless a collapsed state
		// was restored.
		this.animationListener.onProgress(mPreviewCollapsed ? 0f : 1f);

		final PreviewToggleClickListener toggleClick = new PreviewToggleClickListener(this);
		cardView.setOnClickListener(toggleClick);
		// The overlay is visible only while the preview is expanded, so tapping it collapses the
		// preview.
		this.overlayView.setOnClickListener(toggleClick);

		refreshViews();

		activity.setBackPressedListener(new BaseActivity.OnBackPressedListener() {
			@Override
			public boolean handleBackPressed(boolean taken) {
				if (!taken) {
					// Back collapses the expanded preview and is consumed, but only once results
					// exist; otherwise it is passed on.
					if (!mPreviewCollapsed && resultEvent != null && !UtilsCommon.isFragmentGone(SimilarResultFragment.this)) {
						setPreviewCollapsed(true);
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
		if (UtilsCommon.isFragmentGone(this)) {
			// Returning true tells Glide the failure is handled, so no error drawable is set on
			// the target.
			return true;
		}

		final Activity activity = requireActivity();
		// The transition is released before finishing so the closing activity is not left
		// postponed.
		finishPostponedTransition();
		Utils.showToast(activity, R.string.error_no_image, ToastType.ERROR);
		activity.finish();

		return true;
	}

	@Override
	public boolean onResourceReady(Object o, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
		final Bitmap bitmap = (Bitmap) o;
		// postUpdatePreview returns false, so Glide still sets the bitmap on the view. The posted
		// work then runs after that, and the morph reads the new drawable's size.
		return postUpdatePreview();
	}

	@Override
	public void onImageLoaded(RecyclerView.ViewHolder holder, long startTimeMcs, boolean fromCache) {
		if (UtilsCommon.isFragmentGone(this)) {
			return;
		}

		int p = pendingFlipSeconds;
		// Only the first image load after refreshViews set a delay schedules the reveal, because
		// the delay is reset to 0 below.
		if (p > 0) {
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (UtilsCommon.isFragmentGone(SimilarResultFragment.this)) {
						return;
					}

					// After the delay, selection mode is switched off before the visible cells are
					// reloaded.
					if (adapter.selectionMode) {
						adapter.selectionMode = false;
					}

					final ArrayList<TypedContentAdapter.FxDocItemHolder> fxHolders = new ArrayList<>();
					// Only the cells currently attached to the grid are collected; off-screen
					// items are not part of the reveal.
					int N = recyclerView.getChildCount();
					for (int i = 0; i < N; ++i) {
						RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
						if (holder instanceof TypedContentAdapter.FxDocItemHolder) {
							fxHolders.add((TypedContentAdapter.FxDocItemHolder) holder);
						}
					}

					// Reveals the collected cells one after another
					recyclerView.postDelayed(new Runnable() {
						private int i;

						@Override
						public void run() {
							if (UtilsCommon.isFragmentGone(SimilarResultFragment.this)) {
								return;
							}

							if (!Utils.isValidListIndex(fxHolders, i)) {
								return;
							}

							try {
								// The index advances before loading, and the runnable re-posts
								// itself every 70 ms while holders remain. Five holders take about
								// 350 ms.
								final TypedContentAdapter.FxDocItemHolder holder = fxHolders.get(i++);
								holder.loadContent(false);

								final int animResId = R.anim.item_animation_cycled_scale;
								final Animation animation = AnimationUtils.loadAnimation(getContext(), animResId);
								holder.itemView.startAnimation(animation);
								if (Utils.isValidListIndex(fxHolders, i)) {
									recyclerView.postDelayed(this, 70);
								}

							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}, 70);

					showStartTutorial(SimilarResultFragment.this);
				}
			}, p * 1000);

			pendingFlipSeconds = 0;
		}
	}

	public static void showStartTutorial(SimilarResultFragment fragment) {
		// At most one tutorial popup exists at a time; the dismiss listener clears the field so it
		// can be shown again.
		if (!UtilsCommon.isFragmentGone(fragment) && fragment.tutorialPopup == null) {
			ToolbarActivity activity = (ToolbarActivity) fragment.requireActivity();
			// The help icon stays hidden while the tutorial is up and is shown again by
			// TutorialDismissListener.
			activity.setHelpIconVisible(false);

			FeedStartTutorialLayout view = new FeedStartTutorialLayout(activity, null);
			View parent = activity.findViewById(R.id.base_content_parent);
			fragment.tutorialPopup = FeedStartTutorialLayout.showPopup(view, parent);
			if (fragment.tutorialPopup != null) {
				fragment.tutorialPopup.setOnDismissListener(new TutorialDismissListener(fragment, activity));
			}
		}
	}

	public static void openResult(SimilarResultFragment fragment, CompositionModel composition) {
		// Does nothing unless the fragment is resumed, which also stops a launch started after
		// leaving the screen.
		if (!UtilsCommon.isFragmentGone(fragment) && fragment.isResumed()) {
			final Context context = fragment.requireContext();
			final double sessionId = BaseEvent.nextRandom();
			// The same new id goes to the processing service and to the result activity, so both
			// refer to one session; it also replaces the saved session id.
			fragment.mSessionId = sessionId;
			OpeProcessor.startApplyProcessing(context, sessionId, composition, fragment.models);
			final Intent intent = ResultActivity.newIntent(context, sessionId, composition, fragment.models, AdType.NONE, true);
			ToolbarActivity.withThemeExtra(fragment.getToolbarActivity(), intent);
			fragment.startActivityForResult(intent, 2001);
		}
	}

	/**
	 * Returns true only when the state changed and results exist; callers use this to tell whether
	 * a tap was consumed by collapsing.
	 */
	public final boolean setPreviewCollapsed(boolean collapsed) {
		if (mPreviewCollapsed != collapsed && resultEvent != null) {
			mPreviewCollapsed = collapsed;

			if (overlayView != null) {
				overlayView.setVisibility(collapsed ? View.GONE : View.VISIBLE);
			}

			float startValue = collapsed ? 1f : 0f;
			float endValue = collapsed ? 0f : 1f;

			// The animator is created once and reused, with the morph listener attached only at
			// creation.
			if (collapseAnimator == null) {
				collapseAnimator = ValueAnimator.ofFloat(startValue, endValue);
				collapseAnimator.setInterpolator(new FastOutSlowInInterpolator());
				collapseAnimator.setDuration(600L);
				collapseAnimator.addUpdateListener(animationListener);
			} else {
				// A reversal starts from the current animated value instead of the far end, so the
				// card does not jump. Example: expanding at 0.4 then collapsing animates 0.4 to 0.
				if (collapseAnimator.isRunning() || collapseAnimator.isStarted()) {
					startValue = (Float) collapseAnimator.getAnimatedValue();
					collapseAnimator.cancel();
				}

				collapseAnimator.setFloatValues(startValue, endValue);
			}

			collapseAnimator.start();

			return true;
		}

		return false;
	}

	public boolean postUpdatePreview() {
		if (UtilsCommon.isFragmentGone(this)) {
			return false;
		}

		// Posting defers the work until the bitmap delivered by Glide is on the view.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				if (UtilsCommon.isFragmentGone(SimilarResultFragment.this)) {
					return;
				}

				refreshViews();

				// Re-applies the current pose so the card matches the loaded bitmap's aspect
				// ratio.
				animationListener.onProgress(mPreviewCollapsed ? 0 : 1f);
				finishPostponedTransition();
			}
		});
		return false;
	}

	public final void finishPostponedTransition() {
		if (UtilsCommon.isFragmentGone(this)) {
			return;
		}

		// The flag makes the release happen once, however many paths call this.
		if (transitionPending) {
			Activity activity = requireActivity();
			activity.startPostponedEnterTransition();
			transitionPending = false;
		}
	}

	public final void refreshViews() {
		if (UtilsCommon.isFragmentGone(this)) {
			return;
		}

		// The progress view is set in onViewCreated, so a null means the views were never built.
		if (progressView == null) {
			return;
		}

		final ToolbarActivity activity = (ToolbarActivity) requireActivity();
		final Context context = requireContext();

		// No result event means results are still loading: progress is shown, and the help icon
		// and title click are disabled.
		boolean isBusy = resultEvent == null;
		this.progressView.setVisibility(isBusy ? View.VISIBLE : View.GONE);
		activity.setHelpIconVisible(!isBusy);
		activity.setTitleClickListener(isBusy ? null : this.overlayClickListener);

		if (resultEvent != null) {
			final List<TypedContent> list = resultEvent.similarContents;
			if (!UtilsCommon.isEmpty(list)) {
				if (!this.shownLogged) {
					this.shownLogged = true;

					String id = this.localIdentifier;
					final VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(context);
					final EventParams.Builder builder = EventParams.builder();
					builder.putString("localIdentifier", id);
					analyticManager.sendEvent("similar_photos_shown", builder.getParams(), false);
				}

				// mAnimated is saved state, so the fall-down entry animation and first
				// auto-collapse run once and are not repeated after a restore.
				if (!mAnimated) {
					final LayoutAnimationController anim = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down);
					this.recyclerView.setLayoutAnimation(anim);
					this.recyclerView.scheduleLayoutAnimation();
					this.mAnimated = true;

					setPreviewCollapsed(true);
				}

				// A positive setting puts the adapter in selection mode and arms the delayed
				// reveal in onImageLoaded.
				final int pendingFlipSeconds = Settings.getSimilarShowOriginalsSeconds(context);
				if (pendingFlipSeconds > 0) {
					if (!adapter.selectionMode) {
						adapter.selectionMode = true;
					}
					this.pendingFlipSeconds = pendingFlipSeconds;
				}

				this.adapter.setItems(list);
			} else {
				// An empty or missing result list shows the empty view in place of the grid.
				this.recyclerView.setEmptyView(this.emptyView);
			}
		}
	}

	/**
	 * Used as the toolbar title click once results exist; it collapses the preview and shows the
	 * tutorial.
	 */
	public final View.OnClickListener overlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (UtilsCommon.isFragmentGone(SimilarResultFragment.this)) {
				return;
			}

			setPreviewCollapsed(true);
			showStartTutorial(SimilarResultFragment.this);
		}
	};

	/**
	 * Adapts ValueAnimator updates to a single float progress callback; the animator must be built
	 * with float values, as the cast below requires.
	 */
	public abstract static class FloatAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		public abstract void onProgress(float value);

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			onProgress((Float) animation.getAnimatedValue());
		}
	}
}
