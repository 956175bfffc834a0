/*
 * Lets the user paint over one or more masks drawn on a cropped base photo, then renders the
 * changed masks and hands them back to EditMaskActivity. onCreateView reads the masks from
 * arguments and creates one MaskPainter per mask, so index i of mMaskPainters always pairs with
 * index i of mEditableMasks. It then selects the active pair and starts the Glide loads for the
 * base image and the active mask bitmap. Brush or eraser mode, the two radii and the background
 * lock are shared fields that selectMask, onClick and the seek bar listener copy onto the active
 * painter. Saving runs SaveMaskTask, stores each resulting URI on its mask, and finishWithMasks
 * either returns the masks as an activity result or attaches them to crop models and restarts
 * processing.
 */
package com.velvador.photostudio.fragments;

import static com.velvador.stickers.utils.UtilsCommon.isFragmentUnavailable;

import Jama.util.Maths;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.EditMaskActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.EditMaskVariantAdapter;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.controls.CheckableImageView;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.glide.Crop;
import com.velvador.photostudio.utils.glide.MaskPreviewTransformation;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.MaskPainter;
import com.velvador.stickers.controls.StickersPainter;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;
import com.velvador.stickers.utils.toast.ToastUtils;

import icepick.State;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.EditMaskHideRunnable;
import unnamed.EditMaskItemClickListener;
import unnamed.EditMaskZoomListener;
import androidx.appcompat.widget.TooltipCompat;

@SuppressWarnings("CheckResult")
public class EditMaskFragment extends ToolbarFragment implements View.OnClickListener
{
	public static final String logTag = UtilsCommon.buildLogTag(EditMaskFragment.class.getSimpleName());

