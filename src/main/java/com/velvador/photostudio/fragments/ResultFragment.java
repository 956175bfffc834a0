/*
 * Shows a processed photo, GIF or video result in a sticker collage editor and offers further
 * steps on it: adding text, or opening postprocessing for an art style or an animation.
 * onCreateView reads the Bundle built by createArguments. onViewCreated then wires the views, a
 * video player for video results, the add-action popup and a loader whose result updates which
 * postprocessing kinds are offered. mHasPostprocessingMap, isAnimated and isAddTextAllowed
 * together decide the plus-menu actions and the host toolbar items, and updateResultContent swaps
 * in a new result later. Analytics events are sent when the screen is shown, on text edits and on
 * effect taps.
 */
package com.velvador.photostudio.fragments;

import android.annotation.TargetApi;
import com.velvador.photostudio.activities.ToolbarActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.events.ProcessingErrorEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.exceptions.CouldNotOpenImageException;
import com.velvador.photostudio.exceptions.ExternalStorageAbsent;
import com.velvador.photostudio.loaders.PostprocessingCheckerLoader;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.glide.Crop;
import com.velvador.photostudio.utils.video.VideoPlayerFactory;
import com.velvador.photostudio.utils.video.VideoPlayerFactory$SimplePlayerEventsListener;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.WatermarkStickerDrawable;
import com.velvador.stickers.editor.EditPanel;
import com.velvador.stickers.editor.EditorAction;
import com.velvador.stickers.editor.PlusEditor;
import com.velvador.stickers.editor.Popups;
import com.velvador.stickers.fragments.AbsEditorFragment;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.IStickerAnalyticsTracker;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import unnamed.ResultTutorialTitleClickListener;
import unnamed.DelayedStartupRunnable;
import unnamed.StringUtils;
import unnamed.TextAddHintRunnable;
import unnamed.TutorialStarter;

/**
 * Serves as its own loader callback for the postprocessing check and as the plus editor's text
 * listener, which onCreateView registers.
 */
public class ResultFragment extends AbsEditorFragment implements LoaderManager.LoaderCallbacks<Set<Postprocessing.Kind>>, PlusEditor.OnTextAddRemovedListener {
    public static final String logTag = UtilsCommon.getTag(ResultFragment.class.getSimpleName());

    /**
     * Bundle keys written by createArguments and read back in onCreateView, onViewCreated,
     * getTrackingInfo, updateResultContent and onImageLoadFailed.
     */
    private static final String argTemplate = TemplateModel.EXTRA;
    private static final String argTrackingInfo = "result_tracking_info";
    private static final String argFaceFound = "result_face_found";
    private static final String argImageUri = "EXTRA_IMAGE_URI";
    private static final String argCrops = CropNRotateModel.TAG;
    private static final String argMasks = EditableMask.EXTRA;
    private static final String argSessionId = "session_id";
    private static final String argLastEffectId = "last_effect_id";
    private static final String argHasNonV4Effects = "has_result_non_v4_effects";
    private static final String argEffectSteps = "effect_steps";
    private static final String argCollage = "EXTRA_COLLAGE";

    /**
     * Identifies the postprocessing checker loader; onLoadFinished ignores results that carry any
     * other id.
     */
    private static final int POSTPROCESSING_CHECKER_LOADER_ID = 1072204570;

    public View bottomPanel;
    public ViewGroup collageContainer;
    /**
     * Bottom margin in pixels given to the collage container while stickers exist; see
     * updateBottomMargin.
     */
    public int editPanelSmallHeight;
    /**
     * Same view as the superclass collageView, assigned in onViewCreated; it is null before that,
     * and several methods check for this.
     */
    public CollageView stickersView;
    public View shadowView;

    public Popups popups;
    /**
     * True only when the host is ResultActivity or ConstructorActivity; otherwise the plus control
     * is hidden and stickers cannot be edited.
     */
    public boolean isEditable;
    public boolean allowAddText;

    /**
     * Set in onResume and cleared in onPause; trackResultShown does nothing while it is false.
     */
    public boolean isResumed;

    public Uri imageUri;
    public TemplateModel template;
    public String trackingInfo;
    public CropNRotateModel[] cropModels;
    public ArrayList<EditableMask> editableMasks;
    public int lastEffectId;
    public ArrayList<CompositionStep> effectSteps;
    /**
     * Face-found value from the arguments, passed to the Settings lookup and to the checker
     * loader.
     */
    public int faceFound;

    /**
     * Tells which postprocessing kinds are offered. Keys come from addPostprocessingFlags, values
     * come from Settings and later from the loader, and the map is saved across recreation.
     */
    @State
    public HashMap<Postprocessing.Kind, Boolean> mHasPostprocessingMap = new HashMap<>();

    /**
     * Saved so that the result_screen_shown event and the startup hints run once per screen, not
     * again after recreation.
     */
    @State
    public boolean mResultScreenShown = false;

