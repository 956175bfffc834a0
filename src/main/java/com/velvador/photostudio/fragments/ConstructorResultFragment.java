/*
 * Shows the output of the activity's multi-step effect pipeline (a ConstructorModel) for one
 * selected step in the inherited CollageView. Below it sits a bottom steps list hosted by
 * StepsRootPanel. When the mHasTexts flag is set, the list has one extra text-sticker slot after
 * the last real step. selectStep is the central path, and the adapter click, drag, add-text, sync
 * and restore flows all end there: it clamps the index, leaves text mode, picks the result, asks
 * the activity to process a missing step, logs analytics, then refreshes the image, the progress
 * overlay, the title and the menu. The fields mActiveIndex, mInEditTexts, mHasTexts, mInAddText
 * and mPendingAddText are shared by all these paths and saved by Icepick. onViewCreated must run
 * first: it swaps in the activity's model, wires the views and the adapter, and posts the first
 * syncTextMode and selectStep. A long press compares the result with the original photo through an
 * overlay that cross-fades in and out.
 */
package com.velvador.photostudio.fragments;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.photostudio.utils.ErrorHandler;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.ConstructorStepsAdapter;
import com.velvador.photostudio.adapters.DragNDropListener;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.controls.ToolbarActionMode;
import com.velvador.photostudio.events.ConstructorProcessingErrorEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.ConstructorStep;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.glide.GetRequestTarget;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.editor.EditPanel;
import com.velvador.stickers.editor.EmptyRootPanel;
import com.velvador.stickers.editor.PlusControl;
import com.velvador.stickers.editor.PlusEditor;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.SimpleAnimatorListener;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;
import com.velvador.stickers.utils.toast.ToastUtils;
import com.velvador.stickers.view.ResultFloatingActionButtonBehavior;

import icepick.State;

import java.util.HashMap;

/**
 * Reads collageView, plusEditor, editableMasks and doneEnabled from ResultFragment, and casts
 * getActivity() to ConstructorActivity in several places without a check.
 */
public class ConstructorResultFragment extends ResultFragment {
    public static final String LOG_TAG = UtilsCommon.makeLogTag(ConstructorResultFragment.class.getSimpleName());

    /**
     * Starts as an empty model so calls made before onViewCreated see a non-null object;
     * onViewCreated replaces it with the activity's active model.
     */
    public ConstructorModel constructorModel = new ConstructorModel(0);

    @Override
    public void addPostprocessingFlags(HashMap<Postprocessing.Kind, Boolean> flags) {
        // Writes false for this fragment's own kind, chosen by getPostprocessingKind, into the
        // caller's map.
        flags.put(getPostprocessingKind(), false);
    }

    /**
     * The only route to the parent's no-result handling, since this class's own override of
     * onNoResultAction does nothing.
     */
    public void clearBaseState() {
        super.onNoResultAction();
    }

    /**
     * Empty, so when the base class calls onNoResultAction nothing happens; clearBaseState reaches
     * the parent's version explicitly.
     */
    @Override
    public void onNoResultAction()
    {}

    @Override
    public void onCancelled()
    {}

    @Override
    public boolean isReorderingDisabled() {
        return false;
    }

    /**
     * Index of the selected list item. It may equal getStepsSize() when the text slot is selected,
     * so code that needs a real step uses getActiveIndex or getActiveStep.
     */
    @State public int mActiveIndex;

    /**
     * Only read here to fill the variantIndex value of analytics events.
     */
    @State public int mVariantIndex;

    /**
     * True when a text slot follows the last step. selectStep then allows indices up to
     * getStepsSize() instead of getStepsSize() - 1.
     */
    @State public boolean mHasTexts;

    /**
     * True while the text slot is selected; selectStep sets it to mHasTexts && newIndex >=
     * getStepsSize().
     */
    @State public boolean mInEditTexts;

    /**
     * Set by the add_text action. While set it keeps attachPanelWithTitle from opening an action
     * mode and makes updateMenuItems disable the menu.
     */
    @State public boolean mInAddText;

    /**
     * Set when add_text is requested before the last step has a result. The next selectStep that
     * shows a result clears it and replays add_text.
     */
    @State public boolean mPendingAddText;

    /**
     * Last step index logged as construct_result_shown. It starts at -1, so the first shown result
     * is always logged.
     */
    @State public int mAnalyticsLastResultShownIndex = -1;

    /**
     * Bottom panel that owns the steps RecyclerView; it is reused from the child fragment manager
     * when one already exists.
     */
    public StepsRootPanel stepsPanel;

    /**
     * Created lazily and only once by getEditorToolbar.
     */
    public EditPanel.EditorToolbar editorToolbar;

    public View retryButton;

    public ProgressBar progressBar;

    public View progressContainer;

    public ConstructorStepsAdapter stepsAdapter;

    public ImageView overlayImage;

    /**
     * Non-null only while a contextual toolbar is shown; both action mode callbacks reset it to
     * null in onDestroyActionMode.
     */
    public ToolbarActionMode actionMode;

    public TextView progressText;

    /**
     * True while the original photo overlay is shown or fading in. updateTitle then shows the
     * original-photo title.
     */
    public boolean showingOriginal;

    /**
     * Disables the menu when the collage has no drawable yet. In every other case, including a
     * null collageView, it asks for the enabled state, and updateMenuItems can still turn that
     * down.
     */
    @Override
    public void refreshMenuState() {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }

        if (collageView != null && collageView.getImageDrawable() == null) {
            updateMenuItems(false);
        }
        else {
            updateMenuItems(true);
        }
    }

    /**
     * True only when doneEnabled is set and the host is not a ConstructorActivity holding deeplink
     * data.
     */
    @Override
    public boolean canCompleteResult() {
        FragmentActivity activity = getActivity();

        // A host that is not a ConstructorActivity passes the first test, so doneEnabled alone
        // decides.
        return (!(activity instanceof ConstructorActivity) || !((ConstructorActivity) activity).hasDeeplinkData()) && doneEnabled;
    }

    /**
     * Works out two levels: enabled, for the edit_mask item, and shareEnabled, which is stricter,
     * for the share and done items. It then applies them to the activity's toolbar menu, inflating
     * the menu first if needed.
     */
    @Override
    public void updateMenuItems(boolean enabled) {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }

        FragmentActivity activity = getActivity();

        if (!(activity instanceof ConstructorActivity)) {
            return;
        }

        // Even when asked to enable, the menu stays disabled while a sticker is focused, text is
        // being added, no step is visible, or the model is still processing.
        if (enabled && (collageView == null
                || collageView.getFocusedSticker() != null
                || mInAddText
                || constructorModel.getVisibleStepsCount() == 0
                || constructorModel.isCurrentlyProcessing())) {
            enabled = false;
        }

        boolean shareEnabled = false;
        if (enabled) {
            final ConstructorStep step = getActiveStep();
            // Share and done need the active step to be visible (or the text slot to be selected,
            // where there is no step) and a previous result to exist at the clamped active index.
            if (step == null || step.isActive()) {
                ConstructorModel model = constructorModel;

                if (model.getPreviousResultEvent(getActiveIndex()) != null) {
                    shareEnabled = true;
                }
            }
        }

        final ConstructorActivity constructorActivity = (ConstructorActivity) activity;
        Menu toolbarMenu = constructorActivity.getToolbarMenu();

        // The menu is inflated only when something needs to be shown. Disabling an empty menu has
        // nothing to hide, so it returns early.
        if (toolbarMenu == null || toolbarMenu.size() <= 0) {
            if (!enabled) {
                return;
            }

            // Deeplink sessions get the constructor_web menu; otherwise the regular constructor
            // menu is used.
            constructorActivity.inflateToolbarMenu(constructorActivity.hasDeeplinkData()
                    ? R.menu.constructor_web
                    : R.menu.constructor);
            toolbarMenu = constructorActivity.getToolbarMenu();
        }

        // Inflation may still leave no items, so the check is repeated before any lookup.
        if (toolbarMenu == null || toolbarMenu.size() <= 0) {
            return;
        }

        MenuItem item = toolbarMenu.findItem(R.id.menu_share);
        if (item != null) {
            item.setVisible(shareEnabled);
        }

        // Done follows the same shareEnabled rule as share, not the looser enabled flag.
        item = toolbarMenu.findItem(R.id.menu_done);
        if (item != null) {
            item.setVisible(shareEnabled);
        }

        item = toolbarMenu.findItem(R.id.edit_mask);
        if (item != null) {
            // Mask editing only needs the menu to be enabled and at least one editable mask from
            // the current result.
            item.setVisible(enabled && !UtilsCommon.isEmpty(editableMasks));
        }
    }

    /**
     * Opens the effect picker to add a step after the active one. It refuses when the visible-step
     * limit is reached and does nothing while the activity is busy or the active step has no
     * result.
     */
    @Override
    public void onAddEffect(Postprocessing.Kind kind) {
        FragmentActivity activity = getActivity();

        int maxStepsCount = Settings.getConstructorMaxStepsCount(activity);
        // A limit of zero or less means no limit. For example, with a limit of 5 and 5 visible
        // steps, a tip toast is shown and nothing opens.
        if (maxStepsCount > 0) {
            ConstructorModel model = constructorModel;
            if (model != null && model.getVisibleStepsCount() >= maxStepsCount) {
                String message = activity.getString(R.string.constructor_steps_limit_alert, maxStepsCount);
                ToastUtils.makeToast(activity.getApplicationContext(), message, ToastType.TIP).show();
                return;
            }
        }

        // If the text slot is selected, the last real step is selected first, so the new effect
        // starts from a step image and not from the sticker slot.
        if (mInEditTexts) {
            selectStep(constructorModel.getStepsSize() - 1);
        }

        if (activity instanceof ConstructorActivity) {
            ConstructorActivity constructorActivity = (ConstructorActivity) activity;
            int activeIndex = getActiveIndex();
            CollageView view = collageView;
            ConstructorModel model = constructorActivity.getActiveModel();
            // Requires a live activity, a result at the active index and a non-busy activity, so
            // the picker never opens without an input image.
            if (!UtilsCommon.isActivityInvalid(constructorActivity) && model.hasResult(activeIndex)
                    && !constructorActivity.isBusy()) {
                constructorActivity.cancelProcessing();
                // The new step's analytics index is the one after the active step; for example,
                // active index 2 gives 3.
                model.setAnalyticsActiveIndex(activeIndex + 1);
                constructorActivity.mActiveIndex = activeIndex;
                // False marks an added step; the replace action in the contextual menu sets true.
                constructorActivity.mIsEdit = false;
                // The picker's input is the skippable active result found from
                // getLastActiveIndex(activeIndex). When none exists, it uses a result built from
                // the original photo.
                ProcessingResultEvent previousResult = model.getSkippableActiveResult(model.getLastActiveIndex(activeIndex));
                constructorActivity.openEffectPicker(previousResult == null
                                ? constructorActivity.buildOriginalResult(model)
                                : previousResult,
                        Utils.createTransitionBundle(view));
            }
        }
    }

    /**
     * Looks up mActiveIndex without clamping. Callers check the result for null, for example when
     * the text slot is selected.
     */
    public final ConstructorStep getActiveStep() {
        return constructorModel.getStepIfExists(mActiveIndex);
    }

    /**
     * Clamps the text-slot index back to the last real step; for example, 3 steps and mActiveIndex
     * 3 give 2. An empty model gives -1.
     */
    public int getActiveIndex() {
        return Math.min(mActiveIndex, constructorModel.getStepsSize() - 1);
    }

    /**
     * Back is consumed either by closing an open action mode or by clearing a focused sticker. The
     * || means only the first that applies happens on a given press.
     */
    public boolean handleBackPressed() {
        //noinspection ConstantConditions
        return !UtilsCommon.isFragmentInvalid(this) &&
                (closeActionMode() || collageView.clearFocusedSticker());
    }

    /**
     * Leaves text mode if it is active and always pops the editor back to its empty panel.
     */
    public void exitTextMode() {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }

        if (mInEditTexts) {
            ((ConstructorActivity) getActivity()).setTextModels(CollageView.extractTextModels(saveCollageState()));

            mInAddText = false;

            if (stepsAdapter != null) {
                // The add item in the list stays visible only if the model still holds text models
                // after the write-back.
                stepsAdapter.showAddItem = constructorModel.hasTextModels();
                stepsAdapter.notifyDataSetChanged();
            }
        }

        popToEmptyPanel();
    }

    /**
     * Selects a list item and rebuilds everything that depends on it. When the step has no result
     * yet, processing is requested and the progress overlay is shown instead of an image.
     */
    public void selectStep(int newIndex) {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }

        final ConstructorModel model = constructorModel;
        // Clamps the index to the valid range. With 3 steps the range is 0..3 when mHasTexts is
        // set (3 is the text slot) and 0..2 when it is not. An empty model without texts gives 0.
        newIndex = Math.max(0, Math.min(newIndex, model.getStepsSize() - (mHasTexts ? 0 : 1)));
        // Selecting the text slot again while it already shows an image does nothing, so sticker
        // edits are not reloaded.
        if (mActiveIndex == newIndex && mInEditTexts && !UtilsCommon.isEmptyUri(collageView.getImageUri())) {
            return;
        }

        mActiveIndex = newIndex;

        if (stepsAdapter != null) {
            // The list highlight and scroll are updated before the content, even when no result is
            // available.
            stepsAdapter.setActiveIndex(newIndex);
            if (!UtilsCommon.isFragmentInvalid(stepsPanel)) {
                RecyclerView recyclerView = stepsPanel.recyclerView;
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(newIndex);
                }
            }
        }

        // Runs before mInEditTexts is recomputed, so the previous text slot's stickers are saved
        // under the old flag.
        exitTextMode();

        mInEditTexts = mHasTexts && newIndex >= model.getStepsSize();

        // The text slot is drawn on top of the last active step's image; a plain step uses its own
        // index. Both are floored at 0.
        final int clampedIndex = Math.max(0, mInEditTexts ? model.getLastActiveIndex() : newIndex);

        collageView.resetState();

        updateTitle();

        final ProcessingResultEvent result;

        // The text slot takes its base image from getSkippableActiveResult, while a plain step
        // takes its own result through getResult.
        if (mInEditTexts) {
            result = model.getSkippableActiveResult(clampedIndex);
        }
        else {
            result = model.getResult(clampedIndex);
        }

        // No result means the image is cleared and the progress overlay shows. Processing of the
        // step is requested only when no error is recorded; with an error, updateProgressView
        // shows the error text and retry button instead.
        if (result == null) {
            mInAddText = false;
            mInEditTexts = false;
            Throwable error = model.getError(clampedIndex);
            if (error == null) {
                ((ConstructorActivity) getActivity()).processNextStep(clampedIndex);
            }
            mInAddText = mInEditTexts = false;
            updateResultContent(null, null, null, null);
            updateProgressView();
        }
        else {
            Uri uri = result.localUri;
            String trackingInfo = result.trackingInfo;
            // A Bundle of stickers is rebuilt from the model's text models only for the text slot;
            // a plain step shows no stickers.
            final Bundle restoreState = mInEditTexts ? CollageView.textModelsToBundle(model.getTextModels()) : null;
            boolean uriChanged = !UtilsCommon.areEqual(collageView.getImageUri(), uri);

            // The result_shown event is sent only when the shown index or image URI changes.
            // Selecting the same result again therefore logs nothing.
            if (mAnalyticsLastResultShownIndex != newIndex || uriChanged) {
                mAnalyticsLastResultShownIndex = newIndex;

                // The text slot reports the fixed id "text" instead of a step's legacy id.
                final String templateLegacyId = mInEditTexts
                        ? "text"
                        : model.getStepLegacyId(clampedIndex);

                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(getContext());
                EventParams.Builder builder = EventParams.builder();
                builder.add("templateLegacyId", AnalyticsEvent.toAnalyticsValue(templateLegacyId));
                builder.add("stepIndex", Integer.toString(newIndex));
                builder.add("variantIndex", Integer.toString(mVariantIndex));
                builder.add("maxStepsIndex", Integer.toString(model.getAnalyticsMaxStepsIndex()));
                manager.sendEvent("construct_result_shown", builder.getParams(), false);
            }

            // The image is cleared before being set in text mode, or when the URI is unchanged but
            // the tracking info differs, so the collage reloads instead of keeping the old
            // content.
            if (mInEditTexts || !uriChanged && !TextUtils.equals(getTrackingInfo(), trackingInfo)) {
                clearImage();
            }
            String logMessage = "setImage " + uri;
            updateResultContent(uri, restoreState, trackingInfo, EditableMask.getBodyMasks(result));
            updateProgressView();

            // Replays a deferred add_text now that the last step's image is on screen; the flag is
            // cleared first so the replay cannot loop.
            if (mPendingAddText) {
                mPendingAddText = false;
                onMenuOptionSelected(R.id.add_text);
            }
        }

        ((ConstructorActivity) getActivity()).onResultAvailable(result != null);
        // Runs last, because the menu state depends on the image and the flags set above.
        refreshMenuState();
    }

    /**
     * Returns whether an action mode was open, which lets callers treat closing it as having
     * handled the input.
     */
    public boolean closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Derives the progress overlay, retry button, plus button and editor panel from the image, the
     * action mode and the processing state.
     */
    public final void updateProgressView() {
        final boolean emptyUri = UtilsCommon.isEmptyUri(collageView.getImageUri());
        // An error is shown only when no image is present and processing has stopped; during
        // processing the spinner shows instead.
        Throwable error = emptyUri && !constructorModel.isCurrentlyProcessing()
                ? constructorModel.getError(getActiveIndex())
                : null;
        // Face errors hide the retry button, since retrying is not offered for them.
        boolean faceError = error != null && ConstructorProcessingErrorEvent.isFaceException(error);
        // "relax" means an image is shown, no action mode is open (or a sticker is focused) and
        // nothing is processing; only then may the plus button appear.
        boolean relax = !emptyUri && (actionMode == null || collageView.getFocusedSticker() != null) &&
                !constructorModel.isCurrentlyProcessing();

        PlusControl plusBtn = plusEditor.plusControl;
        // A GONE plus button is left alone; otherwise it switches between VISIBLE and INVISIBLE so
        // its layout space is kept.
        if (plusBtn != null && plusBtn.getVisibility() != View.GONE) {
            plusBtn.setVisibility(relax ? View.VISIBLE : View.INVISIBLE);
        }

        if (relax) {
            PlusEditor plusPanel = this.plusEditor;
            ImageButton imageButton = plusPanel.plusControl;
            if (imageButton != null) {
                // A plus button that was faded out is animated back in when the view relaxes.
                if (imageButton.getAlpha() < 1.0f) {
                    plusPanel.animatePlusButton(true);
                }
            }
        }
        else {
            // In any busy or empty state the editor returns to its empty panel.
            popToEmptyPanel();
        }

        progressText.setText(error != null
                ? ErrorHandler.getErrorText(getContext(), error, false)
                : getString(R.string.progress_unknown));
        progressText.setCompoundDrawablesWithIntrinsicBounds(0,
                error != null ? R.drawable.ic_error_gray_large : 0,
                0, 0);
        retryButton.setVisibility(error != null && !faceError ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(error != null ? View.GONE : View.VISIBLE);
        // The whole overlay is visible only while the collage has no image.
        progressContainer.setVisibility(emptyUri ? View.VISIBLE : View.GONE);
    }

    /**
     * The original-photo title has priority. After it comes the text slot, then the active step,
     * and an empty title when neither applies.
     */
    public final void updateTitle() {
        Context context = getContext();

        final String title;

        if (showingOriginal) {
            title = context.getString(R.string.constructor_original_photo);
        }
        else if (mInEditTexts) {
            ConstructorModel model = constructorModel;
            // The text slot's number is the last active step's position plus one; for example,
            // position 2 gives 3. A missing position gives 1.
            Integer pos = model.getActivePosition(model.getLastActiveIndex());
            final int index = pos != null ? pos + 1 : 1;
            title = context.getString(R.string.constructor_title, index, getString(R.string.edit_panel_text));
        }
        else {
            ConstructorStep step = getActiveStep();
            if (step != null) {
                String name = step.title;
                // A step's position is used as-is here. A null position selects the hidden-step
                // title, which has no number.
                Integer pos = constructorModel.getActivePosition(mActiveIndex);
                String stepName = LocalizedString.getLocalized(context, name);
                title = pos != null
                        ? context.getString(R.string.constructor_title, pos, stepName)
                        : context.getString(R.string.constructor_title_invisible, stepName);
            }
            else {
                title = "";
            }
        }

        ((ToolbarActivity) getActivity()).setToolbarTitle(title, 0);
    }

    /**
     * Shows or hides the original photo as an overlay that cross-fades against the collage. A show
     * request with an empty original falls through to the hide path.
     */
    public static void setOriginalVisible(final ConstructorResultFragment fragment, final boolean show) {
        // Hiding when the original is not shown is a no-op, so each touch-up event does not
        // restart fades.
        if (!show && !fragment.showingOriginal) {
            return;
        }

        final ConstructorModel model = fragment.constructorModel;

        final Context context = fragment.getContext();

        final RequestManager glide = Glide.with(fragment);
        // On hide, a load that is still running is cleared, so its listener cannot fade the
        // overlay in after the finger is lifted.
        if (!show) {
            GetRequestTarget target = new GetRequestTarget(fragment.overlayImage);
            Request request = target.getRequest();
            if (request != null && !request.isComplete()) {
                glide.clear(fragment.overlayImage);
            }
        }

        if (show && !model.isOriginalEmpty()) {
            fragment.showingOriginal = true;

            model.getOriginalModel();

            RequestBuilder b;

            // The overlay becomes visible at alpha 0, so the listener can fade it in once the
            // bitmap arrives.
            fragment.overlayImage.setAlpha(0.0f);
            fragment.overlayImage.setVisibility(View.VISIBLE);

            final Uri originalUri = model.getCroppedOriginalUri();
            // The image is loaded at the shared display size, with a signature derived from the
            // URI and with disk caching of the decoded resource.
            final int imageSize = SimpleAsyncImageLoader.getImageSize(context);

            ObjectKey signature = GlideUtils.getSignature(originalUri);
            b = ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) GlideUtils.loadBitmap(glide, originalUri)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .override(imageSize))
                    .dontAnimate())
                    .listener(new RequestListener() {
                        // Returning false leaves the failure to Glide's normal handling; the
                        // overlay then stays invisible at alpha 0.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object o, Target target, boolean b) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object o, Target target, DataSource dataSource, boolean b) {
                            // Returning true tells Glide not to set the image itself. The listener
                            // sets the bitmap, aligns the overlay with the collage's image and
                            // cross-fades the two views.
                            Bitmap bitmap = (Bitmap) resource;
                            fragment.overlayImage.setImageBitmap(bitmap);

                            fragment.collageView.alignOverlay(fragment.overlayImage);
                            fadeView(fragment, fragment.collageView, 0.0f);
                            fadeView(fragment, fragment.overlayImage, 1.0f);
                            return true;
                        }
                    });
            b.signature(signature);
            b.into(fragment.overlayImage);
        }
        else {
            // Fades the collage back in and the overlay out; the fade-out listener in animateAlpha
            // then sets the overlay to GONE.
            fragment.showingOriginal = false;
            fragment.animateAlpha(fragment.collageView, 1.0f);
            fragment.animateAlpha(fragment.overlayImage, 0.0f);
        }

        fragment.updateTitle();
    }

    public static void fadeView(ConstructorResultFragment fragment, View view, float alpha) {
        fragment.animateAlpha(view, alpha);
    }

    private void animateAlpha(View v, float alpha) {
        // A 400 ms fade. Only the overlay's fade to 0 gets a listener that hides it at the end.
        // Every other call passes null, which replaces any earlier listener on that view's
        // animator, so an old hide cannot fire after a later fade-in.
        SimpleAnimatorListener listener = overlayImage == v && alpha == 0.0f
                ? new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                    overlayImage.setVisibility(View.GONE);
                }
            }
        }
                : null;

        v.animate()
                .alpha(alpha)
                .setDuration(400)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(listener)
                .start();
    }

    /**
     * Built once and then reused. It connects the sticker editor's panel changes to this
     * fragment's action mode and steps panel.
     */
    @Override
    public EditPanel.EditorToolbar getEditorToolbar() {
        if (editorToolbar == null) {
            editorToolbar = new EditPanel.EditorToolbar() {
                @Override
                public void attachPanel(EditPanel panel, int id) {}

                @Override
                public void attachPanelWithTitle(EditPanel box, int titleRes) {
                    // While text is being added, no edit action mode is opened over the toolbar.
                    if (mInAddText || UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                        return;
                    }

                    final FragmentActivity activity = getActivity();

                    if (!(activity instanceof ConstructorActivity)) {
                        return;
                    }

                    final ConstructorActivity constructorActivity = (ConstructorActivity) activity;

                    // A contextual toolbar with an empty menu; it only shows a title while a
                    // sticker panel is open.
                    actionMode = new ToolbarActionMode(activity, constructorActivity.getToolbar(),
                            new ActionMode.Callback() {
                                @Override
                                public void onDestroyActionMode(ActionMode mode) {
                                    // Cleared before the validity check, so a detached fragment
                                    // never keeps a stale mode.
                                    actionMode = null;

                                    //noinspection ConstantConditions
                                    if (UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                                        return;
                                    }

                                    constructorActivity.applyStatusBarColor(constructorActivity);
                                    // Closing the mode also unfocuses the sticker, so the editor
                                    // and the plus button return to their idle state.
                                    collageView.clearFocusedSticker();

                                    updateProgressView();
                                }

                                @Override
                                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                    constructorActivity.setDefaultStatusBarColor();
                                    menu.clear();
                                    return true;
                                }

                                @Override
                                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                    return false;
                                }

                                @Override
                                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                    return false;
                                }
                            }, true);

                    ConstructorModel model = constructorModel;

                    Integer pos = model.getActivePosition(model.getLastActiveIndex());
                    // Uses the same numbering as the text-slot title in updateTitle: the last
                    // active position plus one, or 1.
                    final int index = pos != null ? pos + 1 : 1;

                    actionMode.titleView.setText(getString(R.string.constructor_edit_title, index));

                    refreshMenuState();
                }

                @Override
                public void attachRootPanel(EditPanel box) {
                    //noinspection ConstantConditions
                    if (UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                        return;
                    }

                    // Returning to the root panel ends any add-text session.
                    mInAddText = false;

                    if (box instanceof StepsRootPanel) {
                        stepsPanel = (StepsRootPanel) box;
                        if (stepsAdapter != null) {
                            // A root panel that is a StepsRootPanel becomes the steps panel and
                            // gets the adapter, reattaching the list to the new panel instance.
                            stepsPanel.adapter = stepsAdapter;
                            stepsPanel.attachAdapter();
                        }
                    }
                    closeActionMode();

                    refreshMenuState();
                }
            };
        }
        return editorToolbar;
    }

    @Override
    public EmptyRootPanel getRootPanel() {
        // Before onViewCreated has created the steps panel, a fresh plain panel is returned.
        return stepsPanel != null ? stepsPanel : new EmptyRootPanel();
    }

    /**
     * Keeps the text flags in line with the stickers on the collage. It only reacts when the
     * result of mHasTexts changes, and then it moves the selection.
     */
    @Override
    public void syncTextMode() {
        if (collageView == null) {
            return;
        }

        // Stickers present while a plain step is selected mean the user has started adding text,
        // so text mode is entered.
        final boolean addingTexts = !mInEditTexts && collageView.getStickersCount() > 0;
        if (addingTexts) {
            mInEditTexts = true;
        }

        // In text mode the live sticker count decides; outside it, the model's saved text models
        // decide.
        boolean hasTexts = mInEditTexts
                ? collageView.getStickersCount() > 0
                : constructorModel.hasTextModels();

        if (mHasTexts != hasTexts) {
            mHasTexts = hasTexts;

            mInAddText = false;

            if (stepsAdapter != null) {
                stepsAdapter.showAddItem = hasTexts;
                stepsAdapter.notifyDataSetChanged();
            }

            if (mInEditTexts && !hasTexts) {
                // Deleting the last sticker removes the text slot, so the last real step is
                // selected.
                selectStep(constructorModel.getStepsSize() - 1);
            }
            else if (addingTexts) {
                // The first sticker creates the text slot, which is then selected; for example,
                // with 3 steps this is index 3.
                selectStep(constructorModel.getStepsSize());
            }
        }
    }

    @Override
    public void onMenuOptionSelected(int id) {
        // Any menu choice first closes an open action mode.
        FragmentActivity activity = getActivity();

        closeActionMode();

        if (id == R.id.add_text || id == R.id.add_neuro) {
            // Both add actions are logged under the same event, tagged "fx" or "text".
            AnalyticsEvent.logButtonTappedWithAllExtras(activity, "construct_add_effect", id == R.id.add_neuro ? "fx" : "text",
                    null, Integer.toString(mVariantIndex),
                    Integer.toString(constructorModel.getAnalyticsMaxStepsIndex()), null);
        }

        if (id == R.id.add_text) {
            int lastIndex = constructorModel.getStepsSize() - 1;
            // If the last step has no usable result yet, adding text is deferred: the last step is
            // selected and selectStep replays add_text when its image appears.
            if (constructorModel.getSkippableActiveResult(lastIndex) == null) {
                mPendingAddText = true;
                selectStep(lastIndex);
                return;
            }

            // Both flags are set before selectStep, so the text slot is within the clamped range
            // and is entered in add-text state.
            mInAddText = true;
            mHasTexts = true;

            if (stepsAdapter != null) {
                stepsAdapter.showAddItem = true;
                stepsAdapter.notifyDataSetChanged();
            }

            selectStep(constructorModel.getStepsSize());
            refreshMenuState();
        }

        // Every id is passed on to the parent, including add_text after the handling above.
        super.onMenuOptionSelected(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is discarded; this fragment inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_constructor_result, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The progress overlay is refreshed on resume, because processing state may have changed
        // while the fragment was paused.
        updateProgressView();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the adapter is built, because the adapter and all model reads use this
        // instance.
        constructorModel = ((ConstructorActivity) requireActivity()).getActiveModel();

        // Only a first creation reads active_index from the arguments; after recreation the
        // restored mActiveIndex is kept. With no arguments on a first creation, the rest of the
        // setup is skipped.
        if (savedInstanceState == null) {
            final Bundle args = getArguments();
            if (args == null) {
                return;
            }

            mActiveIndex = args.getInt("active_index");
        }

        final ConstructorActivity constructorActivity = (ConstructorActivity) getActivity();

        Context context = getContext();

        Resources resources = context.getResources();

        ImageButton fab = plusEditor.plusControl;

        int right = resources.getDimensionPixelSize(R.dimen.constructor_fab_margin);
        // The plus button's bottom margin is the steps list height plus the side margin; for
        // example, a 96 px list and a 16 px margin give 112 px.
        int bottom = resources.getDimensionPixelSize(R.dimen.constructor_effect_list_height) + right;

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        params.setMargins(0, 0, right, bottom);
        fab.setLayoutParams(params);

        // The button's scroll-linked behavior is turned off, so it stays at the fixed offset set
        // above.
        ResultFloatingActionButtonBehavior behavior = (ResultFloatingActionButtonBehavior) params.getBehavior();
        //noinspection ConstantConditions
        behavior.enabled = false;

        progressContainer = view.findViewById(R.id.progressbar_container);
        progressBar = progressContainer.findViewById(R.id.progressBar);
        Utils.tintProgressBar(context, progressBar);

        progressText = progressContainer.findViewById(R.id.progress_text);

        retryButton = progressContainer.findViewById(R.id.retry_button);
        // Retries processing of the clamped active step, which is the step whose error
        // updateProgressView shows.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                    ((ConstructorActivity) getActivity()).processNextStep(getActiveIndex());
                }
            }
        });

        overlayImage = view.findViewById(R.id.image_overlay);

        // Long press shows the original photo over the result
        collageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (UtilsCommon.isClickBlocked(v)) {
                    return false;
                } else {
                    // The original is shown only when no sticker is focused; the long press is
                    // consumed only in that case.
                    boolean taken = collageView.getFocusedSticker() == null;
                    if (taken) {
                        setOriginalVisible(ConstructorResultFragment.this, true);
                    }
                    return taken;
                }
            }
        });

        // Releasing the touch hides the original photo again
        collageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (UtilsCommon.isClickBlocked(v)) {
                    return false;
                }

                // Lifting, cancelling or leaving the touch hides the original. The listener
                // returns false, so long-press detection and the collage's own touch handling
                // still receive every event.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        setOriginalVisible(ConstructorResultFragment.this, false);
                        break;
                }

                return false;
            }
        });

        Fragment f = null;

        if (!UtilsCommon.isFragmentInvalid(this)) {
            f = getChildFragmentManager().findFragmentById(com.velvador.stickers.R.id.bottom_panel);
        }

        // A panel already registered in the bottom slot, for example after recreation, is reused
        // instead of creating a duplicate.
        if (f instanceof StepsRootPanel) {
            stepsPanel = (StepsRootPanel) f;
        } else {
            stepsPanel = new StepsRootPanel();
        }

        ConstructorStepsAdapter adapter = new ConstructorStepsAdapter(context, constructorModel, mHasTexts, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this))
                    return;

                final int position = holder.getAdapterPosition();
                // -1 is RecyclerView's no-position value for a holder that is being removed; such
                // taps are ignored.
                if (position == -1) {
                    return;
                }

                // Any tap cancels a deferred add_text.
                mPendingAddText = false;

                // Records whether this tap closed an open mode. A re-tap then toggles the mode off
                // instead of reopening it.
                boolean inActionMode = closeActionMode();

                // Only a tap on the already selected item is logged here.
                if (position == mActiveIndex) {
                    String templateLegacyId = mInEditTexts ? "text" : constructorModel.getStepLegacyId(position);
                    AnalyticsEvent.logButtonTappedWithAllExtras(getActivity(), "construct_effect_list", Integer.toString(position),
                            templateLegacyId, Integer.toString(mVariantIndex),
                            Integer.toString(constructorModel.getAnalyticsMaxStepsIndex()),
                            mInEditTexts ? "text_add" : null);
                }

                // A tap on another item selects it. A re-tap on a real step opens the step's
                // contextual menu. A re-tap in text mode or on the text-slot position focuses the
                // first sticker.
                if (position != mActiveIndex) {
                    selectStep(position);
                } else if (!mInEditTexts && position != constructorModel.getStepsSize()) {
                    if (!inActionMode && !constructorModel.isCurrentlyProcessing()) {
                        // The index and step are captured when the mode opens, and all of the menu
                        // actions below apply to them.
                        final int activeIndex = getActiveIndex();
                        final ConstructorStep activeStep = getActiveStep();

                        final ConstructorActivity activity_ = constructorActivity;
                        actionMode = new ToolbarActionMode(activity_, activity_.getToolbar(), new androidx.appcompat.view.ActionMode.Callback() {
                            @Override
                            public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
                                actionMode = null;
                                //noinspection ConstantConditions
                                if (UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                                    return;
                                }

                                activity_.applyStatusBarColor(activity_);
                                updateProgressView();
                            }

                            @Override
                            public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                                activity_.setDefaultStatusBarColor();

                                MenuInflater inflater = mode.getMenuInflater();
                                menu.clear();
                                inflater.inflate(R.menu.constructor_effect_contextual, menu);

                                // Replace is hidden in text mode and when the step before this one
                                // has no usable result, since that result would be the picker's
                                // input.
                                if ((mInEditTexts ||
                                        position > 0
                                            && constructorModel.getSkippableActiveResult(position - 1) == null)) {
                                    MenuItem item = menu.findItem(R.id.replace);
                                    if (item != null) {
                                        //noinspection ConstantConditions
                                        item.setVisible(false);
                                    }
                                }

                                MenuItem item = menu.findItem(R.id.visibility);
                                if (item != null) {
                                    if (mInEditTexts || activeStep == null) {
                                        //noinspection ConstantConditions
                                        item.setVisible(false);
                                    } else {
                                        // The icon and title describe the action to take: show for
                                        // a hidden step, hide for a visible one.
                                        item.setIcon(!activeStep.isActive()
                                                ? R.drawable.ic_visibility_on
                                                : R.drawable.ic_visibility_off);
                                        // Hiding the only visible step is refused below, so its
                                        // icon is dimmed to alpha 90 of 255.
                                        int alpha = activeStep.isActive() && isOnlyActiveStep()
                                                    ? 90
                                                    : 255;
                                        Drawable d = item.getIcon();
                                        if (d != null) {
                                            d.setAlpha(alpha);
                                        }
                                        item.setTitle(!activeStep.isActive()
                                                    ? R.string.constructor_show_effect_hint
                                                    : R.string.constructor_hide_effect_hint);
                                    }
                                }

                                item = menu.findItem(R.id.delete);
                                if (item != null) {
                                    // Delete is dimmed under the same rule, except in text mode,
                                    // where it deletes a sticker.
                                    int alpha = !mInEditTexts && isOnlyActiveStep()
                                            ? 90
                                            : 255;
                                    Drawable d = item.getIcon();
                                    if (d != null) {
                                        d.setAlpha(alpha);
                                    }
                                }

                                return true;
                            }

                            @Override
                            public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                                return false;
                            }

                            @Override
                            public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
                                if (UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                                    return false;
                                }

                                final int itemId = item.getItemId();

                                // The three step actions are logged with the step's position and
                                // legacy id before they are handled.
                                if (itemId == R.id.delete || itemId == R.id.replace || itemId == R.id.visibility) {
                                    String contentKind = itemId == R.id.delete
                                            ? "construct_effect_delete"
                                            : itemId == R.id.replace
                                                    ? "construct_effect_replace"
                                                    : "construct_effect_visibility";
                                    AnalyticsEvent.logButtonTappedWithAllExtras(getActivity(), contentKind, Integer.toString(position),
                                            constructorModel.getStepLegacyId(position), Integer.toString(mVariantIndex),
                                            Integer.toString(constructorModel.getAnalyticsMaxStepsIndex()), null);

                                }

                                if (itemId == R.id.delete) {
                                    if (mInEditTexts) {
                                        // In text mode, delete removes the focused sticker;
                                        // syncTextMode may then drop the text slot and select the
                                        // last step.
                                        collageView.deleteFocusedSticker();

                                        syncTextMode();

                                        collageView.invalidate();
                                    } else if (isOnlyActiveStep()) {
                                        Utils.showToast(getContext(), R.string.constructor_cant_delete_last_active, ToastType.TIP);
                                    }
                                    else {
                                        // The mode is closed before the confirmation dialog is
                                        // shown.
                                        closeActionMode();

                                        final ConstructorActivity activity = activity_;

                                        DeleteDialogFragment.showDeleteDialog(activity, DeleteDialogFragment.Type.CONSTRUCTOR_STEP,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Any button other than the positive one cancels the
                                                        // deletion.
                                                        if (which != DialogInterface.BUTTON_POSITIVE) {
                                                            return;
                                                        }

                                                        if (UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)
                                                                || UtilsCommon.isActivityInvalid(activity)) {
                                                            return;
                                                        }

                                                        ConstructorModel model = activity.getActiveModel();
                                                        String stepLegacyId = model.getStepLegacyId(activeIndex);
                                                        int variantIndex = activity.mActiveVariantIndex;
                                                        int maxStepsIndex = model.getAnalyticsMaxStepsIndex();
                                                        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
                                                        EventParams.Builder builder = EventParams.builder();
                                                        builder.add("templateLegacyId", AnalyticsEvent.toAnalyticsValue(stepLegacyId));
                                                        builder.add("stepIndex", Integer.toString(activeIndex));
                                                        builder.add("variantIndex", Integer.toString(variantIndex));
                                                        builder.add("maxStepsIndex", Integer.toString(maxStepsIndex));
                                                        manager.sendEvent("construct_effect_delete", builder.getParams(), false);

                                                        // The step is deleted from every variant that has
                                                        // it, so step indices stay aligned across variants.
                                                        for (ConstructorModel variant : activity.mVariants) {
                                                            if (variant.hasStep(activeIndex)) {
                                                                variant.deleteStep(activeIndex);
                                                            }
                                                        }
                                                        // The activity is told to land on the previous step,
                                                        // floored at 0, and then rebuilds its content.
                                                        activity.mTargetIndex = Math.max(0, activeIndex - 1);
                                                        activity.refreshContent();
                                                    }
                                                });
                                    }
                                    return true;
                                }

                                if (itemId == R.id.replace) {
                                    closeActionMode();
                                    ConstructorModel model = activity_.getActiveModel();
                                    if (!UtilsCommon.isActivityInvalid(activity_) && !activity_.isBusy()) {
                                        model.setAnalyticsActiveIndex(activeIndex);
                                        activity_.mActiveIndex = activeIndex;
                                        // True marks this as replacing the step at activeIndex;
                                        // the picker's input is the usable result before it, or
                                        // the original photo.
                                        activity_.mIsEdit = true;
                                        ProcessingResultEvent previousResult = model.getSkippableActiveResult(activeIndex - 1);
                                        activity_.openEffectPicker(previousResult == null
                                                        ? activity_.buildOriginalResult(model)
                                                        : previousResult,
                                                Utils.createTransitionBundle(null));
                                    }
                                    return true;
                                }

                                if (itemId == R.id.visibility) {
                                    if (activeStep == null) {
                                        closeActionMode();
                                        return false;
                                    }

                                    // Making a hidden step visible counts against the visible-step
                                    // limit; hiding never does.
                                    if (!activeStep.isActive()) {
                                        int maxStepsCount = Settings.getConstructorMaxStepsCount(getContext());
                                        if (maxStepsCount > 0) {
                                            ConstructorModel model = constructorModel;
                                            if (model != null && model.getVisibleStepsCount() >= maxStepsCount) {
                                                Utils.showToastText(activity_,
                                                        activity_.getString(R.string.constructor_steps_limit_alert, maxStepsCount),
                                                        ToastType.TIP);
                                                return false;
                                            }
                                        }
                                    }

                                    // isOnlyActiveStep requires the step to be visible, so only
                                    // hiding the last visible step is refused here.
                                    if (isOnlyActiveStep()) {
                                        Utils.showToast(getContext(), R.string.constructor_cant_hide_last_active, ToastType.TIP);
                                    } else {
                                        closeActionMode();
                                        // Toggle visibility
                                        boolean visible = !activeStep.isActive();
                                        if (!UtilsCommon.isActivityInvalid(activity_)) {
                                            boolean changed = false;
                                            for (ConstructorModel variant : activity_.mVariants) {
                                                // The non-short-circuit |= applies the change to
                                                // every variant, even after one has already reported
                                                // a change.
                                                changed |= variant.changeStepVisibility(activeIndex, visible);
                                            }
                                            if (changed) {
                                                activity_.refreshContent();
                                            }
                                        }
                                    }
                                    return true;
                                }

                                // Items not handled above close the mode and report that they were
                                // not handled.
                                closeActionMode();
                                return false;
                            }

                            private boolean isOnlyActiveStep() {
                                // True when this step is visible and no other step is visible.
                                return activeStep != null && constructorModel.getVisibleStepsCount() <= 1 && activeStep.isActive();
                            }
                        }, true);

                        Integer pos = constructorModel.getActivePosition(position);
                        final int index = pos != null ? pos : -1;

                        // A step without a position is hidden and gets a title without a number.
                        String title = pos == null
                                ? getString(R.string.constructor_edit_hidden_title)
                                : getString(R.string.constructor_edit_title, index);

                        actionMode.titleView.setText(title);

                        // With actionMode now set, the plus button hides unless a sticker is
                        // focused.
                        updateProgressView();
                    }
                } else {
                    CollageView h = collageView;

                    // In text mode, a re-tap focuses the first sticker, if any, without the second
                    // focus option.
                    if (!h.stickers.isEmpty()) {
                        h.focusSticker(h.stickers.first(), false);
                        h.invalidate();
                    }
                }
            }
        });

        stepsAdapter = adapter;
        stepsAdapter.dragListener = new DragNDropListener() {
            @Override
            public void onItemMoved(int from, int to) {
                if (UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                    return;
                }

                if (!UtilsCommon.isActivityInvalid(constructorActivity)) {
                    boolean moved = false;
                    for (ConstructorModel variant : constructorActivity.mVariants) {
                        if (variant.getStepsSize() > from && variant.getStepsSize() > to) {
                            moved |= variant.moveStep(from, to);
                        }
                    }
                    if (moved) {
                        constructorActivity.refreshContent();
                    }
                }
                selectStep(to);
            }

            @Override
            public boolean refusesMove(int from, int to) {
                // No move is ever refused.
                return false;
            }
        };
        stepsAdapter.setActiveIndex(mActiveIndex);

        stepsPanel.adapter = stepsAdapter;
        // Attaching here covers the case where the panel's view already exists; otherwise the
        // panel's onCreateView attaches it.
        stepsPanel.attachAdapter();

        updateTitle();

        // Deferred to the collage view's message queue so both calls run after onViewCreated
        // returns. syncTextMode runs first so mHasTexts is known before selectStep clamps the
        // restored index.
        collageView.post(new Runnable() {
            @Override
            public void run() {
                if (UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                    return;
                }

                syncTextMode();
                selectStep(mActiveIndex);
            }
        });
    }

    @Override
    public Postprocessing.Kind getPostprocessingKind() {
        FragmentActivity activity = getActivity();

        // A ConstructorActivity that is not an effects-only deeplink gets CONSTRUCTOR_ALL; any
        // other host gets CONSTRUCTOR_EFFECTS.
        return activity instanceof ConstructorActivity && !((ConstructorActivity) activity).isEffectsOnlyDeeplink()
                ? Postprocessing.Kind.CONSTRUCTOR_ALL
                : Postprocessing.Kind.CONSTRUCTOR_EFFECTS;
    }

    /**
     * Bottom panel holding the steps list. The fragment may set the adapter before or after this
     * panel's view exists, so both sides call attachAdapter and the later call does the attaching.
     */
    public static class StepsRootPanel extends EmptyRootPanel {
        @Override
        public int getTitleRes() {
            return R.string.empty_string;
        }

        public ConstructorStepsAdapter adapter;

        public RecyclerView recyclerView;

        @Override
        public int getLayoutRes() {
            return R.layout.constructor_steps_panel;
        }

        @Override
        public Bundle getCollageState() {
            // This panel holds no collage state of its own.
            return null;
        }

        @Override
        public FragmentTransaction addToTransaction(FragmentTransaction transaction) {
            //noinspection ConstantConditions
            return transaction;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            ToolbarActivity activity = (ToolbarActivity) requireActivity();

            recyclerView = v.findViewById(R.id.steps_panel);

            RecyclerView.RecycledViewPool pool = activity.getRecycledViewPool();
            // Shares the activity's pool of recycled item views.
            recyclerView.setRecycledViewPool(pool);

            // No item animator, so changed items are redrawn without change animations.
            recyclerView.setItemAnimator(null);

            MaterialShapeDrawable background = MaterialShapeDrawable.createWithElevationOverlay(requireContext(),
                    UtilsCommon.dpToPx(3));
            recyclerView.setBackground(background);

            attachAdapter();

            return v;
        }

        public final void attachAdapter() {
            // Returns when the view or adapter is missing, or when this adapter is already
            // attached. The last check keeps a second ItemTouchHelper from being added to the same
            // list.
            if (recyclerView == null
                    || adapter == null
                    || recyclerView.getAdapter() == adapter
                    || UtilsCommon.isFragmentInvalid(this)) {
                return;
            }

            // Enable DnD
            ItemTouchHelper dndHelper = new ItemTouchHelper(adapter.touchCallback);
            // Drag-and-drop uses the adapter's touch callback, which ends up calling the
            // fragment's dragListener.
            dndHelper.attachToRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
        }
    }
}