	/**
	 * The masks go into the arguments under EditableMask.EXTRA, where onCreateView reads them.
	 */
	public static EditMaskFragment newInstance(ArrayList<EditableMask> editableMasks)
	{
		EditMaskFragment fragment = new EditMaskFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(EditableMask.EXTRA, editableMasks);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Kept after the first inflate so a later onCreateView can hand back the same view instead of
	 * rebuilding it.
	 */
	public View mRootView;

	public ImageView mSaveButton;
	public ImageView mUndoButton;
	public ImageView mRedoButton;
	public CheckableImageView mBrushButton;
	public CheckableImageView mEraserButton;
	public CheckableImageView mBackgroundButton;

	public CollageView mCollageView;
	/**
	 * Holds one painter per mask, in the same order as mEditableMasks. Icepick saves it so that
	 * strokes survive state loss.
	 */
	@State
	public ArrayList<MaskPainter> mMaskPainters;

	/**
	 * These two are not saved; selectMask rebuilds them from mActiveIndex.
	 */
	public MaskPainter mActivePainter;
	public EditableMask mActiveMask;
	@State
	public int mActiveIndex = 0;

	public EditMaskVariantAdapter mVariantAdapter;
	@State
	public ArrayList<EditableMask> mEditableMasks;

	/**
	 * Copied onto the active painter's filled flag, and it picks which of the two radii is in use.
	 */
	@State
	public boolean mInEraseMode; // true - erase
	@State
	public boolean mInShowTile; // true - show background

	public SeekBar mRadiusSeekBar;
	public TextView mRadiusValueText;
	public ImageView mRadiusPreview;
	/**
	 * Both radii are screen pixels at zoom 1, and each mode keeps its own, so switching tools
	 * restores that tool's last size. currentRadius converts them to image space.
	 */
	@State
	public float mBrushRadius = UtilsCommon.dpToPx(50);
	@State
	public float mEraseRadius = UtilsCommon.dpToPx(50);

	/**
	 * Below this on-screen size the radius preview fades out quadratically; see sizeRadiusPreview.
	 */
	public final int mFadeThresholdPx = UtilsCommon.dpToPx(24);
	/**
	 * Posted 300 ms after a tool button tap, and removed again whenever the preview is shown.
	 */
	public final Runnable mHideRadiusPreview = new EditMaskHideRunnable(this);

	public View mLockFrame;

	/**
	 * At most one task runs at a time. onClick starts a new one only when there is none, or the
	 * last one was cancelled or has finished.
	 */
	public SaveMaskTask mSaveTask;
	/**
	 * Current Glide target for the active mask bitmap. It is cleared before each new load and in
	 * cancelPendingLoads.
	 */
	public CustomTarget<Bitmap> mMaskTarget;


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Attached only to the mask load. Returning false from both methods lets Glide go on to
	 * deliver the result or failure to the target as usual.
	 */
	public final RequestListener<Bitmap> mLoadErrorListener = new RequestListener<Bitmap>()
	{
		@Override
		public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
		{
			// requireContext and requireActivity below need an attached fragment.
			if (UtilsCommon.isFragmentUnavailable(EditMaskFragment.this)) return false;
			if (e != null) e.printStackTrace();
			Context context = requireContext();
			AnalyticsUtils.reportException(e, context);

			Utils.showToast(context, R.string.error_could_not_load_photo, ToastType.ERROR);
			requireActivity().finish();
			return false;
		}

		@Override
		public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
		{
			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// When the fragment's view is recreated but the fragment itself was kept, this reuses the
		// inflated root. It only reloads the mask bitmap, because cancelPendingLoads cleared that
		// target.
		if (mRootView != null && mEditableMasks != null)
		{
			loadActiveMask();
			return mRootView;
		}

		View root = inflater.inflate(R.layout.fragment_edit_mask, container, false);
		mLockFrame = root.findViewById(R.id.lockFrame);

		mCollageView = root.findViewById(R.id.collageView);
		EditMaskActivity ma = (EditMaskActivity) requireActivity();
		final Resources resources = getResources();
		// Only a fresh start reads the arguments. With saved state both lists are taken as already
		// filled by the Icepick restore.
		if (savedInstanceState == null)
		{
			mEditableMasks = requireArguments().getParcelableArrayList(EditableMask.EXTRA);
			// A missing or empty list finishes the activity and returns a blank Space. This skips
			// the rest of the setup, which indexes into the lists.
			if (UtilsCommon.isListEmpty(mEditableMasks))
			{
				String log = "Empty masks";
				Log.e(logTag, log);
				Utils.showToastText(ma, "No masks", ToastType.MESSAGE);
				ma.finish();
				return new Space(getContext());
			}

			// One new painter per mask keeps the two lists index-aligned.
			mMaskPainters = new ArrayList<>(mEditableMasks.size());
			for (int i = 0; i < mEditableMasks.size(); i++)
			{
				MaskPainter maskPainter = new MaskPainter();
				mMaskPainters.add(maskPainter);
			}
		}

		// Must run after mCollageView is found, because selectMask hands the painter to it. It
		// must also run before loadBaseImage and updateControls, which read mActiveMask and
		// mActivePainter.
		selectMask(mActiveIndex);

		StickersPainter.Callback callback = new StickersPainter.Callback()
		{
			@Override
			public void onStrokeStarted()
			{}

			@Override
			public void onStrokeFinished()
			{}

			// A new stroke makes the stored URI of the active mask stale, so it is cleared, and
			// save will render that mask again.
			@Override
			public void onActionAdded()
			{
				if (isFragmentUnavailable(EditMaskFragment.this)) return;
				clearEditedMaskUrl();
				updateControls();
			}
		};

		// Every painter shares one callback, so strokes on any variant refresh the same buttons.
		for (MaskPainter maskPainter: mMaskPainters)
		{
			maskPainter.callback = callback;
		}

		DisplayMetrics metrics = resources.getDisplayMetrics();
		mCollageView.setActiveCornerEnable(false);
		mCollageView.setMaskMode(true);
		mCollageView.setSupportZoom(true);
		mCollageView.setAnimateImageChanging(false);
		mCollageView.setClipImageBounds(true);
		// Caps zoom in proportion to the screen width. For example, 1080 px wide at density 2.625
		// gives 4320 / 280.875 ≈ 15.4.
		mCollageView.setMaxScale(DisplayDimension.screenWidth * 4f / (metrics.density * 107));

		loadBaseImage();

		mRadiusSeekBar = root.findViewById(R.id.seekBarRadius);
		mRadiusValueText = root.findViewById(R.id.seekValueText);
		mRadiusPreview = root.findViewById(R.id.radiusPreview);
		// The seek bar and its value text must be found before syncing.
		syncRadiusSeekBar();

		mRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStartTrackingTouch(SeekBar seekBar) {
				showRadiusPreview(true);
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				showRadiusPreview(false);
			}

			public void onProgressChanged(SeekBar seekBar,
										  int progress, boolean fromUser)
			{
				if (isFragmentUnavailable(EditMaskFragment.this)) return;

				// The shown value is always progress + 1.
				mRadiusValueText.setText(Integer.toString(progress + 1));

				// Maps progress to a radius of (progress + 8) dp in pixels; progress 42 at density
				// 2 gives 100 px. syncRadiusSeekBar uses the inverse formula.
				float newRadius = (progress + 8) * metrics.density;
				if (mInEraseMode) mEraseRadius = newRadius;
				else mBrushRadius = newRadius;

				// The painter gets the zoom-corrected width, and the preview is resized to match.
				float radius = currentRadius();
				mActivePainter.strokeWidth = radius;
				sizeRadiusPreview(radius);
			}
		});
		mCollageView.setOnZoomChangeListener(new EditMaskZoomListener(this));

		// Save, undo and redo live in the activity's toolbar panel, not in this fragment's layout.
		View panel = ma.toolbarPanel;

		mSaveButton = panel.findViewById(R.id.save);
		mUndoButton = panel.findViewById(R.id.undo);
		mRedoButton = panel.findViewById(R.id.redo);

		AppHelpers.padForNavigationBar(ma, root.findViewById(R.id.editor));

		mBrushButton = root.findViewById(R.id.ic_brush);
		mEraserButton = root.findViewById(R.id.ic_eraser);
		mBackgroundButton = root.findViewById(R.id.ic_background);

		int iconColor = ma.getResolvedIconColor();
		AppHelpers.setImageTint(mUndoButton, iconColor);
		AppHelpers.setImageTint(mRedoButton, iconColor);
		AppHelpers.setImageTint(mSaveButton, iconColor);

		TooltipCompat.setTooltipText(mSaveButton, resources.getString(R.string.editor_hint_apply));
		TooltipCompat.setTooltipText(mUndoButton, resources.getString(R.string.mask_undo));
		TooltipCompat.setTooltipText(mRedoButton, resources.getString(R.string.mask_redo));
		TooltipCompat.setTooltipText(mBrushButton, resources.getString(R.string.mask_brush));
		TooltipCompat.setTooltipText(mEraserButton, resources.getString(R.string.mask_eraser));
		TooltipCompat.setTooltipText(mBackgroundButton, resources.getString(R.string.mask_transparent_background));

		mSaveButton.setOnClickListener(this);
		mUndoButton.setOnClickListener(this);
		mRedoButton.setOnClickListener(this);
		mBrushButton.setOnClickListener(this);
		mEraserButton.setOnClickListener(this);
		mBackgroundButton.setOnClickListener(this);

		updateControls();

		loadActiveMask();

		// The variant list appears only when there is more than one mask; it starts with the
		// active index selected.
		if (mEditableMasks.size() > 1)
		{
			ToolbarActivity toolbarActivity = (ToolbarActivity) requireActivity();
			Context context = requireContext();
			RecyclerView variantsList = root.findViewById(R.id.variantsList);
			variantsList.setRecycledViewPool(toolbarActivity.getRecycledViewPool());
			variantsList.setVisibility(View.VISIBLE);
			mVariantAdapter = new EditMaskVariantAdapter(context, mEditableMasks, new EditMaskItemClickListener(this, variantsList));
			mVariantAdapter.setSelectedPosition(mActiveIndex);
			variantsList.setAdapter(new GroupRecyclerViewAdapter(logTag, Collections.singletonList(mVariantAdapter)));
		}
		// Cached only here, so the early return for empty masks never stores the placeholder
		// Space.
		mRootView = root;
		return root;
	}