    /**
     * Static, so shared by all instances; it remembers the task that has already shown the startup
     * prompt.
     */
    public static int lastTaskId = - 1;
    public boolean showTutorial;
    public boolean isNewTask;
    /**
     * Set when template text was added on first display; it triggers the delayed text hint in
     * trackResultShown.
     */
    public boolean needsDelayedText;
    public boolean isVideoResult;
    /**
     * True for both video and GIF results; an animated result never offers effects or GIF
     * postprocessing.
     */
    public boolean isAnimated;
    public VideoPlayerManager videoPlayerManager;
    public PopupWindow popupWindow;

    /**
     * Player volume, saved with the instance state; trackResultShown sets it to 1.0.
     */
    @State
    public float mVolume;
    /**
     * Set by onTextStickerDeleted so that the next onTextLengthChanged skips its event; every
     * length change clears it again.
     */
    public boolean textAddInProgress = false;

    public EditPanel.EditorToolbar editorToolbar;

    /**
     * Packs all inputs into the Bundle this fragment reads. The collage bundle goes under its own
     * key, and its presence later decides whether template text is added in onViewCreated.
     */
    public static Bundle createArguments(double sessionId,
                                            TemplateModel template,
                                            Uri image,
                                            String trackingInfo,
                                            Bundle bundle,
                                            int faceFound,
                                            AdType adType,
                                            CropNRotateModel[] cropNRotateModels,
                                            ArrayList<EditableMask> editableMasks, int lastEffectId, boolean hasNonV4Effects, ArrayList<CompositionStep> effectSteps) {
        Bundle args = new Bundle();
        args.putDouble(argSessionId, sessionId);
        args.putParcelable(argTemplate, template);
        args.putParcelable(argImageUri, image);
        args.putString(argTrackingInfo, trackingInfo);
        args.putInt(argFaceFound, faceFound);
        args.putParcelable(AdType.EXTRA, adType);
        args.putParcelableArray(argCrops, cropNRotateModels);
        args.putParcelable(argCollage, bundle);
        args.putParcelableArrayList(argMasks, editableMasks);
        args.putInt(argLastEffectId, lastEffectId);
        args.putBoolean(argHasNonV4Effects, hasNonV4Effects);
        args.putParcelableArrayList(argEffectSteps, effectSteps);
        return args;
    }

    /**
     * Seeds the map's keys. Only keys present here are ever checked or updated, so a kind missing
     * from this map is never offered.
     */
    public void addPostprocessingFlags(HashMap<Postprocessing.Kind, Boolean> map) {
        map.put(Postprocessing.Kind.EFFECTS, false);
        map.put(Postprocessing.Kind.GIF, false);
    }

    public void postDelayedStartup() {
        // Runs the startup prompt one second after posting, on the collage view's message queue.
        stickersView.postDelayed(new DelayedStartupRunnable(this), 1000);
    }

    /**
     * Effects are offered only for a still result that shouldPostprocess accepts and whose kind is
     * flagged available; for a GIF or video result this gives false whatever the map holds.
     */
    public boolean hasEffectsResult() {
        return !isAnimated && ProcessingResultEvent.shouldPostprocess(template, effectSteps) && hasPostprocessing(getPostprocessingKind());
    }

    /**
     * Same rule as hasEffectsResult, but checked against the GIF kind.
     */
    public boolean hasGifResult() {
        return !isAnimated && ProcessingResultEvent.shouldPostprocess(template, effectSteps) && hasPostprocessing(Postprocessing.Kind.GIF);
    }

    /**
     * Kind used for the art-style action; a subclass can override it.
     */
    public Postprocessing.Kind getPostprocessingKind() {
        return Postprocessing.Kind.EFFECTS;
    }

    public boolean isAddTextAllowed() {
        return allowAddText;
    }

    /**
     * The field takes precedence and the arguments are the fallback; null comes back when neither
     * holds a value.
     */
    public String getTrackingInfo() {
        if (trackingInfo != null) {
            return trackingInfo;
        }
        Bundle bundle = getArguments();
        return bundle == null ? null : bundle.getString(argTrackingInfo);
    }

    public void updateResultContent(Uri resultImage, Bundle bundle, String trackingInfo, ArrayList<EditableMask> editableMasks) {
        // trackingInfo must be set before loadImage, because ExtendedAsyncImageLoader builds its
        // cache key from this field.
        this.trackingInfo = trackingInfo;
        this.editableMasks = editableMasks;

        loadImage(resultImage, bundle);

        // Writing the value into the arguments keeps it if the fragment is rebuilt from its
        // arguments.
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putString(argTrackingInfo, trackingInfo);
        }

        // The image load above starts even when the views are gone; everything after this point
        // needs stickersView and collageContainer.
        if (UtilsCommon.isFragmentInvalid(this) || stickersView == null) {
            return;
        }

        // Compared before imageUri is overwritten; when the URI is unchanged, the current player
        // is kept and no new one is created.
        boolean resultVideoEquals = UtilsCommon.isEqual(resultImage, imageUri);

        boolean prevIsVideo = isVideoResult;
        imageUri = resultImage;
        String filePath = AppHelpers.getExtension(resultImage);

