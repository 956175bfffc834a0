/*
 * Shows the constructor's variants, a plus item and the extra photos of multi-template steps as
 * one horizontal list, with crop, change, delete and change-extra buttons floating under the
 * selected item. Taps update mActiveIndex or mExtraPhotoActiveIndex and call updateFabVisibility,
 * which picks the buttons to show and shifts them by the selection and mScrollDx. Button clicks
 * hand the work to ConstructorActivity: opening the crop or photo chooser screen, inserting a
 * copied variant, or removing the active one after a confirm dialog. variants is a copy of the
 * activity's list, and buildExtraPhotoUris fills the extra photos from the variant at
 * mActiveIndex.
 */
package com.velvador.photostudio.fragments;

import Jama.util.Maths;
import com.velvador.photostudio.activities.ToolbarActivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.photostudio.activities.CropNRotateActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.adapters.ConstructorExtraPhotosAdapter;
import com.velvador.photostudio.adapters.ConstructorStepsAdapter;
import com.velvador.photostudio.adapters.ConstructorVariantRecyclerViewAdapter;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.LayoutAdapter;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.ConstructorStep;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import androidx.appcompat.widget.TooltipCompat;

/**
 * Фрагмент для отображения и выбора фотографий-вариантов конструктора.
 */
public class ConstructorVariantsFragment extends ToolbarFragment {

    /**
     * Also passed as the tag of the GroupRecyclerViewAdapter built in onViewCreated.
     */
    public static final String TAG = UtilsCommon.makeTag(ConstructorVariantsFragment.class.getSimpleName());

    public FloatingActionButton cropButton;
    public FloatingActionButton changePhotoButton;
    public FloatingActionButton deletePhotoButton;
    public FloatingActionButton changeExtraPhotoButton;

    public ConstructorVariantRecyclerViewAdapter variantsAdapter;
    public ConstructorExtraPhotosAdapter extraPhotosAdapter;
    /**
     * Shallow copy of the activity's mVariants, taken in onViewCreated, so later adds or removes
     * on the activity's list do not change it.
     */
    public ArrayList<ConstructorModel> variants;

    /**
     * Horizontal scroll of the list in pixels, summed from onScrolled deltas and clamped at 0;
     * updateFabVisibility subtracts it from the button offset.
     */
    @State
    public int mScrollDx = 0;
    /**
     * Index into variants of the highlighted variant; it also picks which variant
     * buildExtraPhotoUris reads.
     */
    @State
    public int mActiveIndex;
    /**
     * Position in extraPhotoUris of the selected extra photo; -1 means none is selected, and
     * updateFabVisibility(false) resets it to -1.
     */
    @State
    public int mExtraPhotoActiveIndex;
    /**
     * While true, button clicks are ignored and item taps do not bring the buttons up.
     */
    @State
    public boolean mIsCurrentlyProcessing;
    /**
     * Адаптер элемента item_constructor_variant_plus, видимого, когда есть дополнительные фото.
     */
    public LayoutAdapter plusAdapter;

    /**
     * Final, so the instance handed to extraPhotosAdapter is the one buildExtraPhotoUris clears
     * and refills in place.
     */
    public final ArrayList<Uri> extraPhotoUris = new ArrayList<>();
    /**
     * Maps a position in extraPhotoUris to the step it came from; e.g. with multi-template steps 0
     * and 2 giving one photo each, it holds {0→0, 1→2}.
     */
    public final SparseIntArray extraPhotoStepIndices = new SparseIntArray();