	/**
	 * An invalid index is ignored and the previous selection stays. Each painter holds its own
	 * width, filled and locked values while the mode fields are shared, so the current mode is
	 * copied onto the chosen painter before it becomes the collage view's paint target.
	 */
	public final void selectMask(int activeIndex)
	{
		if (!Utils.isValidListIndex(mEditableMasks, activeIndex)) return;
		mActiveIndex = activeIndex;
		mActiveMask = mEditableMasks.get(activeIndex);
		mActivePainter = mMaskPainters.get(mActiveIndex);
		mActivePainter.strokeWidth = currentRadius();
		mActivePainter.filled = mInEraseMode;
		mActivePainter.locked = mInShowTile;
		mCollageView.setIsPaintMode(true, mActivePainter);
	}

	/**
	 * Returns true as soon as any painter has an action. A null list, before onCreateView has set
	 * it, gives false. This drives whether the save button is enabled.
	 */
	public boolean hasPaintedMasks()
	{
		if (mMaskPainters == null) return false;
		for (MaskPainter painter: mMaskPainters)
		{
			if (painter.hasActions()) return true;
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (isFragmentUnavailable(this)) return;
		// Only masks that have strokes but no stored URI need rendering. For example, if masks 0
		// and 2 are painted and only 0 already has a URI, the loop stops at 2 and the task starts.
		// If none qualify, the masks are handed back straight away.
		if (v.getId() == R.id.save)
		{
			boolean allPainted = true;
			for (int i = 0; i < mMaskPainters.size(); i++)
			{
				if (!mMaskPainters.get(i).hasActions()) continue;
				if (TextUtils.isEmpty(mEditableMasks.get(i).mEditedMaskUrl))
				{
					allPainted = false;
					break;
				}
			}
			if (allPainted)
			{
				finishWithMasks();
			}
			else if (mSaveTask == null || mSaveTask.isCancelled() || mSaveTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				// The lock frame covers the editor until onPostExecute hides it. A second tap
				// while a task is running does nothing.
				mLockFrame.setVisibility(View.VISIBLE);
				mSaveTask = new SaveMaskTask(this);
				mSaveTask.executeOnExecutor(Utils.serialExecutor);
			}
		}
		else if (v.getId() == R.id.undo)
		{
			// Only a step that actually changed the drawing clears the stored URI and redraws.
			if (mActivePainter.undo())
			{
				mCollageView.invalidate();
				clearEditedMaskUrl();
			}
		}
		else if (v.getId() == R.id.redo)
		{
			if (mActivePainter.redo())
			{
				mCollageView.invalidate();
				clearEditedMaskUrl();
			}
		}
		else if (v.getId() == R.id.ic_background)
		{
			// Only the active painter is locked here; other painters pick up the flag when
			// selectMask chooses them.
			mInShowTile = !mInShowTile;
			mActivePainter.locked = mInShowTile;
			mCollageView.invalidate();
		}
		else if (v.getId() == R.id.ic_eraser || v.getId() == R.id.ic_brush)
		{
			// Either tool tap briefly shows the radius preview. Tapping the tool that is already
			// active returns here, before updateControls.
			showRadiusPreview(true);
			mCollageView.postDelayed(mHideRadiusPreview, 300);
			boolean erase = v.getId() == R.id.ic_eraser;
			if (mInEraseMode == erase) return;
			mInEraseMode = erase;
			mActivePainter.filled = erase;
			// Switches the stroke width and the seek bar to the other mode's stored radius.
			mActivePainter.strokeWidth = currentRadius();
			syncRadiusSeekBar();
		}
		updateControls();
	}

	/**
	 * Needs mActivePainter to be set. Disabled buttons are drawn at half opacity.
	 */
	public final void updateControls()
	{
		mBrushButton.setChecked(!mInEraseMode);
		mEraserButton.setChecked(mInEraseMode);
		mBackgroundButton.setChecked(mInShowTile);
		mSaveButton.setEnabled(hasPaintedMasks());
		mUndoButton.setEnabled(mActivePainter.canUndo());
		mRedoButton.setEnabled(mActivePainter.canRedo());
		mSaveButton.setAlpha(mSaveButton.isEnabled() ? 1f : 0.5f);
		mUndoButton.setAlpha(mUndoButton.isEnabled() ? 1f : 0.5f);
		mRedoButton.setAlpha(mRedoButton.isEnabled() ? 1f : 0.5f);
		mRadiusPreview.setImageResource(mInEraseMode ? R.drawable.ic_mask_eraser : R.drawable.ic_mask_brush);
	}

	/**
	 * Showing cancels any pending hide and resizes the preview first. It appears at once (duration
	 * 0) and fades out over 700 ms. Nothing is animated when the alpha is already at the target.
	 */
	public final void showRadiusPreview(boolean show)
	{
		if (isFragmentUnavailable(this)) return;

		if (show)
		{
			mCollageView.removeCallbacks(mHideRadiusPreview);
			sizeRadiusPreview(currentRadius());
		}
		float alpha = mRadiusPreview.getAlpha();
		float newAlpha = show ? 1 : 0;
		if (alpha == newAlpha) return;
		mRadiusPreview.animate().alpha(newAlpha).setDuration(show ? 0 : 700).setInterpolator(new DecelerateInterpolator(4)).start();
	}

	/**
	 * The inverse of the seek bar listener: dp = radius / density − 8, truncated. A 100 px radius
	 * at density 2 gives progress 42 and text 43. Anything outside 0 to 99 falls back to 20.
	 */
	public final void syncRadiusSeekBar()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int dp = (int) ((mInEraseMode ? mEraseRadius : mBrushRadius) / metrics.density - 8);
		if (dp < 0 || dp >= 100) dp = 20;
		mRadiusSeekBar.setProgress(dp);
		mRadiusValueText.setText(Integer.toString(dp + 1));
	}

