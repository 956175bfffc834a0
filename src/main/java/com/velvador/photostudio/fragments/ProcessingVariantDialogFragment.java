/*
 * Runs a dialog that lets the user pick among alternative result variants from the last processing
 * step, grouped into one or more selection steps. show() replaces any instance under fragmentTag
 * and passes the ProcessorStateData as an argument. onCreateView reads that argument, builds the
 * steps from the last step's output options when they were not restored, and binds one adapter to
 * the RecyclerView. Taps toggle checked positions on the current step, and a full step advances
 * the dialog or, on the last step, locks input and schedules SmartEffectSelectionRunnable. Long
 * presses zoom a large preview out of the pressed cell, and it shrinks back on release.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photo.opeapi.retrofit.Mask;
import com.velvador.photo.opeapi.retrofit.ResultVariant;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.ProcessingVariantAdapter;
import com.velvador.photostudio.controls.recycler.ListSpacingItemDecoration;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.ProcessingVariantSelection;
import com.velvador.photostudio.models.ResultInfo;
import com.velvador.photostudio.services.processing.ProcessorStateData;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.SimpleAnimatorListener;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.BackClickListener;
import unnamed.SmartEffectSelectionRunnable;
import unnamed.StepBackClickListener;
import unnamed.ProcessingVariantMenuListener;

public class ProcessingVariantDialogFragment extends BaseDialogFragment
{
	/**
	 * The same tag finds an existing instance in show and attachCallback, and it also names the
	 * group adapter.
	 */
	public static final String fragmentTag
			= UtilsCommon.makeTag(ProcessingVariantDialogFragment.class.getSimpleName());
	
	/**
	 * Not part of the saved state, so after recreation it stays null until attachCallback sets it.
	 * Every use checks for null.
	 */
	public Callback callback;
	/**
	 * Built once from the alternative results and saved through Icepick, so a recreated dialog
	 * keeps them and skips the rebuild.
	 */
	@State public ArrayList<ResultVariant.Step> mVariantSteps;
	
	/**
	 * Index of the shown step. It is not saved and is recomputed in onCreateView.
	 */
	public int stepIndex;
	/**
	 * Set from ResultVariant.Step.isMulti. It decides whether the per-step header and the
	 * step-back control are used.
	 */
	@State public boolean mIsMulti;
	/**
	 * Masks from the last step's output options. A non-empty list adds the mask edit menu.
	 */
	@State public ArrayList<Mask> mMasks;
	
	public ProcessingVariantAdapter adapter;
	/**
	 * Read from the fragment arguments on each onCreateView rather than saved with Icepick.
	 */
	public ProcessorStateData processorState;
	
	public RecyclerView recyclerView;
	public TextView titleView;
	public TextView stepCounterView;
	public View stepBackView;
	
	/**
	 * Stores the selection for the last processor step on the template, then drops that step and
	 * sets progress to its index. Example: with 3 steps, index 2 gets the selection, the list
	 * shrinks to 2 entries and progress becomes 2. An empty list leaves data untouched.
	 */
	public static void applySelection(ProcessorStateData data, ProcessingVariantSelection selection)
	{
		if (!UtilsCommon.isEmpty(data.processorSteps))
		{
			int lastIndex = data.processorSteps.size() - 1;
			data.templateModel.setSelectedVariant(lastIndex, selection);
			data.processorSteps.remove(lastIndex);
			data.progress = lastIndex;
		}
	}
	
	/**
	 * Rebinds the callback on an instance that was already added and is found by tag. It does
	 * nothing if the activity is unavailable or no such fragment exists.
	 */
	public static void attachCallback(AppCompatActivity parent, @NonNull Callback callback)
	{
		if (UtilsCommon.isActivityUnavailable(parent))
		{
			return;
		}
		
		Fragment fragment = parent.getSupportFragmentManager().findFragmentByTag(fragmentTag);
		
		if (fragment instanceof ProcessingVariantDialogFragment)
		{
			((ProcessingVariantDialogFragment) fragment).callback = callback;
		}
	}
	
	/**
	 * get() waits for each Glide load in turn, so the method blocks its calling thread until every
	 * image has loaded or failed.
	 */
	public static void preloadVariantImages(final Context context, ArrayList<ResultVariant> altResults)
	{
		// At most nine variants are loaded. Example: with 12 variants, only indices 0 to 8 are
		// fetched.
		for (int i = 0; i < altResults.size() && i < 9; i++)
		{
			final ResultVariant variant = altResults.get(i);
			
			try
			{
				Glide.with(context)
						.load(variant.url)
						.skipMemoryCache(false)
						.downsample(DownsampleStrategy.CENTER_OUTSIDE)
						.dontTransform()
						.submit(512, 512)
						.get();
			}
			catch (Throwable ex)
			{
				// A failed image is only printed, so the loop goes on with the next variant.
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * @param parent   parent activity
	 * @param callback callback to receive final image and reselected variants
	 * @return fragment instance or null if fragment can't be added
	 */
	@Nullable
	@CheckResult
	public static ProcessingVariantDialogFragment show(@NonNull Activity parent,
			@NonNull ProcessorStateData state,
			@NonNull Callback callback)
	{
		if (UtilsCommon.isActivityUnavailable(parent))
		{
			return null;
		}
		
		// parent must be an AppCompatActivity, since it is cast here.
		FragmentManager fm = ((AppCompatActivity) parent).getSupportFragmentManager();
		
		Fragment existing = fm.findFragmentByTag(fragmentTag);
		
		// Removing the old instance first keeps one dialog under the tag. commitAllowingStateLoss
		// lets this run even after the activity saved its state.
		if (existing != null)
		{
			FragmentTransaction removal = fm.beginTransaction();
			removal.remove(existing);
			removal.commitAllowingStateLoss();
		}
		
		ProcessingVariantDialogFragment dialog = new ProcessingVariantDialogFragment();
		Bundle args = new Bundle();
		// The state goes into the arguments so it survives recreation. The callback is set
		// directly and is not saved.
		args.putParcelable(ProcessorStateData.TAG, state);
		dialog.setArguments(args);
		dialog.callback = callback;
		
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(dialog, fragmentTag);
		transaction.commitAllowingStateLoss();
		
		// The transaction is only committed, not executed, so the dialog's views do not exist yet
		// when this returns.
		return dialog;
	}
	
	public final ResultVariant.Step getCurrentStep()
	{
		// Needs mVariantSteps to be built and stepIndex to be in range. Both are set in
		// onCreateView.
		return mVariantSteps.get(stepIndex);
	}
	
	/**
	 * Returns false and changes nothing when going back from the first step or forward from the
	 * last. Going back clears the checks on both the step being left and the step returned to, so
	 * that step is picked again from scratch. The list then slides out, switches the adapter to
	 * the new step and slides back in.
	 */
	public final boolean navigateStep(boolean backward)
	{
		if (backward ? stepIndex <= 0 : stepIndex >= mVariantSteps.size() - 1)
		{
			return false;
		}
		
		if (backward)
		{
			getCurrentStep().checked.clear(); // reset the current step check state on back press
			stepIndex--;
			getCurrentStep().checked.clear(); // remove all selections of the step when going next -> back
		}
		else
		{
			stepIndex++;
		}
		
		// Example: going forward gives -300 dp, so the list leaves to the left. It is then placed
		// at +300 dp and slides in from the right.
		final int length = UtilsCommon.dpToPx(backward ? 300 : -300);
		recyclerView.animate()
				.translationX(length)
				.alpha(0)
				.setInterpolator(new AccelerateInterpolator(3f))
				.setListener(new SimpleAnimatorListener.EndOrCancelAnimatorListener()
				{
					@Override
					public void onEndOrCancel(boolean end)
					{
						// The exit animation can end after the fragment is detached, and then the
						// view is left alone.
						if (UtilsCommon.isFragmentUnavailable(ProcessingVariantDialogFragment.this))
						{
							return;
						}
						
						UtilsCommon.animateLayoutChanges((View) recyclerView.getParent());
						ResultVariant.Step step = getCurrentStep();
						// The old item count is read before the step is swapped, so refreshFrom
						// can compare against it.
						int itemCount = adapter.getItemCount();
						adapter.step = step;
						adapter.refreshFrom(itemCount);
						updateStepHeader();
						
						// The list starts from the opposite side, so the new step enters in the
						// direction of travel.
						recyclerView.setTranslationX(-length);
						recyclerView.animate()
								.translationX(0)
								.alpha(1)
								.setListener(null)
								.setInterpolator(new DecelerateInterpolator(3f))
								.setDuration(200)
								.start();
					}
				})
				.setDuration(350)
				.start();
		
		return true;
	}
	
	public final void updateStepHeader()
	{
		// Only multi mode has a per-step header. Single mode sets its counter once in
		// onCreateView.
		if (!mIsMulti)
		{
			return;
		}
		
		ResultVariant.Step currentStep = getCurrentStep();
		// The title plural is chosen by the step's limit, and the counter is 1-based. Example:
		// stepIndex 0 of 3 steps shows 1 and 3.
		titleView.setText(getResources().
				getQuantityString(R.plurals.processing_variant_step_title,
						currentStep.limit,
						currentStep.limit));
		stepCounterView.setText(getString(R.string.processing_variant_step_counter,
				stepIndex + 1,
				mVariantSteps.size()));
		stepBackView.setVisibility(stepIndex <= 0 ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request 7126 with an OK result carrying ResultInfo is handled. Its last result
		// event is forwarded and the dialog closes.
		if (requestCode == 7126
				&& resultCode == Activity.RESULT_OK
				&& data != null
				&& data.hasExtra(ResultInfo.EXTRA))
		{
			ProcessingResultEvent event = ((ResultInfo) data.getParcelableExtra(ResultInfo.EXTRA))
					.getLastResultEvent();
			
			if (callback != null)
			{
				callback.onResult(event);
			}
			
			dismissAllowingStateLoss();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (callback != null)
		{
			// The callback is told before the superclass finishes cancelling.
			callback.cancel();
		}
		
		super.onCancel(dialog);
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		int MyThemeId = R.style.Theme_Photo_Styled_ProcessingVariantDialog;
		
		setStyle(STYLE_NO_TITLE, MyThemeId);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		Window dialogWindow = dialog.getWindow();
		
		// setNavigationBarColor exists only from Lollipop on, and the window may be null.
		if (UtilsCommon.isLollipopOrLater() && dialogWindow != null)
		{
			dialogWindow.setNavigationBarColor(AppHelpers.getNavigationBarColor(requireContext()));
		}
		
		// Back first steps back through the selection steps. navigateStep returns false at the
		// first step, and then the key is not consumed here.
		dialog.setOnKeyListener(new OnAnalyticsBackKeyListener(this)
		{
			@Override
			public boolean shouldConsumeBackKey()
			{
				return navigateStep(true);
			}
		});
		// Touches outside the dialog never cancel it, so onCancel comes only from other cancel
		// paths.
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable final ViewGroup container,
			@Nullable final Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.dialog_processing_variant, container, false);
		
		// The host must be a ToolbarActivity. It supplies the toolbar colours and the shared view
		// pool.
		ToolbarActivity parentActivity = (ToolbarActivity) getActivity();
		Context context = requireContext();
		
		Bundle args = getArguments();
		
		// Without usable state the bare layout is returned with no adapter, and recyclerView and
		// the other view fields stay null.
		if (args == null || !args.containsKey(ProcessorStateData.TAG))
		{
			return rootView;
		}
		
		processorState = args.getParcelable(ProcessorStateData.TAG);
		
		if (processorState == null)
		{
			return rootView;
		}
		
		// The steps are built only on first creation. After a restore, mVariantSteps is filled and
		// the analytics event is not sent again.
		if (UtilsCommon.isEmpty(mVariantSteps))
		{
			// The options come from the last processor step's composition output. They are null
			// when there are no steps.
			Bundle lastOptions = UtilsCommon.isEmpty(processorState.processorSteps)
					? null
					: processorState.processorSteps.get(processorState.processorSteps.size() - 1)
							.compositionStep.outOptions;
			ArrayList<ResultVariant> altResults = ResultVariant.getAltResults(lastOptions);
			
			if (altResults == null)
			{
				return rootView;
			}
			
			VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
			EventParams.Builder builder = EventParams.builder();
			// The variants are joined with their toString values before being appended under
			// template_name.
			String imageList = TextUtils.join(",", altResults);
			AnalyticsEvent.appendChunkedParam(builder, "template_name", 6, imageList);
			manager.sendEvent("smart_effects_chooser_shown", builder.getParams(), false);
			
			this.mVariantSteps = ResultVariant.Step.createSteps(altResults);
			mIsMulti = ResultVariant.Step.isMulti(mVariantSteps);
			mMasks = lastOptions.getParcelableArrayList(Mask.EXTRA);
		}
		
		/*Form Toolbar*/
		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		// remove default setup
		toolbar.setNavigationIcon(null);
		// The default toolbar title, subtitle and logo are cleared, because the layout's own
		// button and title views are used instead.
		toolbar.setTitle(null);
		toolbar.setSubtitle(null);
		toolbar.setLogo(null);
		
		int toolbarIconColor = parentActivity.getResolvedIconColor();
		int toolbarBackgroundColor = parentActivity.getToolbarBackgroundColor();
		
		rootView.findViewById(R.id.app_bar_layout).setBackgroundColor(toolbarBackgroundColor);
		
		// The toolbar's button1 view serves as the back button.
		ImageView navigationButton = toolbar.findViewById(android.R.id.button1);
		navigationButton.setImageResource(R.drawable.ic_back);
		AppHelpers.setImageTint(navigationButton, toolbarIconColor);
		navigationButton.setOnClickListener(new BackClickListener(this));
		
		TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
		if (toolbarTitle != null)
		{
			toolbarTitle.setTextColor(toolbarIconColor);
			toolbarTitle.setText(R.string.processing_title);
		}
		
		if (!UtilsCommon.isEmpty(mMasks))
		{
			toolbar.inflateMenu(R.menu.mask_edit_only);
			AppHelpers.tintMenu(toolbar.getMenu(), toolbarIconColor);
			toolbar.setOnMenuItemClickListener(new ProcessingVariantMenuListener(this,
					parentActivity));
		}
		
		titleView = rootView.findViewById(R.id.titleText);
		stepCounterView = rootView.findViewById(R.id.step_counter_text);
		stepBackView = rootView.findViewById(R.id.step_back);
		
		// Multi mode wires step-back. Single mode hides navigation below two processing steps, or
		// else shows the step index; e.g. progress 1 of stepCount 3 shows 2 and 3.
		if (mIsMulti)
		{
			stepBackView.setOnClickListener(new StepBackClickListener(this));
		}
		else
		{
			if (processorState.stepCount < 2)
			{
				rootView.findViewById(R.id.step_navigation).setVisibility(View.GONE);
			}
			else
			{
				stepCounterView.setText(getString(R.string.processing_variant_combo_step_index,
						processorState.progress + 1,
						processorState.stepCount));
			}
		}
		
		final View previewContainer = rootView.findViewById(R.id.previewLargeContainer);
		final View previewCardView = rootView.findViewById(R.id.previewLargeCardView);
		final ImageView previewImage = rootView.findViewById(R.id.previewLargeImageView);
		
		recyclerView = rootView.findViewById(R.id.recyclerView);
		recyclerView.setRecycledViewPool(parentActivity.getRecycledViewPool());
		recyclerView.addItemDecoration(new ListSpacingItemDecoration(UtilsCommon.dpToPx(2)));
		
		// skip steps whose selection limit is already reached
		stepIndex = 0;
		
		// Each step whose limit is reached adds one, up to the last index. Example: with 3 steps
		// where only step 0 is full, stepIndex ends at 1.
		for (ResultVariant.Step step : mVariantSteps)
		{
			if (step.isLimitCountChecked() && stepIndex < mVariantSteps.size() - 1)
			{
				stepIndex++;
			}
		}
		
		final OnItemClickListener.OnItemLongUnpressedListener onItemClickListener = new OnItemClickListener.OnItemLongUnpressedListener()
		{
			// pressedView is the view that opened the preview and is matched on release. isLocked
			// is set once the final selection is scheduled and blocks further taps and long
			// presses.
			public View pressedView;
			public boolean isLocked;
			
			public final ResultVariant getVariantAt(RecyclerView.ViewHolder holder)
			{
				// Returns null when the fragment is gone, the adapter is missing, or the holder is
				// not bound to a position.
				if (UtilsCommon.isFragmentUnavailable(ProcessingVariantDialogFragment.this) || adapter == null)
				{
					return null;
				}
				
				int position = holder.getAdapterPosition();
				
				if (position == RecyclerView.NO_POSITION)
				{
					return null;
				}
				
				return adapter.getItem(position);
			}
			
			@Override
			public void onItemClick(RecyclerView.ViewHolder holder, View v)
			{
				ResultVariant item = getVariantAt(holder);
				
				if (callback == null || item == null || isLocked)
				{
					return;
				}
				int position = holder.getAdapterPosition();
				
				ResultVariant.Step step = getCurrentStep();
				
				if (step.checked.contains(position))
				{
					// Integer.valueOf makes remove work by value, not by index. Without it, the
					// item at that index would be removed instead.
					step.checked.remove(Integer.valueOf(position));
				}
				else
				{
					step.checked.add(position);
				}
				
				adapter.refreshItem(position);
				
				// A step that is not full only refreshes the header. A full step that is not last
				// moves forward. A full last step locks input and runs
				// SmartEffectSelectionRunnable after 700 ms.
				if (!step.isLimitCountChecked())
				{
					updateStepHeader();
					return;
				}
				
				if (stepIndex < mVariantSteps.size() - 1)
				{
					navigateStep(false);
					return;
				}
				
				isLocked = true;
				recyclerView.postDelayed(new SmartEffectSelectionRunnable(ProcessingVariantDialogFragment.this), 700);
			}
			
			@Override
			public boolean onItemLongClick(RecyclerView.ViewHolder holder, View v)
			{
				ResultVariant item = getVariantAt(holder);
				
				if (item == null || isLocked)
				{
					// Returns true even when ignored, so the long press counts as handled either
					// way.
					return true;
				}
				
				pressedView = v;
				
				adapter.loadVariantImage(item, previewImage);
				
				// The card's transforms are reset before measuring, so its on-screen rect reflects
				// its resting place.
				UtilsCommon.resetAnimation(previewContainer);
				previewCardView.clearAnimation();
				previewCardView.setTranslationX(0);
				previewCardView.setTranslationY(0);
				previewCardView.setScaleX(1);
				previewCardView.setScaleY(1);
				previewCardView.clearAnimation();
				
				Rect startRect = new Rect();
				Rect endRect = new Rect();
				Point globalOffset = new Point();
				
				v.getGlobalVisibleRect(startRect);
				
				previewCardView.getGlobalVisibleRect(endRect, globalOffset);
				
				// Any zero size would break the scale division. In that case the preview just
				// appears without the zoom.
				if (endRect.width() != 0
						&& endRect.height() != 0
						&& startRect.width() != 0
						&& startRect.height() != 0)
				{
					// Only the width ratio is used, for both axes. Example: a 200 px cell and an
					// 800 px card give scale 0.25, and the translation puts the card's centre on
					// the cell's centre before it animates to rest in 300 ms.
					float scale = 1f * startRect.width() / endRect.width();
					
					int x = startRect.centerX() - endRect.centerX();
					int y = startRect.centerY() - endRect.centerY();
					
					previewCardView.setTranslationX(x);
					previewCardView.setTranslationY(y);
					previewCardView.setScaleX(scale);
					previewCardView.setScaleY(scale);
					
					previewCardView.animate()
							.translationX(0)
							.translationY(0)
							.scaleX(1)
							.scaleY(1)
							.setDuration(300)
							.setListener(null)
							.setInterpolator(new DecelerateInterpolator())
							.start();
				}
				
				previewContainer.setAlpha(1);
				previewContainer.setVisibility(View.VISIBLE);
				
				return true;
			}
			
			// The end of the press that opened the preview shrinks the card back onto the pressed
			// cell; VariantPreviewCloseListener then hides and resets it.
			@Override
			public void onItemLongUnpressed(RecyclerView.ViewHolder holder, View v)
			{
				// Only releasing the view that opened the preview counts. Clearing pressedView
				// makes any repeated release a no-op.
				if (pressedView == null || v != pressedView)
				{
					return;
				}
				pressedView = null;
			
				// An opening zoom still running is stopped, so the card is measured at rest.
				previewCardView.animate().cancel();
				previewCardView.setTranslationX(0);
				previewCardView.setTranslationY(0);
				previewCardView.setScaleX(1);
				previewCardView.setScaleY(1);
			
				Rect startRect = new Rect();
				Rect endRect = new Rect();
				v.getGlobalVisibleRect(startRect);
				previewCardView.getGlobalVisibleRect(endRect);
			
				VariantPreviewCloseListener hideListener = new VariantPreviewCloseListener(ProcessingVariantDialogFragment.this, previewContainer, previewCardView);
				// Without widths no scale can be computed, so the preview is hidden at once.
				if (endRect.width() == 0 || startRect.width() == 0)
				{
					hideListener.hideAndReset();
					return;
				}
				// Reverses the opening zoom in 200 ms. The listener hides and resets the card
				// whether the animation ends or is cancelled.
				previewCardView.animate()
						.translationX(startRect.centerX() - endRect.centerX())
						.translationY(startRect.centerY() - endRect.centerY())
						.scaleX(1f * startRect.width() / endRect.width())
						.scaleY(1f * startRect.width() / endRect.width())
						.setDuration(200)
						.setInterpolator(new AccelerateInterpolator())
						.setListener(hideListener)
						.start();
			}
		};
		
		// The adapter starts at the computed stepIndex, which may already lie past steps that are
		// full.
		adapter = new ProcessingVariantAdapter(context, getCurrentStep(), onItemClickListener);
		
		recyclerView.setAdapter(new GroupRecyclerViewAdapter(fragmentTag, Collections.singletonList(
				adapter)));
		
		updateStepHeader();
		
		return rootView;
	}
	
	/**
	 * onResult receives the last event from a handled activity result. cancel is called from
	 * onCancel.
	 */
	public interface Callback
	{
		void onVariantSelected(ProcessorStateData state,
                ProcessingVariantSelection selection);
		
		void onResult(ProcessingResultEvent event);
		
		void cancel();
	}
	
}