    /**
     * Inflates without attaching to the container; the superclass result is discarded and only its
     * side effects are kept.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_constructor_variants, container, false);
    }

    /**
     * Needs the host to be a ConstructorActivity, because the cast fails otherwise. It builds the
     * click listener, binds the four buttons, and assembles the grouped list.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String tag = TAG;
        final ConstructorActivity constructorActivity = (ConstructorActivity) requireActivity();
        Context context = requireContext();

        // Copy taken before the adapters are built, since variantsAdapter is constructed over this
        // list.
        variants = new ArrayList<>(constructorActivity.mVariants);

        // One listener serves all four buttons and branches on the view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No action at all while processing, not even analytics.
                if (UtilsCommon.isFragmentInvalid(ConstructorVariantsFragment.this) || mIsCurrentlyProcessing) {
                    return;
                }
                int viewId = view.getId();
                // Analytics for the three main buttons. s0 is the result fragment's active index
                // or null, and s3 is -1 when mActiveIndex is outside variants.
                if (viewId == R.id.action_crop || viewId == R.id.action_change_photo || viewId == R.id.action_delete_photo) {
                    String name;
                    if (viewId == R.id.action_crop) {
                        name = "construct_crop";
                    } else if (viewId == R.id.action_change_photo) {
                        name = "construct_new_photo";
                    } else {
                        name = "construct_delete_photo";
                    }
                    ConstructorResultFragment fResult = constructorActivity.getResultFragment();
                    String s0 = fResult != null ? Integer.toString(fResult.getActiveIndex()) : null;
                    String s2 = Integer.toString(mActiveIndex);
                    String s3 = Integer.toString(Utils.isValidListIndex(variants, mActiveIndex) ? variants.get(mActiveIndex).getAnalyticsMaxStepsIndex() : -1);
                    AnalyticsEvent.logButtonTappedWithAllExtras(requireActivity(), name, s0, null, s2, s3, null);
                }
                if (viewId == R.id.action_crop) {
                    // Launches only while the activity is valid and its state is not saved.
                    // Fragment state is committed before the active model is passed on.
                    if (!UtilsCommon.isActivityInvalid(constructorActivity) && !constructorActivity.isStateSaved()) {
                        constructorActivity.commitFragmentState();
                        ConstructorModel activeVariant = constructorActivity.getActiveModel();
                        Intent intent = CropNRotateActivity.newIntent(constructorActivity, constructorActivity.mSessionId,
                                activeVariant, 1, activeVariant.getOriginalModels());
                        ToolbarActivity.withThemeExtra(constructorActivity, intent);
                        Bundle options = Utils.makeTransitionBundle(constructorActivity,
                                new Pair<>(constructorActivity.findViewById(R.id.collageView),
                                        constructorActivity.getString(R.string.transition_image_name)));
                        // Request code 7684 with a shared-element transition from collageView.
                        constructorActivity.startActivityForResult(intent, 7684, options);
                    }
                } else if (viewId == R.id.action_change_photo) {
                    if (!UtilsCommon.isActivityInvalid(constructorActivity) && !constructorActivity.isStateSaved()) {
                        // Stores the result fragment's active index as mTargetIndex and clears the
                        // active model's one-shot selections before copying it.
                        constructorActivity.commitFragmentState();
                        ConstructorResultFragment resultFragment = constructorActivity.getResultFragment();
                        if (resultFragment != null) {
                            constructorActivity.mTargetIndex = resultFragment.mActiveIndex;
                        }
                        ConstructorModel activeVariant = constructorActivity.getActiveModel();
                        activeVariant.clearOneShootSelectedVariants();
                        ConstructorModel newVariant = new ConstructorModel(activeVariant, constructorActivity.mVariants.size());
                        // The pre-increment puts the copy right after the active variant and makes
                        // it active; e.g. with 3 variants and active 1, the copy goes to index 2
                        // and mActiveVariantIndex becomes 2.
                        constructorActivity.mVariants.add(++constructorActivity.mActiveVariantIndex, newVariant);
                        constructorActivity.refreshContent();
                    }
                } else if (viewId == R.id.action_delete_photo) {
                    DeleteDialogFragment.showDeleteDialog(constructorActivity,
                            DeleteDialogFragment.Type.CONSTRUCTOR_VARIANT,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removal happens only on the positive button, and only if
                                    // mActiveIndex still indexes variants when the dialog is
                                    // answered.
                                    if (which == DialogInterface.BUTTON_POSITIVE && !UtilsCommon.isFragmentInvalid(ConstructorVariantsFragment.this)) {
                                        if (Utils.isValidListIndex(variants, mActiveIndex)) {
                                            int maxStepsIndex = variants.get(mActiveIndex).getAnalyticsMaxStepsIndex();
                                            AnalyticsEvent.deleteConstructVariant(constructorActivity, mActiveIndex, maxStepsIndex);
                                            constructorActivity.removeActiveVariant();
                                        }
                                    }
                                }
                            });
                } else if (viewId == R.id.action_change_extra_photo) {
                    // Acts only when an extra photo is selected, it maps to a step, and that step
                    // exists and is a multi-template.
                    if (mExtraPhotoActiveIndex != -1) {
                        int stepIndex = extraPhotoStepIndices.get(mExtraPhotoActiveIndex, -1);
                        if (stepIndex != -1) {
                            if (!UtilsCommon.isActivityInvalid(constructorActivity) && !constructorActivity.isStateSaved()) {
                                ConstructorModel activeVariant = constructorActivity.getActiveModel();
                                if (activeVariant.hasStep(stepIndex)) {
                                    ConstructorStep step = activeVariant.getStep(stepIndex);
                                    if (step != null && step.isMultiTemplate()) {
                                        ArrayList<CropNRotateModel> contents = step.contents;
                                        // The step's contents go to the chooser as an array extra
                                        // under CropNRotateModel.TAG, and mEditStepPhotosIndex
                                        // records which step is being edited.
                                        CropNRotateModel[] models = contents.toArray(new CropNRotateModel[contents.size()]);
                                        constructorActivity.mEditStepPhotosIndex = stepIndex;
                                        // Изображение шага в списке результата для анимации перехода
                                        ConstructorResultFragment resultFragment = constructorActivity.getResultFragment();
                                        RecyclerView stepsList;
                                        ConstructorStepsAdapter stepsAdapter;
                                        RecyclerView.ViewHolder stepHolder;
                                        ImageView stepImage;
                                        // Looks for the step's thumbnail in the result panel to
                                        // use in the transition. Any missing fragment, panel, list
                                        // or adapter, an out-of-range index, or a holder that is
                                        // not laid out (findViewHolderForAdapterPosition gives
                                        // null, so instanceof fails) leaves stepImage null.
                                        if (resultFragment != null && !UtilsCommon.isFragmentInvalid(resultFragment)
                                                && !UtilsCommon.isFragmentInvalid(resultFragment.stepsPanel)
                                                && (stepsList = resultFragment.stepsPanel.recyclerView) != null
                                                && (stepsAdapter = resultFragment.stepsAdapter) != null && stepIndex >= 0
                                                && stepsAdapter.getItemCount() > stepIndex
                                                && (stepHolder = stepsList.findViewHolderForAdapterPosition(stepIndex)) instanceof ConstructorStepsAdapter.ViewHolder) {
                                            stepImage = ((ConstructorStepsAdapter.ViewHolder) stepHolder).image;
                                        } else {
                                            stepImage = null;
                                        }
                                        Intent intent = NewPhotoChooserActivity.createForcedCategoryIntent(constructorActivity, step, null, false);
                                        intent.putExtra(CropNRotateModel.TAG, models);
                                        ToolbarActivity.withThemeExtra(constructorActivity, intent);
                                        Bundle options = Utils.makeSceneTransitionOptions(constructorActivity, stepImage);
                                        // Request code 8462; markLaunched is called only after the
                                        // chooser has started.
                                        constructorActivity.startActivityForResult(intent, 8462, options);
                                        constructorActivity.markLaunched();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        cropButton = (FloatingActionButton) view.findViewById(R.id.action_crop);
        changePhotoButton = (FloatingActionButton) view.findViewById(R.id.action_change_photo);
        deletePhotoButton = (FloatingActionButton) view.findViewById(R.id.action_delete_photo);
        changeExtraPhotoButton = (FloatingActionButton) view.findViewById(R.id.action_change_extra_photo);

        cropButton.setOnClickListener(onClickListener);
        changePhotoButton.setOnClickListener(onClickListener);
        deletePhotoButton.setOnClickListener(onClickListener);
        changeExtraPhotoButton.setOnClickListener(onClickListener);

        // Each tooltip reuses the button's content description.
        TooltipCompat.setTooltipText(cropButton, cropButton.getContentDescription());
        TooltipCompat.setTooltipText(changePhotoButton, changePhotoButton.getContentDescription());
        TooltipCompat.setTooltipText(deletePhotoButton, deletePhotoButton.getContentDescription());
        TooltipCompat.setTooltipText(changeExtraPhotoButton, changeExtraPhotoButton.getContentDescription());

        final RecyclerView variantsList = view.findViewById(R.id.variantsList);
        // Shares the activity's recycled view pool.
        variantsList.setRecycledViewPool(constructorActivity.getRecycledViewPool());
        variantsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (UtilsCommon.isFragmentInvalid(ConstructorVariantsFragment.this)) {
                    return;
                }
                // Any horizontal scroll hides the buttons and clears the extra-photo selection.
                // The offset is clamped so it never goes below 0; e.g. +100 then -150 gives 0, not
                // -50.
                if (dx != 0) {
                    updateFabVisibility(false);
                    mScrollDx = Math.max(0, mScrollDx + dx);
                }
            }
        });

        (variantsAdapter = new ConstructorVariantRecyclerViewAdapter(context, variants, new OnItemClickListener() {
            // The group adapter maps the global position to a local one, so taps landing in the
            // plus or extra sections are ignored here.
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (UtilsCommon.isFragmentInvalid(ConstructorVariantsFragment.this)) {
                    return;
                }
                int clickedAdapterPos = holder.getAdapterPosition();
                if (clickedAdapterPos != RecyclerView.NO_POSITION && variantsList.getAdapter() instanceof GroupRecyclerViewAdapter) {
                    GroupRecyclerViewAdapter groupAdapter = (GroupRecyclerViewAdapter) variantsList.getAdapter();
                    GroupRecyclerViewAdapter.PositionInfo pos = groupAdapter.findPositionInfo(clickedAdapterPos);
                    if (pos != null) {
                        if (pos.adapter == variantsAdapter && pos.localPosition >= 0) {
                            final int position = pos.localPosition;
                            if (!Utils.isValidListIndex(variants, position)) {
                                return;
                            }
                            // Если нажатие произошло не на уже активный вариант или кнопки не показаны, тогда делаем сигнал.
                            if (position != mActiveIndex || !mIsCurrentlyProcessing && cropButton.getVisibility() != View.VISIBLE) {
                                String method = position != mActiveIndex ? "turn" : "list";
                                AnalyticsEvent.logButtonTappedWithAllExtras(requireActivity(), "construct_photo", method, null, Integer.toString(position),
                                        Integer.toString(variants.get(position).getAnalyticsMaxStepsIndex()), null);
                            }

                            // Tapping any variant drops the extra-photo selection.
                            mExtraPhotoActiveIndex = -1;
                            // A new variant is selected locally and reported to the activity.
                            // Re-tapping the active one toggles the buttons: they show if hidden
                            // and not processing, and hide otherwise.
                            if (position != mActiveIndex) {
                                selectVariant(position);
                                constructorActivity.setActiveVariantIndex(position);
                            } else {
                                updateFabVisibility(!mIsCurrentlyProcessing && cropButton.getVisibility() != View.VISIBLE);
                            }

                        }
                    }
                }
            }
        })).setSelectedPosition(mActiveIndex);

        // Shown only when the active variant yields extra photos, as set just below.
        plusAdapter = new LayoutAdapter(context, R.layout.item_constructor_variant_plus, null);

        // Must run before extraPhotosAdapter is built, and reads mActiveIndex as already restored.
        buildExtraPhotoUris();
        plusAdapter.setVisible(!UtilsCommon.isEmpty(extraPhotoUris));

        extraPhotosAdapter = new ConstructorExtraPhotosAdapter(context, extraPhotoUris, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (UtilsCommon.isFragmentInvalid(ConstructorVariantsFragment.this)) {
                    return;
                }
                int clickedAdapterPos = holder.getAdapterPosition();
                if (clickedAdapterPos != RecyclerView.NO_POSITION && variantsList.getAdapter() instanceof GroupRecyclerViewAdapter) {
                    GroupRecyclerViewAdapter groupAdapter = (GroupRecyclerViewAdapter) variantsList.getAdapter();
                    GroupRecyclerViewAdapter.PositionInfo pos = groupAdapter.findPositionInfo(clickedAdapterPos);
                    if (pos != null) {
                        if (pos.adapter == extraPhotosAdapter && pos.localPosition >= 0) {
                            int position = pos.localPosition;

                            // Re-tapping the selected extra photo deselects it and hides the
                            // buttons.
                            if (position == mExtraPhotoActiveIndex) {
                                updateFabVisibility(false);
                                return;
                            }
                            // A mapped step becomes the activity's mTargetIndex and refreshes
                            // content. An unmapped position is still selected, but without a
                            // refresh.
                            int stepIndex = extraPhotoStepIndices.get(position, -1);
                            if (stepIndex != -1) {
                                constructorActivity.mTargetIndex = stepIndex;
                                constructorActivity.refreshContent();
                            }
                            mExtraPhotoActiveIndex = position;
                            updateFabVisibility(!mIsCurrentlyProcessing);
                        }
                    }
                }
            }
        });

        // Adapter order sets the list order (variants, plus, extras), and updateFabVisibility's
        // offset math relies on it.
        ArrayList<GroupAdapter> adapters = new ArrayList<>(3);
        adapters.add(variantsAdapter);
        adapters.add(plusAdapter);
        adapters.add(extraPhotosAdapter);
        variantsList.setAdapter(new GroupRecyclerViewAdapter(tag, adapters));
    }

    /**
     * Rejects indexes outside variants; e.g. with 3 variants, index 3 fails 3 < 4. The buttons are
     * hidden first, which also clears the extra selection. The extra-photo list is not rebuilt
     * here.
     */
    public void selectVariant(int variantIndex) {
        if (UtilsCommon.isFragmentInvalid(this) || variantIndex < 0 || variants.size() < variantIndex + 1) {
            return;
        }
        updateFabVisibility(false);

        mActiveIndex = variantIndex;
        if (variantsAdapter != null) {
            variantsAdapter.setSelectedPosition(variantIndex);
        }
    }