	/**
	 * Scales the image-space radius by the painter's scale for the current draw matrix to get the
	 * on-screen size. The side is rounded down to an even number, with a minimum of 1.
	 */
	public final void sizeRadiusPreview(float radius)
	{
		ViewGroup.LayoutParams lp = mRadiusPreview.getLayoutParams();
		float size = radius * mActivePainter.getScale(mCollageView.getDrawMatrix(false));
		lp.width = lp.height = Math.max(1, ((int) size / 2) * 2);
		// At or above the threshold the preview is fully opaque; below it, alpha is
		// 255·(size/threshold)². Half the threshold gives 63.
		mRadiusPreview.setImageAlpha(size >= mFadeThresholdPx ? 255 : Math.max(0, (int) (255f * (size / mFadeThresholdPx) * (size / mFadeThresholdPx))));
		mRadiusPreview.setLayoutParams(lp);
	}

	/**
	 * Divides the screen-space radius by the zoom, so the stroke keeps its on-screen size. For
	 * example, 100 px at zoom 2 gives 50.
	 */
	public final float currentRadius()
	{
		return (mInEraseMode ? mEraseRadius : mBrushRadius) / mCollageView.getZoomScale();
	}

	/**
	 * Stops the save task and the mask load before the views they touch go away.
	 */
	@Override
	public void onDestroyView()
	{
		cancelPendingLoads();
		super.onDestroyView();
	}