        // Assigns isVideoResult inside the expression. A video sets both flags and skips the GIF
        // check, a GIF leaves isVideoResult false and sets isAnimated, and any other file clears
        // both.
        isAnimated = (isVideoResult = AppHelpers.isVideoExtension(filePath)) || AppHelpers.isGifExtension(filePath);

        // A different result always drops the old player, whether or not the new result is a
        // video.
        if (videoPlayerManager != null && ! resultVideoEquals) {
            videoPlayerManager.release();
            videoPlayerManager = null;
        }

        // The hidden preview layout goes in at index 0 so it draws beneath the collage. It is
        // added only on a switch from non-video to video and removed only on the reverse, so
        // repeated updates do not stack copies.
        if (isVideoResult && !prevIsVideo) {
            LayoutInflater inflater = getLayoutInflater();
            collageContainer.addView(inflater.inflate(R.layout.hidden_video_preview, collageContainer, false), 0);
        } else if (prevIsVideo && !isVideoResult) {
            PlayerView videoView = collageContainer.findViewById(R.id.videoView);
            collageContainer.removeView(videoView);
        }

        Activity activity = this.getActivity();

        // The player lets the collage paint its background only while playing, through setPlaying;
        // the validity check covers callbacks that arrive after the fragment is gone.
        if (isVideoResult && !resultVideoEquals) {
            PlayerView videoView = collageContainer.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            videoPlayerManager = new VideoPlayerManager(getLifecycle(), activity, videoView, imageUri, mVolume, new VideoPlayerFactory$SimplePlayerEventsListener() {
                @Override
                public void setPlaying(boolean playing) {
                    if (UtilsCommon.isFragmentInvalid(ResultFragment.this)) {
                        return;
                    }
                    stickersView.setDrawBackground(playing);
                }
            });
        }
        updateEditorActions();

        Window window = activity.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // Zoom is turned off for videos, matching onViewCreated.
        stickersView.setSupportZoom(! isVideoResult);
        stickersView.setStickersEditable(true);