    /**
     * Rebuilds both collections from the variant at mActiveIndex. They stay empty when there are
     * no variants, the index is invalid, or the variant's original is empty. The key is put before
     * the add, so it equals the index of the URI added next.
     */
    public final void buildExtraPhotoUris() {
        extraPhotoUris.clear();
        extraPhotoStepIndices.clear();
        if (!UtilsCommon.isEmpty(variants) && Utils.isValidListIndex(variants, mActiveIndex)) {
            ConstructorModel activeVariant = variants.get(mActiveIndex);
            if (!activeVariant.isOriginalEmpty()) {

                // Its source URI identifies the main photo in step 0, and it is the fallback image
                // for step 0.
                CropNRotateModel mainPhoto = activeVariant.getOriginalModel();

                //Добавляем дополнительные фото со всех шагов-мультишаблонов
                for (int i = 0; i < activeVariant.getStepsSize(); i++) {
                    ConstructorStep step = activeVariant.getStep(i);
                    // Only multi-template steps contribute entries.
                    if (!step.isMultiTemplate()) {
                        continue;
                    }
                    // Cleared only by content that actually gets added; fixed, locked-or-result
                    // and main-photo content leave it true.
                    boolean noExtraPhoto = true;
                    for (int cI = 0; cI < step.contents.size(); cI++) {
                        CropNRotateModel content = step.contents.get(cI);
                        //Пропускаем фикс (постоянные вариант-элементы мультишаблона)
                        if (content.isFixed()) {
                            continue;
                        }
                        if (!content.isLockedOrResult()) {
                            //пропускаем основной вариант
                            boolean isMainPhoto = i == 0 && content.uriPair.source.uri.equals(mainPhoto.uriPair.source.uri);
                            if (isMainPhoto) {
                                continue;
                            }
                            noExtraPhoto = false;

                            // Prefers the cached URI and falls back to the source URI when the
                            // cache is empty.
                            Uri uri = UtilsCommon.isEmptyUri(content.uriPair.cache) ? content.uriPair.source.uri : content.uriPair.cache;
                            extraPhotoStepIndices.put(extraPhotoUris.size(), i);
                            extraPhotoUris.add(uri);
                        }
                    }
                    // A step with no added content still gets one entry. Step 0 uses the main
                    // photo, so a step 0 holding only the main photo yields that photo mapped 0→0.
                    // A later step uses the previous result's localUri and is skipped if there is
                    // none.
                    if (noExtraPhoto) {
                        //Если на шаге нет ниодного добавленного вариант-изображения (фото), то берем результат предыдущего шага или основное фото в первом случае
                        ProcessingResultEvent event = null;
                        if (i != 0) {
                            event = activeVariant.getPreviousResultEvent(i);
                            if (event == null) {
                                continue;
                            }
                        }
                        extraPhotoStepIndices.put(extraPhotoUris.size(), i);
                        if (event != null) {
                            extraPhotoUris.add(event.localUri);
                        } else {
                            Uri uri = UtilsCommon.isEmptyUri(mainPhoto.uriPair.cache) ? mainPhoto.uriPair.source.uri : mainPhoto.uriPair.cache;
                            extraPhotoUris.add(uri);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing until all four buttons are bound. Passing false hides all of them and clears
     * the extra-photo selection.
     */
    public final void updateFabVisibility(boolean enabled2) {
        if (UtilsCommon.isFragmentInvalid(this) || cropButton == null || changePhotoButton == null || deletePhotoButton == null
                || changeExtraPhotoButton == null) {
            return;
        }
        if (!enabled2) {
            mExtraPhotoActiveIndex = -1;
        }
        // Extra-photo mode needs both a selected extra photo and a visible plus item.
        boolean areExtraPhotosActive = mExtraPhotoActiveIndex != -1 && plusAdapter != null && plusAdapter.visible;
        // Adding a variant is offered only below 5 variants; deleting needs at least 2.
        boolean canAddVariantPhotos = variants.size() < 5;
        boolean canDeleteVariant = variants.size() > 1;
        // Сдвиг кнопок под выбранный элемент списка с учётом прокрутки
        int translationShift = -mScrollDx;
        if (areExtraPhotosActive) {
            int zeroDiff = UtilsCommon.dpToPx(28);
            int plusWidth = UtilsCommon.dpToPx(48);
            int extrasStartIndex = variants.size();
            translationShift += zeroDiff + ((extrasStartIndex + mExtraPhotoActiveIndex) * plusWidth);
        } else {
            translationShift += mActiveIndex * UtilsCommon.dpToPx(48);
        }
        setButtonShown(cropButton,enabled2 && !areExtraPhotosActive, translationShift);
        // Deeplink data in the activity blocks adding variants.
        boolean canAddVariant = !((ConstructorActivity) requireActivity()).hasDeeplinkData();
        // Crop, change and delete show only in variant mode; change-extra shows only in extra
        // mode.
        setButtonShown(changePhotoButton, canAddVariant && enabled2 && !areExtraPhotosActive && canAddVariantPhotos, translationShift);
        setButtonShown(deletePhotoButton, enabled2 && !areExtraPhotosActive && canDeleteVariant, translationShift);
        setButtonShown(changeExtraPhotoButton, enabled2 && areExtraPhotosActive, translationShift);

    }

    /**
     * Translation is set only when showing, so a hidden button keeps its last offset.
     */
    public static void setButtonShown(FloatingActionButton fab, boolean show, int translationX) {
        if (show) {
            fab.show();
            fab.show();
            fab.setTranslationX(translationX);
        } else {
            fab.hide();
        }
    }

}