	public final void cancelPendingLoads()
	{
		if (mSaveTask != null && !mSaveTask.isCancelled()) mSaveTask.cancel(true);
		if (mMaskTarget != null) Glide.with(this).clear(mMaskTarget);
	}

	/**
	 * Holds the fragment only weakly, so a running task does not keep it alive. The result maps
	 * mask index to URI. Null means the fragment was gone or a failure was recorded in failure.
	 */
	public static class SaveMaskTask extends AsyncTask<Void, Void, SparseArray<Uri>>
	{
		public final WeakReference<EditMaskFragment> fragmentRef;
		public Throwable failure;

		public SaveMaskTask(EditMaskFragment fragment)
		{
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public SparseArray<Uri> doInBackground(Void... params)
		{
			EditMaskFragment fragment = fragmentRef.get();
			if (fragment == null || isFragmentUnavailable(fragment)) return null;

			Context context = fragment.getContext();
			if (context == null) return null;

			SparseArray<Uri> maskUrls = new SparseArray<>();
			for (int i = 0; i < fragment.mMaskPainters.size(); i++)
			{
				MaskPainter painter = fragment.mMaskPainters.get(i);
				EditableMask editableMask = fragment.mEditableMasks.get(i);
				// Skips masks with no strokes and masks that already have a stored URI.
				if (!painter.hasActions() || !TextUtils.isEmpty(editableMask.mEditedMaskUrl)) continue;

				Bitmap mask = painter.mask;
				// If the mask bitmap is missing or recycled, it is loaded synchronously through
				// the same request as the on-screen load. The blocking get runs on this background
				// thread.
				boolean loadMask = mask != null && !mask.isRecycled();

				try
				{
					if (!loadMask) painter.mask = fragment.buildMaskRequest(editableMask).submit().get();

					// The copy keeps rotation and flip but always has the full-image crop rect.
					CropNRotateBase crop = copyWithFullCrop(editableMask.mCropNRotateModel.cropNRotate);

					Bitmap bitmap;
					// Without crop data the painter renders at its own size.
					if (crop == null || crop.isEmpty())
					{
						bitmap = painter.renderToBitmap(null,null);
					}
					else
					{
						// Otherwise the output takes the size of the mask file at the mask URL and
						// starts as an all-black RGB_565 image.
						Size maskSize = com.velvador.photostudio.utils.glide.GlideUtils.fetchSize(context, Utils.parseUriOrNull(editableMask.mMask.url));
						int w = maskSize.width;
						int h = maskSize.height;

						bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(bitmap);
						canvas.drawColor(Color.BLACK);
						canvas.save();

						int imgW = painter.mask.getWidth();
						int imgH = painter.mask.getHeight();
						// A quarter turn swaps width and height; for example, a 400×300 mask
						// turned 90 degrees becomes 300×400.
						boolean swapDimensions = crop.rotateDegrees == 90 || crop.rotateDegrees == 270;
						int rotatedW = swapDimensions ? imgH : imgW;
						int rotatedH = swapDimensions ? imgW : imgH;

						// The mask's centre is moved to the origin, flipped, rotated back by
						// −rotateDegrees, and then moved to the centre of the rotated frame. The
						// final offset uses the crop rect's left and top, which are 0 after
						// copyWithFullCrop.
						Matrix matrix = new Matrix();
						matrix.preTranslate(imgW * -0.5f, imgH * -0.5f);
						// flip flag bits swap axes when the image is turned by 90 or 270 degrees
						matrix.postScale((crop.flip & (swapDimensions ? 1 : 2)) == 0 ? 1 : -1,
								(crop.flip & (swapDimensions ? 2 : 1)) == 0 ? 1 : -1,
								0, 0);
						matrix.postRotate(-crop.rotateDegrees, 0, 0);
						matrix.postTranslate(rotatedW * 0.5f, rotatedH * 0.5f);
						RectF normalizedCropRect = crop.cropRect;
						matrix.postTranslate(normalizedCropRect.left * w, normalizedCropRect.top * h);

						canvas.setMatrix(matrix);
						painter.renderToBitmap(bitmap, canvas);
						canvas.restore();
					}

					// Each rendered mask is written as PNG and passed to
					// CacheAndUpload.uploadFile. The bitmap is recycled and the stream closed even
					// when a step throws.
					FileOutputStream outputStream = null;
					try
					{
						// The same cache file name is reused for every mask; the loop finishes
						// each upload before the next write.
						File file = new File(UtilsCommon.getCacheDir(context), "mask.png");
						outputStream = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
						Uri uri = CacheAndUpload.uploadFile(context, null, Uri.fromFile(file), null, AnalyticsEvent.ProcessingStage.Upload_1).uri;
						maskUrls.put(i, uri);
					}
					finally
					{
						UtilsCommon.closeQuietly(outputStream);
						bitmap.recycle();
					}

				}
				catch (Throwable e)
				{
					// Any failure ends the whole task with null, which drops the URIs already
					// collected, and keeps the error for onPostExecute.
					e.printStackTrace();
					failure = e;
					return null;
				}
			}
			return maskUrls;
		}

		/**
		 * On success, each URI is stored on the mask at its index and the masks are handed back.
		 * This also happens when the result is empty. On failure an error is shown. The lock frame
		 * is hidden whenever the fragment is still available.
		 */
		@Override
		public void onPostExecute(SparseArray<Uri> maskUrls)
		{
			EditMaskFragment fragment = fragmentRef.get();
			if (fragment == null || isFragmentUnavailable(fragment)) return;

			if (maskUrls != null)
			{
				for (int i = 0; i < maskUrls.size(); i++)
				{
					int index = maskUrls.keyAt(i);
					EditableMask editableMask = fragment.mEditableMasks.get(index);
					editableMask.mEditedMaskUrl = maskUrls.get(index).toString();
				}
				fragment.finishWithMasks();
			}
			else if (failure != null)
			{
				Context context = fragment.requireContext();
				AppHelpers.showError(context, logTag, failure);
			}
			fragment.mLockFrame.setVisibility(View.GONE);
		}

	}