        if (shadowView != null) {
            shadowView.setVisibility(View.VISIBLE);
        }
        // refreshIcon can change the control, so the actions are rebuilt once more after it.
        if (plusEditor.plusControl != null) {
            plusEditor.plusControl.refreshIcon();
            updateEditorActions();
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing key counts as false, so a kind that addPostprocessingFlags never seeded reads as
     * unavailable.
     */
    public final boolean hasPostprocessing(Postprocessing.Kind kind) {
        Boolean value = mHasPostprocessingMap.get(kind);
        return value != null && value;
    }

    /**
     * Shows or hides the host toolbar items for the current result; it acts only inside a
     * ResultActivity.
     */
    public void updateMenuItems(boolean resultPresent) {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }
        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            // A result counts as present only when the collage view exists and no sticker is
            // focused, so editing a sticker hides the result actions.
            if (resultPresent) {
                resultPresent = !(stickersView == null || stickersView.getFocusedSticker() != null);
            }
            ResultActivity resultActivity = (ResultActivity)activity;
            Menu menu = resultActivity.getToolbarMenu();
            // The menu is inflated lazily, and only when there is something to show; with no
            // result and an empty menu the method stops here.
            if (menu == null || menu.size() <= 0) {
                if (! resultPresent) {
                    return;
                }
                resultActivity.inflateToolbarMenu(R.menu.result);
                menu = resultActivity.getToolbarMenu();
            }
            if (menu == null || menu.size() <= 0) {
                return;
            }
            MenuItem item;

            item = menu.findItem(R.id.download);
            if (item != null) {
                item.setVisible(resultPresent);
            }
            item = menu.findItem(R.id.menu_share);
            if (item != null) {
                item.setVisible(resultPresent);
            }
            item = menu.findItem(R.id.more);
            if (item != null) {
                item.setVisible(resultPresent);
            }
            item = menu.findItem(R.id.edit_mask);
            if (item != null) {
                // Mask editing needs at least one editable mask.
                item.setVisible(resultPresent && !UtilsCommon.isEmpty(editableMasks));
            }
            item = menu.findItem(R.id.edit_combo);
            if (item != null) {
                item.setVisible(resultPresent && resultActivity.shouldShowConstructor());
            }
            item = menu.findItem(R.id.result_draw);
            if (item != null) {
                if (resultPresent) {
                    requireContext();
                }
                item.setVisible(false);
            }
        }
    }

    /**
     * Drops the image reference and cancels any pending Glide load into the collage view.
     */
    public void clearImage() {
        if (stickersView == null) {
            return;
        }
        stickersView.setImageUri(null);
        Glide.with(this).clear(stickersView);
    }

    /**
     * Logs the effect tap, then opens PostprocessingActivity for the given kind with a
     * shared-element transition of the collage.
     */
    public void onAddEffect(Postprocessing.Kind kind) {
        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            String templateId = template.getProcessingLegacyId();
            // Locale.US keeps the lowercase mapping independent of the device locale, so EFFECTS
            // always becomes effects and GIF becomes gif; the type is COMBO for a composition and
            // FX otherwise.
            String from = kind.name().toLowerCase(Locale.US);
            String trackingInfo = getTrackingInfo();
            AnalyticsEvent.PostprocessingSourceType type = template instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX;
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
            EventParams.Builder builder = StringUtils.buildParams("templateLegacyId", templateId, "from", from);
            builder.putObject("trackingInfo", trackingInfo);
            builder.putObject("type", type.value);
            manager.sendEvent("postprocessing_filter_button_tapped", builder.getParams(), false);

            ResultActivity resultActivity = (ResultActivity)activity;
            // The screen opens only for a live activity that holds a result and a template and has
            // not yet saved its state; otherwise only the analytics event goes out.
            if (!UtilsCommon.isActivityInvalid(resultActivity) && resultActivity.hasResult() && resultActivity.mTemplate != null && !resultActivity.isStateSaved()) {
                resultActivity.markLaunched();
                Intent intent = PostprocessingActivity.createIntent(resultActivity, resultActivity.mResultEvent, resultActivity.mTemplate,
                        resultActivity.getCollageBundle(), kind, resultActivity.mAdType, true);
                ToolbarActivity.withThemeExtra(resultActivity, intent);
                Pair[] sharedElements = null;
                View collage = resultActivity.findViewById(R.id.collageView);
                // The add button is made transparent so it does not show during the transition;
                // without the collage view, the transition runs with no shared elements.
                if (collage != null) {
                    View addButton = resultActivity.findViewById(com.google.android.material.R.id.add);
                    if (addButton != null) {
                        addButton.setAlpha(0f);
                    }
                    sharedElements = new Pair[]{new Pair<>(collage, "collage")};
                }
                Bundle options = Utils.makeTransitionBundle(resultActivity, sharedElements);
                resultActivity.startActivityForResult(intent, 51967, options);
            }
        }
    }

    /**
     * Rebuilds the plus menu from the three availability checks; nothing happens before
     * onViewCreated sets popups.
     */
    public void updateEditorActions() {
        if (popups == null) {
            return;
        }
        boolean hasText = isAddTextAllowed();
        boolean hasEffects = hasEffectsResult();
        boolean hasGif = hasGifResult();

        // The editor is hidden when the host is not editable or there is nothing to add; for
        // example, an animated result with text disabled hides it.
        boolean hideEditor = !isEditable || (!hasText && !hasEffects && !hasGif);

        // The XOR is true only when the wanted state differs from the current one, so visibility
        // changes only when it must.
        if (plusEditor.plusControl != null && hideEditor ^ (plusEditor.plusControl.getVisibility() == View.GONE)) {
            plusEditor.plusControl.setVisibility(hideEditor ? View.GONE : View.VISIBLE);
        }

        // The order here decides the slot order: text, then art style, then animation.
        ArrayList<EditorAction> actions = new ArrayList<>(4);
        if (hasText) {
            actions.add(new EditorAction(R.id.add_text, R.string.add_text, R.drawable.stckr_ic_add_text));
        }
        if (hasEffects) {
            actions.add(new EditorAction(R.id.add_neuro, R.string.add_art_style, R.drawable.stckr_ic_magic_wand));
        }
        if (hasGif) {
            actions.add(new EditorAction(R.id.add_gif, R.string.add_animate, R.drawable.stckr_ic_gif_animation));
        }
        popups.actions.clear();
        popups.actions.addAll(actions);
        // Unused action slots are hidden
        for (int i = 0; i < popups.addActions.length; i++) {
            FloatingActionButton button = popups.addActions[i];
            TextView label = popups.addActionsLabels[i];
            // Action i fills button i, and actions beyond the number of buttons get no slot.
            if (i < actions.size()) {
                EditorAction action = actions.get(i);
                button.setImageResource(action.iconRes);
                label.setText(action.titleRes);
            } else {
                button.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            }
        }
        // With exactly one action, the popup switches to single-action mode.
        if (actions.size() == 1) {
            popups.setSingleActionMode();
        }
    }

    @Override
    public void onEditorBackStackChanged() {
        updateBottomMargin();
    }

    @Override
    public void onMenuOptionSelected(int actionId) {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }
        // Only the two postprocessing actions are handled here: add_gif maps to GIF, add_neuro to
        // EFFECTS, and every other id goes to the superclass.
        if (actionId == R.id.add_neuro || actionId == R.id.add_gif) {
            onAddEffect(actionId == R.id.add_gif ? Postprocessing.Kind.GIF : Postprocessing.Kind.EFFECTS);
        } else {
            super.onMenuOptionSelected(actionId);
        }
    }

    @Override
    public void onTextStickerDeleted() {
        textAddInProgress = true;
    }

    /**
     * Sets up the host toolbar for the result screen and does nothing outside a ResultActivity;
     * onAttach and onActivityCreated both call it.
     */
    public final void setupToolbar() {
        Activity activity = getActivity();
        if (! (activity instanceof ResultActivity)) {
            return;
        }
        Window window = activity.getWindow();
        // ADJUST_NOTHING stops the window from resizing or panning when the keyboard opens.
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        ResultActivity resultActivity = (ResultActivity)activity;
        resultActivity.clearToolbarMenu();
        resultActivity.setToolbarTitle(R.string.result_title);
        resultActivity.showIconButton(R.drawable.ic_back);
        resultActivity.setMenuItemClickListener(menuItemClickListener);
        resultActivity.setMenuCallback(menuCallback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setupToolbar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments is used without a null check, so the fragment must be created with
        // arguments such as those from createArguments.
        Bundle arguments = getArguments();
        template = arguments.getParcelable(argTemplate);
        trackingInfo = arguments.getString(argTrackingInfo);
        faceFound = arguments.getInt(argFaceFound);
        imageUri = arguments.getParcelable(argImageUri);
        String filePath = AppHelpers.getExtension(imageUri);
        // Same flag derivation as in updateResultContent.
        isAnimated = (isVideoResult = AppHelpers.isVideoExtension(filePath)) || AppHelpers.isGifExtension(filePath);
        cropModels = Utils.getParcelableArrayFromBundle(arguments, argCrops, CropNRotateModel[].class);
        editableMasks = arguments.getParcelableArrayList(argMasks);
        // -1 when absent; it is passed to the Settings lookup and to the checker loader.
        lastEffectId = arguments.getInt(argLastEffectId, -1);
        effectSteps = arguments.getParcelableArrayList(argEffectSteps);

        allowAddText = Settings.isAllowAddText(requireContext());
        // Routes the plus editor's text add, edit and length callbacks to this fragment.
        plusEditor.textListener = this;

        return inflater.inflate(com.velvador.stickers.R.layout.stckr_fragment_abs_editor, container, false);
    }

    @TargetApi(23)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseActivity activity = (BaseActivity)getActivity();
        Bundle arguments = getArguments();

        needsDelayedText = false;
        // Only a fresh start computes availability from Settings; after recreation the saved map
        // is kept until the loader refreshes it.
        if (savedInstanceState == null) {
            addPostprocessingFlags(mHasPostprocessingMap);
            // A kind is available when Settings returns a non-empty tab list for it; replacing
            // values of existing keys does not disturb the keySet iteration.
            for (Postprocessing.Kind k : mHasPostprocessingMap.keySet()) {
                mHasPostprocessingMap.put(k, !UtilsCommon.isNullOrEmpty(Settings.getPostprocessingTabs(activity, k, lastEffectId, faceFound, false)));
            }
        }

        shadowView = view.findViewById(R.id.shadow);
        bottomPanel = view.findViewById(R.id.bottom_panel);

        collageContainer = view.findViewById(R.id.collageViewContainer);
        editPanelSmallHeight = getResources().getDimensionPixelOffset(R.dimen.stckr_edit_panel_small_height);

        // The video preview must be in the container before its PlayerView is looked up below.
        if (isVideoResult) {
            LayoutInflater inflater = getLayoutInflater();
            collageContainer.addView(inflater.inflate(R.layout.hidden_video_preview, collageContainer, false), 0);
        }

        stickersView = collageView;
        if (isVideoResult) {
            PlayerView videoView = collageContainer.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            videoPlayerManager = new VideoPlayerManager(getLifecycle(), activity, videoView, imageUri, mVolume, new VideoPlayerFactory$SimplePlayerEventsListener() {
                @Override
                public void setPlaying(boolean playing) {
                    if (UtilsCommon.isFragmentInvalid(ResultFragment.this)) {
                        return;
                    }
                    stickersView.setDrawBackground(playing);
                }
            });
        }

        // popups must be set before updateEditorActions, which returns early while it is null.
        popups = plusEditor.popups;
        isEditable = activity instanceof ResultActivity || activity instanceof ConstructorActivity;

        updateEditorActions();

        isNewTask = false;

        if (isEditable) {
            stickersView.setSupportZoom(! isVideoResult);

            // The startup prompt is armed only with more than one add action, on a fresh start,
            // and once per task. The first result in a task records lastTaskId, so later results
            // in that task leave isNewTask false.
            if (popups.getAddActionCount() > 1 && savedInstanceState == null) {
                int taskId = activity.getTaskId();
                if (taskId != lastTaskId) {
                    isNewTask = true;
                    lastTaskId = taskId;
                }
            }

            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        } else {
            // A read-only host gets no sticker edits and no zoom, and the editor chrome is hidden.
            stickersView.setStickersEditable(false);
            stickersView.setSupportZoom(false);
            if (shadowView != null) {
                shadowView.setVisibility(View.GONE);
            }
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
        }

        // Template text is added only on a fresh start and only when the arguments carry no
        // collage bundle.
        if (savedInstanceState == null && arguments.getBundle(argCollage) == null) {
            if (template instanceof CompositionModel && ((CompositionModel)template).hasTextModels()) {
                stickersView.addTextModels(((CompositionModel) template).textModels);

                // When text adding is off, the template text stays fixed because its stickers
                // cannot take focus.
                if (! isAddTextAllowed()) {
                    stickersView.setFocusableStickers(false);
                    stickersView.setFixedMask(255);
                }

                String analyticId = template.getAnalyticId();
                // layer is the number of template models in the composition.
                int layer = ((CompositionModel)template).templateModels.size();
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
                EventParams.Builder builder = EventParams.builder();
                builder.putObject("compositionId", AnalyticsEvent.toAnalyticsValue(analyticId));
                builder.getParams().values.put("layer", Integer.toString(layer));
                manager.sendEvent("composition_add_text", builder.getParams(), false);

                // The text hint is scheduled for later, unless this is a ProBannerResultFragment.
                if (isAddTextAllowed() && stickersView.getStickersCount() > 0) {
                    needsDelayedText = !(this instanceof ProBannerResultFragment);
                }
            }
        }

        if (activity instanceof ResultActivity) {
            ResultActivity resultActivity = (ResultActivity)activity;
            boolean hasMasks = !UtilsCommon.isEmpty(editableMasks);
            // The tutorial is due when the constructor tutorial applies and is new, or when the
            // mask or result tutorial is new; which of those two is checked depends on whether
            // masks exist.
            showTutorial = (resultActivity.shouldShowConstructor() && AppHelpers.isTutorialNew(activity, "go_to_constructor_tutorial")) ||
                    AppHelpers.isTutorialNew(activity, hasMasks ? "edit_mask_tutorial" : "result_tutorial");
            resultActivity.setTitleClickListener(backClickListener);
            resultActivity.setHelpIconVisible(true);
        }

        // With exactly one crop, a long press shows the cropped source image: the overlay fades in
        // on the long press and fades out when the touch ends.
        if (!UtilsCommon.isNullOrEmpty(cropModels) && cropModels.length == 1) {
            final ImageView overlay = view.findViewById(R.id.image_collage_overlay);

            CropNRotateModel cropNRotateModel = cropModels[0];
            // The cached crop URI is used when it is not empty, otherwise the source URI.
            Uri croppedUri = UtilsCommon.isEmptyUri(cropNRotateModel.uriPair.cache) ? cropNRotateModel.uriPair.source.uri : cropNRotateModel.uriPair.cache;
            com.velvador.photostudio.utils.glide.GlideUtils.applyDownsampling(activity, Glide.with(this).asBitmap().load(croppedUri))
                    .transform(
                            new Crop(cropNRotateModel.cropNRotate, false),
                            new GlideUtils.FitCenterOnlyDownscale()
                    )
                    .into(overlay);

            stickersView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press is ignored while a sticker is focused, so it does not clash
                    // with sticker editing.
                    if (UtilsCommon.isViewInvalid(view) || stickersView.getFocusedSticker() != null) {
                        return false;
                    }
                    overlay.setAlpha(0f);
                    overlay.setVisibility(View.VISIBLE);
                    stickersView.alignOverlay(overlay);
                    animateViewAlpha(overlay, 1f);
                    return true;
                }
            });

            stickersView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (UtilsCommon.isViewInvalid(view)) {
                        return false;
                    }
                    // Always returns false, so the collage view still handles the touch itself,
                    // including long-press detection.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            animateViewAlpha(overlay, 0f);
                    }
                    return false;
                }
            });
        }

        // Runs on the view's message queue after onViewCreated returns; validity is checked again
        // because the fragment may be gone by then.
        stickersView.post(new Runnable() {
            @Override
            public void run() {
                if (UtilsCommon.isFragmentInvalid(ResultFragment.this)) {
                    return;
                }
                updateBottomMargin();
            }
        });
        // Started last, after lastEffectId and faceFound are set, because onCreateLoader reads
        // them.
        getLoaderManager().initLoader(POSTPROCESSING_CHECKER_LOADER_ID, null, this);
    }

    /**
     * Only a fade to zero gets a listener; a fade-in passes null, which clears any listener an
     * earlier fade-out left on the view's animator.
     */
    private void animateViewAlpha(View view, float alpha) {
        // Fully faded views are hidden once the animation ends
        ResultFadeOutListener listener = null;
        if (alpha == 0f) {
            listener = new ResultFadeOutListener(this, view);
        }
        view.animate()
                .alpha(alpha)
                .setDuration(400)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(listener)
                .start();
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Each resume tries to send the shown event, but it goes out only once; see
        // trackResultShown.
        trackResultShown();
    }

    public void trackResultShown() {
        // Stops when the fragment is invalid, not resumed or already tracked; the flag is saved,
        // so recreation does not repeat the work.
        if (UtilsCommon.isFragmentInvalid(this) || !isResumed || mResultScreenShown) {
            return;
        }
        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            ResultActivity resultActivity = (ResultActivity)activity;
            // While an interstitial ad is set, the method returns before marking the screen as
            // shown, so a later call can still send the event.
            if (resultActivity.getInterstitialAd() != null) {
                return;
            }
            Context context = getContext();
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            EventParams.Builder builder = EventParams.builder();
            builder.putObject("templateLegacyId", AnalyticsEvent.toAnalyticsValue(template.getProcessingLegacyId()));
            builder.getParams().values.put("hasMasks", Integer.toString(!UtilsCommon.isEmpty(editableMasks) ? 1 : 0));
            manager.sendEvent("result_screen_shown", builder.getParams(), false);
        }
        // Outside a ResultActivity no event is sent, but the screen still counts as shown.
        mResultScreenShown = true;
        // The tutorial takes priority over the startup prompt; either one starts one second later.
        if (showTutorial) {
            stickersView.postDelayed(new TutorialStarter(this), 1000);
        } else if (isNewTask) {
            postDelayedStartup();
        }


        // The text hint runs only when no tutorial is due. It comes after 6 seconds on a new task,
        // leaving room for the startup prompt at 1 second, and after 1 second otherwise.
        if (needsDelayedText && !showTutorial) {
            stickersView.postDelayed(new TextAddHintRunnable(this), isNewTask ? 6000 : 1000);
        }
        mVolume = 1.0f;
        if (videoPlayerManager != null) {
            videoPlayerManager.setVolume(mVolume);
        }
    }

    public void updateBottomMargin() {
        // The margin is the small edit panel height while any sticker exists and 0 otherwise; the
        // layout changes only when the value differs, so repeated calls do no layout work.
        int desired = stickersView.getStickersCount() > 0 ? editPanelSmallHeight : 0;
        ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams)collageContainer.getLayoutParams();
        if (desired != lparams.bottomMargin) {
            UtilsCommon.prepareLayoutChange(stickersView);
            lparams.bottomMargin = desired;
            collageContainer.setLayoutParams(lparams);
        }
    }

    /**
     * Closes the popup on any toolbar item click and returns false, so the item's normal handling
     * still runs.
     */
    public final Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            hidePopup();
            return false;
        }
    };

    /**
     * Also closes the popup when a submenu opens, and returns false so the submenu still opens.
     */
    public final MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() {
        @Override
        public boolean onOpenSubMenu(MenuBuilder menuBuilder) {
            hidePopup();
            return false;
        }

        @Override
        public void onCloseMenu(MenuBuilder menuBuilder, boolean b) {

        }
    };

    public View.OnClickListener backClickListener = new ResultTutorialTitleClickListener(this);

    /**
     * A loaded drawable, or no collage view yet, leads to updateMenuItems; a collage view without
     * an image clears the menu instead.
     */
    public void refreshMenuState() {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }
        if (stickersView == null || stickersView.getImageDrawable() != null) {
            updateMenuItems(true);
        } else {
            onNoResultAction();
        }
    }

    /**
     * The reaction to a missing result.
     */
    public void onNoResultAction() {
        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            ((ResultActivity)activity).clearToolbarMenu();
        }
    }

    public void onCancelled() {
    }

    public boolean isReorderingDisabled() {
        return true;
    }

    public boolean doneEnabled;

    public boolean canCompleteResult() {
        return doneEnabled;
    }

    @Override
    public void onImageLoaded(Uri uri, StickerDrawable drawable) {
        refreshMenuState();
    }

    @Override
    public void onImageLoadFailed(Uri uri, StickerDrawable drawable, Exception e) {
        // Failures of the watermark sticker are ignored. Any other failure posts a sticky
        // ProcessingErrorEvent tagged with this session, which a subscriber that registers later
        // still receives.
        if (UtilsCommon.isFragmentInvalid(this) || drawable instanceof WatermarkStickerDrawable) {
            return;
        }
        double sessionId = getArguments().getDouble(argSessionId);
        EventBus.getDefault().postSticky(new ProcessingErrorEvent(sessionId,
                UtilsCommon.isExternalStorageMounted() ? new CouldNotOpenImageException() : new ExternalStorageAbsent()));
        refreshMenuState();
    }

    @Override
    public void onTextLengthChanged(int textLength) {
        // Skipped right after a text sticker was deleted; the flag is cleared afterwards either
        // way.
        if (!textAddInProgress) {
            Context context = getContext();
            if (context != null) {
                String id = template.getProcessingLegacyId();
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                EventParams.Builder builder = EventParams.builder();
                builder.putObject("templateLegacyId", id);
                builder.getParams().values.put("result_text_length", Integer.toString(textLength));
                manager.sendEvent("text_add_done", builder.getParams());
            }
        }
        textAddInProgress = false;
    }

    @Override
    public void onTextAddDiscarded() {
        Context context = getContext();
        if (context != null) {
            String id = template.getProcessingLegacyId();
            IStickerAnalyticsTracker tracker = AppHelpers.getStickerAnalyticsTracker(context);
            EventParams.Builder builder = EventParams.builder();
            builder.putObject("templateLegacyId", id);
            tracker.logEvent(context, "text_add_closed", builder.getParams());
        }
    }

    @Override
    public void onTextEditFinished() {
        textAddInProgress = false;
        Context context = getContext();
        if (context != null) {
            String id = template.getProcessingLegacyId();
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            EventParams.Builder builder = EventParams.builder();
            builder.putObject("templateLegacyId", id);
            manager.sendEvent("text_add_start", builder.getParams());
        }
        Activity activity = getActivity();
        // The banner is force-hidden and the side drawer disabled only the first time; later calls
        // leave both as they are.
        if (!UtilsCommon.isActivityInvalid(activity) && activity instanceof ResultActivity) {
            ResultActivity resultActivity = (ResultActivity)activity;
            if (!resultActivity.mForceHideBanner) {
                resultActivity.mForceHideBanner = true;
                resultActivity.setSideDrawerEnabled(false);
            }
        }
    }

    @Override
    public EditPanel.EditorToolbar getEditorToolbar() {
        // Created once and then reused for the fragment's lifetime.
        if (editorToolbar == null) {
            editorToolbar = new EditPanel.EditorToolbar() {
                @Override
                public void attachRootPanel(EditPanel panel) {
                    // Back at the root panel, the result toolbar is restored: back icon, title,
                    // menu items, title click and help icon.
                    if (UtilsCommon.isFragmentInvalid(ResultFragment.this)) {
                        return;
                    }
                    FragmentActivity activity = ResultFragment.this.getActivity();
                    if (activity instanceof ResultActivity) {
                        ResultActivity resultActivity = (ResultActivity)activity;
                        resultActivity.showIconButton(R.drawable.ic_back);
                        resultActivity.setToolbarTitle(R.string.result_title);
                        updateMenuItems(true);
                        resultActivity.setTitleClickListener(backClickListener);
                        resultActivity.setHelpIconVisible(true);
                    }
                }

                @Override
                public void attachPanel(EditPanel panel, int titleId) {

                }

                public View.OnClickListener closeClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Logs the back tap, then treats it as a back press.
                        if (!UtilsCommon.isFragmentInvalid(ResultFragment.this)) {
                            AnalyticsEvent.logBackButton(ResultFragment.this.getContext(), true, "EditPanel");
                            ResultFragment.this.handleBackPress();
                        }
                    }
                };

                @Override
                public void attachPanelWithTitle(EditPanel panel, int titleId) {
                        // Opening a sub-panel swaps in its title and a close button, unless a
                        // popup window is showing; the result menu items are hidden in both cases.
                        if (UtilsCommon.isFragmentInvalid(ResultFragment.this)){
                            return;
                        }
                        Activity activity = ResultFragment.this.getActivity();
                        if (activity instanceof ResultActivity) {
                            if (popupWindow == null) {
                                ResultActivity resultActivity = (ResultActivity) activity;
                                resultActivity.setToolbarTitle(resultActivity.getString(titleId), 0);
                                resultActivity.showNavigationButton(R.drawable.stckr_ic_close, closeClickListener);
                                resultActivity.setTitleClickListener(null);
                                resultActivity.setHelpIconVisible(false);
                            }
                            updateMenuItems(false);
                        }
                }

            };
        }
        return editorToolbar;
    }

    @Override
    public Loader<Set<Postprocessing.Kind>> onCreateLoader(int id, Bundle args) {
        // The args bundle is ignored; the loader checks availability from lastEffectId and
        // faceFound as read in onCreateView.
        return new PostprocessingCheckerLoader(getContext(), lastEffectId, faceFound, false);
    }

    @Override
    public void onLoadFinished(Loader<Set<Postprocessing.Kind>> loader, Set<Postprocessing.Kind> data) {
        // A null result leaves the current flags untouched.
        if (UtilsCommon.isFragmentInvalid(this) || loader.getId() != POSTPROCESSING_CHECKER_LOADER_ID || data == null) {
            return;
        }
        boolean changed = false;
        // Only kinds already in the map are updated, and kinds in data with no key are ignored;
        // changed turns true on the first new or differing value and stays true.
        for (Postprocessing.Kind k : mHasPostprocessingMap.keySet()) {
            boolean hasEntry = data.contains(k);
            Boolean old = mHasPostprocessingMap.put(k, hasEntry);
            if (old == null || old != hasEntry || changed) {
                changed = true;
            }
        }
        // Actions and controls are refreshed only when some flag changed.
        if (changed) {
            updateEditorActions();
            scheduleControlUpdate();
        }
    }

    @Override
    public void onLoaderReset(Loader<Set<Postprocessing.Kind>> loader) {

    }

    @Override
    public IAsyncImageLoader createImageLoader() {
        return new ExtendedAsyncImageLoader(Glide.with(this));
    }

    /**
     * Glide-backed image loader whose cache key follows the fragment's current trackingInfo.
     */
    public class ExtendedAsyncImageLoader extends AsyncImageLoader {

        public ExtendedAsyncImageLoader(RequestManager requestManager) {
            super(requestManager);
        }

        @Override
        public Key getCacheKey(Uri uri) {
            // Without tracking info there is no custom key (null); otherwise the key is the
            // tracking info string, so loads made under the same tracking info share a key.
            return trackingInfo == null ? null : new ObjectKey(trackingInfo);
        }

    }
}