	/**
	 * Null in gives null out. The copy keeps flip and rotation but covers the whole image, so the
	 * mask and base image are turned and mirrored but never cut.
	 */
	public static CropNRotateBase copyWithFullCrop(CropNRotateBase source)
	{
		if (source == null) return null;
		CropNRotateBase copy = new CropNRotateBase();
		copy.cropRect = new RectF(0, 0, 1, 1);
		copy.flip = source.flip;
		copy.rotateDegrees = source.rotateDegrees;
		return copy;
	}

	/**
	 * Clears only the active mask; the other masks keep their stored URIs.
	 */
	public final void clearEditedMaskUrl()
	{
		mActiveMask.mEditedMaskUrl = null;
	}

	/**
	 * Used both by the on-screen load and by SaveMaskTask's synchronous fallback, so both see the
	 * same transformed bitmap.
	 */
	public final RequestBuilder<Bitmap> buildMaskRequest(EditableMask editableMask)
	{
		return Glide.with(this).asBitmap().load(Utils.parseUriOrNull(editableMask.mMask.url))
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.transform(new Crop(copyWithFullCrop(editableMask.mCropNRotateModel.cropNRotate), false), new MaskPreviewTransformation());
	}

	/**
	 * A high-end device doubles the size limit. For example, with a cache URI present and a
	 * 3000×2000 source, min(3000, 2000) > 1080, so the source loads at full size with the cache as
	 * a thumbnail. In every other case the cache URI is used when present, otherwise the source.
	 */
	public final void loadBaseImage()
	{
		CropNRotateModel mask = mActiveMask.mCropNRotateModel;
		CropNRotateBase crop = copyWithFullCrop(mask.cropNRotate);
		ImageUriPair pair = mask.uriPair;
		Uri cache = pair.cache;
		Uri source = pair.source.uri;
		boolean highEndDevice = Utils.isHighEndDevice(getContext());
		int supportSampleInSize = highEndDevice ? 2 : 1;
		int radius = SimpleAsyncImageLoader.getMaxImageSize(requireContext()) * supportSampleInSize;

		Uri requestUri = source;
		boolean loadFullSize = highEndDevice && !UtilsCommon.isUriEmpty(cache)
				&& pair.source.size != null && 1080 < Math.min(pair.source.size.width, pair.source.size.height);
		if (!loadFullSize && !UtilsCommon.isUriEmpty(cache)) requestUri = cache;
		Uri previewUri = !loadFullSize ? null : cache;

		RequestManager glide = Glide.with(this);
		RequestBuilder<Bitmap> bitmapRequest = GlideUtils.loadBitmap(glide, requestUri)
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.transform(new Crop(crop, true), new GlideUtils.FitCenterOnlyDownscale())
				.override(radius);
		if (previewUri != null)
		{
			bitmapRequest.thumbnail(GlideUtils.loadBitmap(glide, previewUri)
					.diskCacheStrategy(DiskCacheStrategy.DATA)
					.transform(new Crop(crop, true), new GlideUtils.FitCenterOnlyDownscale()))
					.override(radius);
		}
		// The target is bound to mCollageView, and a cleared load empties the view.
		bitmapRequest.into(new CustomViewTarget<View, Bitmap>(mCollageView)
				{
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> t)
					{
						mCollageView.setImageBitmap(resource);
					}

					@Override
					protected void onResourceCleared(@Nullable Drawable errorDrawable)
					{
						mCollageView.setImageDrawable(null);
					}

					@Override
					public void onLoadFailed(@Nullable Drawable errorDrawable)
					{
						// A base image that fails to load finishes the activity.
						if (isFragmentUnavailable(EditMaskFragment.this)) return;
						Utils.showToast(requireContext(), R.string.error_no_image, ToastType.ERROR);
						requireActivity().finish();
					}
				});
	}

	/**
	 * Any earlier mask load is cleared first. The lock frame stays visible until a non-null bitmap
	 * arrives.
	 */
	public final void loadActiveMask()
	{
		if (mMaskTarget != null)
		{
			Glide.with(this).clear(mMaskTarget);
		}
		mLockFrame.setVisibility(View.VISIBLE);
		MaskPainter painter = mActivePainter;
		// Captures the painter that is active now, so a late result still goes to the mask it was
		// requested for.
		mMaskTarget = new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
		{
			@Override
			public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
			{
				showBitmap(resource);
			}

			@Override
			public void onLoadCleared(@Nullable Drawable placeholder)
			{
				showBitmap(null);
			}

			private void showBitmap(@Nullable Bitmap resource)
			{
				if (isFragmentUnavailable(EditMaskFragment.this)) return;
				painter.mask = resource;
				mCollageView.invalidate();
				if (resource != null) mLockFrame.setVisibility(View.GONE);
			}
		};
		buildMaskRequest(mActiveMask).listener(mLoadErrorListener).into(mMaskTarget);
	}

	/**
	 * When the activity only wants the masks, they go back as RESULT_OK. Otherwise this walks the
	 * activity's crop models and the masks in parallel.
	 */
	public final void finishWithMasks()
	{
		EditMaskActivity activity = (EditMaskActivity) requireActivity();
		ArrayList<EditableMask> editMasks = mEditableMasks;
		if (activity.mOnlyReturnEditMasks != null)
		{
			Intent data = new Intent();
			data.putParcelableArrayListExtra(EditableMask.EXTRA, editMasks);
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
			return;
		}

		// masks are matched to the models in order
		Iterator<EditableMask> iterator = editMasks.iterator();
		// The current mask moves on only after it matches a model, so unmatched models are
		// skipped. Each matched mask with a stored URI replaces that model's altMasks with the
		// single entry "alt_" + name.
		EditableMask editableMask = iterator.next();
		boolean found = false;
		for (CropNRotateModel cropNRotateModel : activity.cropNRotateModels)
		{
			if (editableMask == null) break;

			if (!editableMask.matchCropNRotateModel(cropNRotateModel)) continue;

			if (!TextUtils.isEmpty(editableMask.mEditedMaskUrl))
			{
				found = true;
				HashMap<String, String> maskUrls = new HashMap<>(1);
				maskUrls.put("alt_" + editableMask.mMask.name, editableMask.mEditedMaskUrl);
				cropNRotateModel.altMasks = maskUrls;
			}
			if (!iterator.hasNext()) break;
			editableMask = iterator.next();
		}

		// When something was attached and result info exists, the old session is stopped and
		// processing restarts under a new random session ID.
		if (found && activity.mResultInfo != null)
		{
			OpeProcessor.stopSession(activity, activity.mSessionId);
			double sessionId = activity.mSessionId = BaseEvent.nextRandom();
			activity.onBeginProcessing();

			if (!UtilsCommon.isNetworkAvailable(activity))
			{
				Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
				return;
			}

			activity.mResultInfo.select(EditMaskActivity.editMaskPosition);
			activity.mProcessingProgressEvent = new ProcessingProgressEvent(sessionId, ProcessingProgressState.PREPARING);
			TypedContent templateModel = activity.mTemplateModel;
			// Uses the template's own id when it is a CompositionModel, otherwise a fixed id.
			int templateId = templateModel instanceof CompositionModel ? (int) templateModel.id : 900000007;
			ProcessingResultEvent mainProcessingResult = activity.mResultInfo.mainProcessingResult;

			CompositionModel mask = CompositionModel.create(activity.getApplicationContext(), templateId, mainProcessingResult.steps, "mask");
			if (mask == null)
			{
				ToastUtils.makeToast(activity.getApplicationContext(), activity.getString(R.string.error_unknown, "Bad steps"), ToastType.MESSAGE).show();
				return;
			}

			// Processing restarts from the main result with the updated crop models, and the
			// activity switches to its current fragment.
			OpeProcessor.startWithResult(activity, activity.mSessionId, mask, null, mainProcessingResult, false, activity.cropNRotateModels);
			activity.showCurrentFragment();
			return;
		}

		// When no mask was attached, an error toast is shown and the editor stays open.
		if (!found)
		{
			ToastUtils.makeToast(activity.getApplicationContext(), getString(R.string.error_unknown, "No matching images"), ToastType.ERROR).show();
		}
	}
}
