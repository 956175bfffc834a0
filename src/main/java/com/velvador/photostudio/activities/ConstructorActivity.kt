package com.velvador.photostudio.activities

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.analytics.vmanalytics.VMAnalyticManager
import com.velvador.photostudio.activities.portrait.ConstructorActivityPortrait
import com.velvador.photostudio.controls.tutorial.ConstructorStartTutorialLayout
import com.velvador.photostudio.controls.tutorial.ShowPopupRunnable
import com.velvador.photostudio.events.BaseEvent
import com.velvador.photostudio.events.ConstructorProcessingErrorEvent
import com.velvador.photostudio.events.ProcessingErrorEvent
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.events.ProcessingVariantEvent
import com.velvador.photostudio.events.WebComboBuilderShareErrorEvent
import com.velvador.photostudio.events.WebComboBuilderShareEvent
import com.velvador.photostudio.fragments.ConstructorPhotoChooserFragment
import com.velvador.photostudio.fragments.ConstructorResultFragment
import com.velvador.photostudio.fragments.ConstructorVariantsFragment
import com.velvador.photostudio.fragments.LeaveDialogFragment
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment
import com.velvador.photostudio.fragments.ProcessingVariantDialogFragment
import com.velvador.photostudio.fragments.ProgressDialogFragment
import com.velvador.photostudio.fragments.ResultFragment
import com.velvador.photostudio.models.AdType
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.CompositionStep
import com.velvador.photostudio.models.ConstructorModel
import com.velvador.photostudio.models.ConstructorStep
import com.velvador.photostudio.models.CropNRotateBase
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.EditableMask
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.models.ProcessingVariantSelection
import com.velvador.photostudio.models.ResultInfo
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.Postprocessing
import com.velvador.photostudio.services.OpeProcessor
import com.velvador.photostudio.services.PostprocessingCacheCleanerService
import com.velvador.photostudio.services.WebComboBuilderShareService
import com.velvador.photostudio.services.processing.ProcessorStateData
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.web.WebComboBuilderUtils
import com.velvador.photostudio.utils.web.WebComboBuilderUrlCheck
import com.velvador.photostudiopro.R
import com.velvador.stickers.controls.CollageView
import com.velvador.stickers.fragments.EditTextDialogFragment
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import com.velvador.stickers.utils.toast.ToastUtils

import icepick.State

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

import kotlin.math.max
import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.ConstructorCancelListener
import unnamed.ConstructorEditMaskRunnable
import unnamed.ConstructorToggleRunnable
import unnamed.FileCheckCallback
import unnamed.FileExistenceChecker

/**
 * Acts as the photo chooser listener, so picked photos go on to the crop screen, and as the
 * toolbar creator for text editing dialogs, styling their toolbar from the result fragment's
 * current mode.
 */
open class ConstructorActivity : ToolbarActivity(), PhotoChooserPagerFragment.PhotoChooserListener,
    EditTextDialogFragment.ToolbarCreator {

    /**
     * Token compared with the sessionId of every processing and share event; -1.0 only until
     * onCreate draws a random one. It is replaced by BaseEvent.nextRandom when the variant
     * changes, when processing is cancelled and when sharing starts, after which events from the
     * older session fail the handlers' check.
     */
    @JvmField
    @State
    var mSessionId = -1.0

    /**
     * Every variant of the combo; entries are dereferenced with !!, so null entries are not
     * expected. Step edits from postprocessing and step photo editing go to all entries, while
     * originals, results and errors belong to each variant.
     */
    @JvmField
    @State
    var mVariants: ArrayList<ConstructorModel?> = ArrayList()

    /**
     * Index into mVariants; the activeModel getter clamps it into range and writes it back on
     * every read. removeActiveVariant sets it to -1 briefly so that setActiveVariantIndex does not
     * treat the new index as unchanged.
     */
    @JvmField
    @State
    var mActiveVariantIndex = 0

    /**
     * Postprocessing result that came back with RESULT_OK. It is applied by the posted runnable in
     * onActivityResult, or by onCreate when the activity was recreated first, and
     * applyPostprocessingResult clears it.
     */
    @JvmField
    @State
    var mReturnResultInfo: ResultInfo? = null

    /**
     * Kind that postprocessing returned alongside a RESULT_OK result; stored and cleared together
     * with mReturnResultInfo.
     */
    @JvmField
    @State
    var mReturnPostprocessingKind: Postprocessing.Kind? = null

    /**
     * Mask editor result waiting for applyEditMaskResult, which clears it; being saved state, a
     * recreated activity still applies it from onCreate.
     */
    @JvmField
    @State
    var mEditMaskResultEvent: ProcessingResultEvent? = null

    /**
     * Legacy id of the effect from the most recently applied postprocessing result.
     */
    @JvmField
    @State
    var mLastPostprocessingTemplateLegacyId: String? = null

    /**
     * Step index that postprocessing works from: a new step is inserted at mActiveIndex + 1, or in
     * edit mode the step at mActiveIndex is replaced. onPhotosSelected sets it to -1 so the first
     * step after a new crop lands at 0.
     */
    @JvmField
    @State
    var mActiveIndex = 0

    /**
     * One-shot step index for refreshContent to select; refreshContent reads it and resets it to
     * -1. A value of -1 keeps the result fragment's own step, or opens a new fragment on step 0.
     */
    @JvmField
    @State
    var mTargetIndex = 0

    /**
     * Tells applyPostprocessingResult to replace the step at mActiveIndex when true, or to insert
     * a new step after it when false.
     */
    @JvmField
    @State
    var mIsEdit = false

    /**
     * Set when postprocessing is launched and cleared as soon as request 8345 returns. While set,
     * startPostprocessing returns at once and openEffectPicker refuses, so only one postprocessing
     * screen is requested at a time.
     */
    @JvmField
    @State
    var mStartPostprocessingForResult = false

    /**
     * Step whose photos are being edited under request 8462; -1 means none. It is read and reset
     * when that request returns RESULT_OK.
     */
    @JvmField
    @State
    var mEditStepPhotosIndex = -1

    /**
     * Keeps the compare variants tip to a single showing while this state lives.
     */
    @JvmField
    @State
    var mVariantTutorialShowed = false

    /**
     * Toolbar returned by getToolbar; looked up in onCreate, so toolbar calls before that get
     * null.
     */
    var actionToolbar: Toolbar? = null
    /**
     * Start tutorial popup while it is up. A non-null value stops showStartTutorial from opening a
     * second one and keeps the help icon hidden in onResultAvailable; the dismiss listener sets it
     * back to null.
     */
    var popupWindow: PopupWindow? = null
    /**
     * Set as the title click listener only while the help icon is visible. It commits pending text
     * and fragment edits and then opens the start tutorial, and does nothing when the active
     * variant has no original photo.
     */
    val navigationClickListener = View.OnClickListener {
        if (UtilsCommon.isFinishingOrDestroyed(this) || activeModel!!.isOriginalEmpty) return@OnClickListener
        commitFragmentState()
        showStartTutorial(false)
    }
    /**
     * Given to the progress dialog shown for the combo builder share, and attached again in
     * onCreate when a restored dialog is found.
     */
    val cancelListener: ProgressDialogFragment.OnCancelListener =
        ConstructorCancelListener(this)

    override val baseLayoutRes: Int
        get() = R.layout.constructor
    override val contentContainerLayoutRes: Int
        get() = R.layout.constructor_content_container
    override fun getToolbar(): Toolbar? = actionToolbar

    /**
     * Gives the same text models to every variant; applyPostprocessingResult passes null when the
     * new result is a video.
     */
    fun setTextModels(textModels: ArrayList<Bundle>?) {
        mVariants.forEach { variant ->
            variant!!.setTextModels(textModels)
        }
    }

    /**
     * Returns without change while finishing, when the index is the current one, or when it lies
     * outside mVariants.
     */
    fun setActiveVariantIndex(variantIndex: Int) {
        if (UtilsCommon.isFinishingOrDestroyed(this) || mActiveVariantIndex == variantIndex) {
            return
        }
        if (variantIndex < 0 || variantIndex >= mVariants.size) {
            return
        }

        // Pending text and fragment edits are committed before the model under the result fragment
        // changes.
        commitFragmentState()

        val oldModel = activeModel
        // The old variant stops being marked as processing, and the new session id below makes
        // events from its running job fail the sessionId check.
        oldModel!!.clearCurrentlyProcessing()

        mSessionId = BaseEvent.nextRandom()

        mActiveVariantIndex = variantIndex

        val activeModel = activeModel
        refreshContent()
    }

    /**
     * Builds the toolbar for a text editing dialog and returns the inflated layout with the
     * Toolbar inside it. In add text mode the caller's close icon and title are used with this
     * activity's toolbar background and icon colors; otherwise a grey close icon and the
     * about_text title color sit on the theme's colorPrimaryContainer, with white when that
     * attribute is missing.
     */
    override fun createToolbar(
        parent: ViewGroup,
        closeButtonImageRes: Int,
        navigationClickListener: View.OnClickListener?,
        titleRes: Int
    ): Pair<View, Toolbar> {
        val toolbarLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.toolbar, parent, false)
        val toolbar = toolbarLayout.findViewById<Toolbar>(R.id.toolbar)
        val button = toolbar.findViewById<ImageButton>(android.R.id.button1)
        val titleView = toolbar.findViewById<TextView>(R.id.toolbar_title)
        button.setOnClickListener(navigationClickListener)
        val resultFragment = resultFragment
        if (resultFragment != null && resultFragment.mInAddText) {
            button.setImageResource(closeButtonImageRes)
            titleView.setText(titleRes)
            toolbar.setBackgroundColor(toolbarBackgroundColor)
            titleView.setTextColor(resolvedIconColor)
            AppHelpers.setImageTint(button, resolvedIconColor)
        } else {
            // The platform navigation icon, title, subtitle and logo are cleared because the
            // layout's own button and title view take their place.
            toolbar.navigationIcon = null
            toolbar.title = null
            toolbar.subtitle = null
            toolbar.logo = null
            toolbar.setBackgroundColor(
                MaterialColors.getColor(
                    this,
                    com.google.android.material.R.attr.colorPrimaryContainer,
                    Color.WHITE
                )
            )
            button.setBackgroundResource(R.drawable.default_borderless_selector)
            button.setImageResource(R.drawable.ic_close_grey)
            titleView.setTextColor(ContextCompat.getColor(this, R.color.about_text))
            titleView.setText(titleRes)
        }
        return Pair(toolbarLayout, toolbar)
    }

    /**
     * Opens the start tutorial over the content area, never a second one while popupWindow is set.
     * Its hints depend on whether the share and edit mask menu items are visible at this moment.
     * With isCanceled true, dismissing the popup also clears the result fragment's base state.
     */
    fun showStartTutorial(isCanceled: Boolean) {
        if (popupWindow != null) return

        val menu = toolbarMenu
        val shareMenuItem = menu?.findItem(R.id.menu_share)
        val isShareAvailable = shareMenuItem?.isVisible ?: false

        val editMenuItem = menu?.findItem(R.id.edit_mask)
        val isEditAvailable = editMenuItem?.isVisible ?: false

        // The help icon stays hidden while the popup is up; the dismiss listener shows it again.
        setHelpIconVisible(false)

        // The title is captured before it is blanked below so the dismiss listener can put it
        // back.
        val titleTextView = titleView
        val title = if (titleTextView != null) titleTextView.text else getTitle()
        // When the edit hint is part of the tutorial, the toolbar title and navigation button are
        // hidden, and both return on dismiss.
        if (isEditAvailable) {
            setToolbarTitle("", 0)
            val button = navigationButton
            if (button != null && button.visibility != View.GONE) {
                button.visibility = View.GONE
            }
        }
        val startTutorialLayout =
            ConstructorStartTutorialLayout(this, isShareAvailable, isEditAvailable)
        val anchorView = findViewById<View>(R.id.base_content_parent)
        // The popup takes the anchor's current height and full width, and is focusable.
        val window =
            PopupWindow(startTutorialLayout, ViewGroup.LayoutParams.MATCH_PARENT, anchorView.height, true)
        window.setBackgroundDrawable(BitmapDrawable())
        window.animationStyle = R.style.help_right_animation
        val runnable = ShowPopupRunnable(
            window, startTutorialLayout, anchorView, "constructor_start_tutorial", true
        )
        // Shown at once when attached to a window; otherwise the runnable is queued in
        // pendingRunnables, with any equal entry removed first so only one is queued.
        if (attachedToWindow) {
            runnable.run()
        } else {
            pendingRunnables.remove(runnable)
            pendingRunnables.add(runnable)
        }
        // Assigned even when showing is still pending, so repeat calls return early during that
        // time too.
        popupWindow = window
        window.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                // Cleared before the finishing check so a later showStartTutorial is never blocked
                // by a dismissed popup.
                popupWindow = null
                if (UtilsCommon.isFinishingOrDestroyed(this@ConstructorActivity)) return
                setHelpIconVisible(true)
                if (isEditAvailable) {
                    setToolbarTitle(title, 0)
                    val button = navigationButton
                    if (button != null && button.visibility != View.VISIBLE) {
                        button.visibility = View.VISIBLE
                    }
                }
                if (isCanceled) {
                    resultFragment?.clearBaseState()
                }
            }
        })
    }

    /**
     * Opens postprocessing from a source result, and does nothing while finishing, after state was
     * saved, or while an earlier postprocessing launch still awaits its result. Shared element
     * transitions are built only when Utils allows them for this context and views were passed;
     * otherwise options are null.
     */
    fun startPostprocessing(event: ProcessingResultEvent, vararg sharedElements: Pair<View, String>) {
        if (UtilsCommon.isFinishingOrDestroyed(this) || isStateSaved() || mStartPostprocessingForResult) {
            return
        }
        val options = if (Utils.isNotRestrictedContext(this) && !UtilsCommon.isEmptyArray(sharedElements))
            Utils.makeTransitionBundle(this, *sharedElements) else null
        openEffectPicker(event, options)
    }

    /**
     * Opens postprocessing (request 8345) for the given source result with the given transition
     * options; it refuses under the same conditions as isBusy.
     */
    fun openEffectPicker(event: ProcessingResultEvent, options: Bundle?) {
        if (UtilsCommon.isFinishingOrDestroyed(this) || isBusy()) {
            return
        }
        // The flag is raised before launching; onActivityResult lowers it when request 8345
        // returns.
        mStartPostprocessingForResult = true
        markLaunched()
        // A deeplink whose data is enabled limits postprocessing to the effects kind; all other
        // launches get every kind.
        val kind = if (isEffectsOnlyDeeplink) Postprocessing.Kind.CONSTRUCTOR_EFFECTS
        else Postprocessing.Kind.CONSTRUCTOR_ALL
        val intent = PostprocessingActivity.createIntent(
            this, event, activeModel, null, kind, AdType.NONE, false
        )
        applyExtraTheme(intent)
        // Request 8345 is handled in onActivityResult, which stores or applies the returned
        // ResultInfo.
        startActivityForResult(intent, 8345, options)
    }

    /**
     * True while a launch is pending: within the window after markLaunched, or until the
     * postprocessing result returns.
     */
    fun isBusy(): Boolean = isStateSaved() || mStartPostprocessingForResult

    /**
     * Stops the step the active variant is processing; its late events carry the dropped
     * session id and are ignored.
     */
    fun cancelProcessing() {
        val model = activeModel ?: return
        if (model.isCurrentlyProcessing) {
            // The processor is told to stop under the current id before that id is renewed, so
            // stopSession targets the running job.
            OpeProcessor.stopSession(this, mSessionId)
            model.clearCurrentlyProcessing()
            mSessionId = BaseEvent.nextRandom()
        }
    }

    /**
     * Called by the result fragment once a step is shown: the help icon is offered only over a
     * result with no processing running and no tutorial shown.
     */
    fun onResultAvailable(hasResult: Boolean) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        val model = activeModel ?: return
        setHelpIconVisible(popupWindow == null && hasResult && !model.isOriginalEmpty && !model.isCurrentlyProcessing)
    }

    /** The start tutorial popup is the toggle: enabled while it is shown. */
    fun isToggleEnabled(): Boolean = popupWindow != null

    /**
     * Enabling opens the tutorial without the cancel flag; disabling dismisses it, and the dismiss
     * listener restores the help icon and title.
     */
    fun setToggleEnabled(enabled: Boolean) {
        if (enabled) {
            showStartTutorial(false)
        } else {
            popupWindow?.dismiss()
        }
    }

    /**
     * The help icon and the title's click listener go together, so tapping the title opens the
     * tutorial only while the icon is shown.
     */
    override fun setHelpIconVisible(isVisible: Boolean) {
        super.setHelpIconVisible(isVisible)
        setTitleClickListener(if (isVisible) navigationClickListener else null)
    }

    /**
     * Redraws the screen from the active model. The variants strip is synced or added first; then
     * no original photo shows the chooser, an original without steps opens postprocessing with the
     * original as source, and otherwise the result fragment is updated in place or created.
     * mTargetIndex is consumed here, so it must be set before calling.
     */
    fun refreshContent() {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        val activeModel = activeModel
        val fm: FragmentManager = supportFragmentManager
        val isStepsEmpty = activeModel!!.isOriginalEmpty
        // An existing variants fragment gets its data refreshed in place; when none is found yet,
        // one is added and the rest of the sync is skipped.
        val variantsFrag = fm.findFragmentById(R.id.variants_fragment_container)
        if (variantsFrag is ConstructorVariantsFragment) {
            val frag = variantsFrag
            val variants: ArrayList<ConstructorModel?> = mVariants
            val selectedVariantIndex = mActiveVariantIndex
            frag.variants = variants
            // The processing flag is read only for an in-range index, so an index outside
            // mVariants gives false rather than an exception.
            frag.mIsCurrentlyProcessing =
                selectedVariantIndex >= 0 && selectedVariantIndex < variants.size && variants[selectedVariantIndex]!!.isCurrentlyProcessing
            val adapter = frag.variantsAdapter
            if (adapter != null) {
                // The old item count is read before the models are swapped so refreshFrom knows
                // where the list changed.
                val count = adapter.itemCount
                adapter.models = ArrayList(variants)
                adapter.refreshFrom(count)
            }
            if (selectedVariantIndex != -1) {
                frag.selectVariant(selectedVariantIndex)
            }
            frag.buildExtraPhotoUris()
            val plusAdapter = frag.plusAdapter
            // The extra photos list and the plus button are updated only once both adapters exist;
            // the plus button shows only when there are extra photo uris.
            if (plusAdapter != null && frag.extraPhotosAdapter != null) {
                plusAdapter.setVisible(!UtilsCommon.isEmptyCollection(frag.extraPhotoUris))
                val extraAdapter = frag.extraPhotosAdapter
                val photoUris = frag.extraPhotoUris
                val itemCount = extraAdapter.itemCount
                extraAdapter.uris = ArrayList(photoUris)
                extraAdapter.refreshFrom(itemCount)
            }
        } else {
            val ft = fm.beginTransaction()
            ft.add(
                R.id.variants_fragment_container, ConstructorVariantsFragment(),
                ConstructorVariantsFragment.TAG
            )
            ft.commit()
        }
        val variantContainer = findViewById<View>(R.id.variants_fragment_container)
        // The strip is hidden while the active variant has no original photo.
        variantContainer.visibility = if (isStepsEmpty) View.GONE else View.VISIBLE
        setHelpIconVisible(!isStepsEmpty && !activeModel.isCurrentlyProcessing)

        // Without an original the toolbar menu is emptied and the chooser fills content_frame; a
        // chooser already there is left untouched.
        if (isStepsEmpty) {
            clearToolbarMenu()
            val frag: Fragment? = fm.findFragmentById(R.id.content_frame)
            if (frag is ConstructorPhotoChooserFragment) {
                return
            }
            val ft = fm.beginTransaction()
            if (frag != null) {
                ft.remove(frag)
                frag.getTag()
            }
            val tag = ConstructorPhotoChooserFragment.TAG
            // A new chooser is built only when no fragment with its tag exists; it receives the
            // session id and a model with id -1 built from the first step.
            if (fm.findFragmentByTag(tag) == null) {
                val sessionId = mSessionId
                val chooserModel = ConstructorModel(-1, activeModel.firstStepIWS)
                val chooserFragment: Fragment = ConstructorPhotoChooserFragment()
                val args = Bundle()
                args.putDouble("session_id", sessionId)
                args.putParcelable(TemplateModel.EXTRA, chooserModel)
                chooserFragment.arguments = args
                ft.replace(R.id.content_frame, chooserFragment, tag)
                ft.commit()
            }
        } else if (activeModel.isStepsEmpty) {
            // An original with no steps yet: the cropped original becomes the source result and
            // postprocessing opens in insert mode to add the first step.
            val originalResult = buildOriginalResult(activeModel)
            mIsEdit = false
            startPostprocessing(originalResult)
        } else {
            var doOnLoad: Runnable?
            if (AppHelpers.isTutorialNew(this, "constructor_start_tutorial")) {
                doOnLoad = ConstructorToggleRunnable(this)
                Handler(Looper.getMainLooper()).postDelayed(doOnLoad, 200)
            } else {
                if (!mVariantTutorialShowed && mVariants.size > 1 && activeModel.hasAnyResult()) {
                    mVariantTutorialShowed = true
                    val toast = ToastUtils.makeText(
                        applicationContext,
                        R.string.constructor_tutorial_switch_photos_to_compare, ToastType.TIP
                    )
                    // The tip toast is placed 8 dp from the left and 128 dp from the top.
                    val cookieOffset = UtilsCommon.dpToPx(8)
                    val cookieSize = UtilsCommon.dpToPx(128)
                    toast.setGravity(Gravity.LEFT or Gravity.TOP, cookieOffset, cookieSize)
                    toast.show()
                }
            }
            // Read once and reset so a later refresh does not jump back to the same step.
            var targetIndex = mTargetIndex
            mTargetIndex = -1
            val ft = fm.beginTransaction()
            val contentFrag = fm.findFragmentById(R.id.content_frame)
            if (contentFrag != null) {
                // An existing result fragment is reused: its model, variant index and steps
                // adapter switch to the active variant, and the method returns without committing
                // ft.
                if (contentFrag is ConstructorResultFragment) {
                    val variantIndex = mActiveVariantIndex
                    val sameModel = contentFrag.constructorModel === activeModel
                    val stickersView = contentFrag.stickersView
                    // A focused sticker is released when text editing was on and the variant just
                    // changed.
                    if (stickersView != null && contentFrag.mInEditTexts && !sameModel) {
                        stickersView.clearFocusedSticker()
                    }
                    // Text editing stays on only when the fragment still shows the same variant
                    // index, and a pending add text survives only for the same model object.
                    contentFrag.mInEditTexts =
                        contentFrag.mInEditTexts && contentFrag.mVariantIndex == variantIndex
                    contentFrag.mVariantIndex = variantIndex
                    contentFrag.mPendingAddText = contentFrag.mPendingAddText && sameModel
                    contentFrag.constructorModel = activeModel
                    val stepsAdapter = contentFrag.stepsAdapter
                    if (stepsAdapter != null) {
                        stepsAdapter.model = ConstructorModel(activeModel)
                        stepsAdapter.notifyDataSetChanged()
                    }
                    // View-dependent updates run only while the fragment is attached and its
                    // stickers view exists.
                    if (!UtilsCommon.isFragmentDetached(contentFrag) && contentFrag.stickersView != null) {
                        if (contentFrag.constructorModel.isCurrentlyProcessing) {
                            contentFrag.updateProgressView()
                        }
                        if (!sameModel) {
                            // another variant is shown, so the undo of the previous one is dropped
                            val popups = contentFrag.popups
                            if (popups != null) {
                                val undoPopup = popups.undoPopup
                                if (undoPopup != null) {
                                    undoPopup.undoable = null
                                    undoPopup.dismiss()
                                }
                            }
                        }
                        contentFrag.updateTitle()
                        // A target of -1 keeps the fragment's own active step.
                        contentFrag.selectStep(if (targetIndex == -1) contentFrag.mActiveIndex else targetIndex)
                    }
                    return
                }
                // Any other fragment in content_frame is removed and replaced by a new result
                // fragment.
                contentFrag.getTag()
                ft.remove(contentFrag)
            }
            val sessionId = mSessionId
            val adType = AdType.NONE
            val resultFragment: Fragment = ConstructorResultFragment()
            // A new fragment opens on step 0 when no target was set.
            if (targetIndex == -1) {
                targetIndex = 0
            }
            val result = activeModel.getResult(targetIndex)
            val bodyMasks: ArrayList<EditableMask>?
            val trackingInfo: String?
            val isVideo: Boolean
            val faceFound: Int
            val localUri: Uri?
            if (result != null) {
                localUri = result.localUri
                trackingInfo = result.trackingInfo
                faceFound = result.faceFound
                isVideo = result.isVideo()
                bodyMasks = EditableMask.getBodyMasks(result)
            } else {
                trackingInfo = null
                localUri = null
                bodyMasks = null
                faceFound = 3
                isVideo = false
            }
            val args = ResultFragment.createArguments(
                sessionId, ConstructorModel(-1), localUri, trackingInfo, null, faceFound, adType, null,
                bodyMasks, -1, isVideo, null
            )
            // active_index tells the new fragment which step to select.
            args.putInt("active_index", targetIndex)
            resultFragment.arguments = args
            ft.replace(R.id.content_frame, resultFragment, ConstructorResultFragment.LOG_TAG)
            ft.commit()
        }
    }

    /**
     * After inflating, installs one click handler covering share, done and edit mask; any other
     * item is reported as not handled.
     */
    override fun inflateToolbarMenu(menuRes: Int) {
        super.inflateToolbarMenu(menuRes)
        val client: Toolbar.OnMenuItemClickListener = object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (UtilsCommon.isFinishingOrDestroyed(this@ConstructorActivity)) return true
                when (item.itemId) {
                    R.id.menu_share -> {
                        AnalyticsWrapper.getAnalyticManager(applicationContext)
                            .sendEvent(
                                "construct_save_and_share_button_tapped",
                                EventParams.builder().params,
                                false
                            )
                        // Share asks which result to share when the current step is not the last
                        // one.
                        startShareFlow(this@ConstructorActivity, true, false)
                        return true
                    }

                    // Done sends the final result's remote uri and the deeplink data to the web
                    // combo builder service; both are dereferenced with !!, so this item needs a
                    // deeplink and a final result. The progress dialog stays until a share or
                    // share error event of this session arrives.
                    R.id.menu_done -> {
                        AnalyticsWrapper.getAnalyticManager(this@ConstructorActivity)
                            .sendEvent("combo_builder_done_tapped", EventParams.INSTANCE, false)
                        if (intent != null) {
                            val progress = ProgressDialogFragment.show(
                                this@ConstructorActivity,
                                supportFragmentManager,
                                R.string.share_wait
                            )
                            if (progress != null) {
                                progress.cancelListener = cancelListener
                            }
                            val imageFileUri =
                                activeModel!!.finalResult!!.remoteUri.toString()
                            val data = deeplinkData
                            WebComboBuilderShareService.getInstance(this@ConstructorActivity)!!
                                .processAsync(
                                    mSessionId,
                                    data!!,
                                    imageFileUri
                                )
                        }
                        return true
                    }

                    // Opens the mask editor on the result of the fragment's active step under
                    // request 1956.
                    R.id.edit_mask -> {
                        val activeModel = activeModel
                        val resultFragment = resultFragment
                        if (resultFragment == null) {
                            return false
                        }
                        commitFragmentState()
                        val stepsIndex = resultFragment.mActiveIndex
                        // The result index is capped at the last step. Stickers are bundled only
                        // when the active index is past it (the text slot): with 3 steps, index 3
                        // reads result 2 with stickers and index 2 reads result 2 without.
                        val resultIndex = min(stepsIndex, activeModel!!.stepsSize - 1)
                        val event = activeModel.getResult(resultIndex)
                        // With no result at that index, or after state was saved, the click is
                        // reported as not handled.
                        if (event == null || isStateSaved()) {
                            return false
                        }
                        // markLaunched is called before the editor starts, as for every launch
                        // here.
                        markLaunched()
                        val stickers =
                            if (stepsIndex > resultIndex) CollageView.bundleStickers(activeModel.textModels) else null
                        AnalyticsEvent.logMaskEditorOpened(this@ConstructorActivity, "constructor")
                        val intent: Intent = EditMaskActivity.newIntent(
                            this@ConstructorActivity,
                            event,
                            activeModel,
                            stickers,
                            null
                        )
                        applyExtraTheme(intent)
                        startActivityForResult(intent, 1956)
                        return true
                    }
                }
                return false
            }
        }
        val toolbar = getToolbar()
        toolbar?.setOnMenuItemClickListener(client)
    }

    override fun setupMenu(menu: Menu) {
        AppHelpers.tintMenu(menu, resolvedIconColor)
    }

    /**
     * After the base validation, a deeplink title that is a valid URL is checked by
     * WebComboBuilderUrlCheck on a new background thread named VM-ConstructorA.
     */
    public override fun validateDeeplinkUrl() {
        super.validateDeeplinkUrl()
        val data = deeplinkData

        if (data != null && URLUtil.isValidUrl(data.title)) {
            val validationThread = Thread(
                WebComboBuilderUrlCheck(data.title, null, this), "VM-ConstructorA"
            )
            validationThread.start()
        }
    }

    /**
     * The title area shows only the close icon.
     */
    override fun updateTitle() {
        showIconButton(R.drawable.stckr_ic_close)
    }

    /**
     * Picks that arrive with a transition do nothing here; only onPhotosSelected handles them.
     */
    override fun onPhotosSelectedWithTransition(models: List<@JvmSuppressWildcards CropNRotateModel>, vararg sharedViews: Pair<View, String>) {}

    override fun onPhotosSelected(
        models: List<@JvmSuppressWildcards CropNRotateModel>,
        source: String?,
        sharedView: ImageView?,
        sizeOffset: Int,
        categoryNameSource: String?,
        sourceSuggested: String?,
        selectedGroup: String?
    ) {
        // Needs a network connection; without one a message toast is shown and the pick is
        // dropped.
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        if (!UtilsCommon.isNetworkAvailable(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE)
            return
        }
        // models must not be empty: the first entry feeds the analytics call, while all entries go
        // to the crop screen.
        val model : CropNRotateModel = models[0]
        val activeModel = activeModel
        AnalyticsEvent.logPhotoSelected(
            this,
            activeModel!!.legacyId,
            source,
            Utils.uriToMd5(this, model.uriPair.source.uri),
            AnalyticsEvent.PhotoSelectedFor.Construct,
            mVariants.size - 1,
            sizeOffset,
            categoryNameSource,
            sourceSuggested,
            null
        )
        // No shared element transition for camera photos or when no view was passed.
        val sharedElements: Array<Pair<View, String>>? =
            if ("camera" != source && sharedView != null) arrayOf(
                Pair<View, String>(
                    sharedView,
                    getString(R.string.transition_image_name)
                )
            ) else null
        try {
            val cropModels = models.toTypedArray()
            if (!UtilsCommon.isFinishingOrDestroyed(this) && !isStateSaved()) {
                // mActiveIndex becomes -1 so the first step added after the crop is inserted at
                // min(-1 + 1, stepsSize) = 0.
                mActiveIndex = -1
                val currentModel = this.activeModel
                markLaunched()
                val intent = CropNRotateActivity.newIntent(this, mSessionId, currentModel, 1, cropModels)
                applyExtraTheme(intent)
                val options = Utils.makeTransitionBundle(this, *sharedElements.orEmpty())
                // Request 7684 returns the cropped models, handled in onActivityResult.
                startActivityForResult(intent, 7684, options)
            }
        } catch (th: Throwable) {
            Log.e(logTag, "onImageSelected", th)
        }
    }

    /**
     * Routes each returning child screen by request code to the model update it needs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Mask editor: the share data is reset because the image changes, then the result is
        // stored in state and merged.
        if (requestCode == 1956) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra(ResultInfo.EXTRA)) {
                val resultInfo: ResultInfo? =
                    data.getParcelableExtra(ResultInfo.EXTRA)
                activeModel!!.setShareData(null, null, false, null)
                mEditMaskResultEvent = resultInfo!!.lastResultEvent
                resultFragment?.clearImage()
                applyEditMaskResult()
            }
        } else if (requestCode == 7684) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                val originalUri: Uri? =
                    data.getParcelableExtra("cropped_original")
                val resultFaceFound = data.getIntExtra("result_face_found", 0)
                val models = Utils.getParcelableArrayFromBundle(
                    data.extras, CropNRotateModel.TAG,
                    Array<CropNRotateModel>::class.java
                )
                resultFragment?.clearImage()
                setCropModelsAndContinue(models!!, originalUri, resultFaceFound)
            }
        } else if (requestCode == 7867) {
            val model = activeModel
            val watermarkRemoved = data != null && data.getBooleanExtra("wm_removed", false)
            val downloadedUri: Uri? = data?.getParcelableExtra("downloaded_uri")
            val createdMix: CompositionModel? =
                if (data != null && data.hasExtra("created_mix")) data.getParcelableExtra("created_mix") else null
            model!!.setShareData(
                if (data != null && createdMix != null) data.getBundleExtra("created_mix_collage") else null,
                createdMix,
                watermarkRemoved,
                downloadedUri
            )
        } else if (requestCode == 8345) {
            // Cleared before the data checks, so postprocessing can be opened again even when the
            // result carries no data.
            mStartPostprocessingForResult = false
            if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) &&
                data != null && data.hasExtra(ResultInfo.EXTRA)
            ) {
                val model = activeModel!!
                val resultInfo: ResultInfo? =
                    data.getParcelableExtra(ResultInfo.EXTRA)
                val returnPostprocessingKind: Postprocessing.Kind? = data.getParcelableExtra(
                    Postprocessing.Kind.EXTRA
                )
                // On OK the result is kept in state fields first so it survives a recreation that
                // happens before the posted runnable runs.
                if (resultCode == RESULT_OK) {
                    mReturnResultInfo = resultInfo
                    mReturnPostprocessingKind = returnPostprocessingKind
                } else {
                    // Cancelled with no steps and a deeplink: the deeplink is validated again and
                    // the posted work is skipped.
                    if (model.isStepsEmpty && hasDeeplinkData()) {
                        validateDeeplinkUrl()
                        return
                    }
                    // Cancelled with no steps after a launch from an external app: the activity
                    // closes, removing its task when it is the task root.
                    if (model.isStepsEmpty) {
                        val intent = intent
                        if (intent != null && intent.getBooleanExtra("extra_from_external_app", false)) {
                            if (isTaskRoot) {
                                finishAndRemoveTask()
                            } else {
                                finish()
                            }
                            setResult(RESULT_CANCELED)
                            return
                        }
                    }
                }
                // Posted to the main looper so it runs after onActivityResult returns. A cancel
                // with no steps drops the empty variant when others exist, or otherwise clears the
                // crop so the chooser returns; a cancel that has steps changes nothing.
                Handler(Looper.getMainLooper())
                    .post(object : Runnable {
                        override fun run() {
                            if (UtilsCommon.isFinishingOrDestroyed(this@ConstructorActivity)) return
                            if (resultCode == RESULT_CANCELED) {
                                if (model.isStepsEmpty) {
                                    if (mVariants.size > 1) {
                                        removeActiveVariant()
                                    } else {
                                        model.setCropNRotateModel(null, null, 0)
                                        refreshContent()
                                    }
                                }
                                return
                            }
                            val resultFragment = resultFragment
                            resultFragment?.clearImage()
                            applyPostprocessingResult(resultInfo!!)
                        }
                    })
            }
        } else if (requestCode == 8462) {
            if (resultCode == RESULT_OK) {
                var newModels: Array<CropNRotateModel>? = null
                if (data != null && data.extras != null) {
                    newModels = Utils.getParcelableArrayFromBundle(
                        data.extras, CropNRotateModel.TAG,
                        Array<CropNRotateModel>::class.java
                    )
                }
                if (!UtilsCommon.isEmptyArray(newModels) && mEditStepPhotosIndex != -1) {
                    val current = activeModel
                    if (!current!!.hasStep(mEditStepPhotosIndex)) {
                        return
                    }
                    val step = current.getStep(mEditStepPhotosIndex)
                    if (step == null || !step.isMultiTemplate || step.isContentEquals(newModels)) {
                        return
                    }
                    mVariants.forEach { variant ->
                        variant!!.editStepPhotos(mEditStepPhotosIndex, newModels)
                    }
                    mTargetIndex = mEditStepPhotosIndex
                    refreshContent()
                }
                // Reset after OK results that reach this line; the early returns above and non-OK
                // results leave the index set.
                mEditStepPhotosIndex = -1
            }
        }
    }

    /**
     * A fresh start builds the variants list from the intent; a restore applies any pending
     * postprocessing or mask editor result.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var content: Intent?
        if (savedInstanceState == null) {
            // A fresh start has exactly one variant: the intent's template model, or an empty
            // model with id 0.
            mVariants = ArrayList(1)
            mSessionId = BaseEvent.nextRandom()
            content = intent
            if (content.hasExtra(TemplateModel.EXTRA)) {
                val model: ConstructorModel? =
                    content.getParcelableExtra(TemplateModel.EXTRA)
                mVariants.add(model)
                // The target is the last step, or the text slot after it when the model has text
                // models; with 3 steps and no text that gives 2, with text 3.
                mTargetIndex =
                    model!!.stepsSize - (if (!model.hasTextModels()) 1 else 0)
            } else {
                mVariants.add(ConstructorModel(0))
            }
            AnalyticsDeviceInfo.incrementPhotoChooserId(this)
        } else {
            // On restore a pending postprocessing result takes priority; otherwise
            // applyEditMaskResult returns at once unless a mask result is pending.
            if (mReturnResultInfo != null) {
                applyPostprocessingResult(mReturnResultInfo!!)
                //reattach progress listener
                val progress = supportFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG)
                if (progress is ProgressDialogFragment) {
                    progress.cancelListener = cancelListener
                }
            } else {
                applyEditMaskResult()
            }
        }

        actionToolbar = findViewById(R.id.action_toolbar)
        // The listener returns true, so the action toolbar consumes every touch and none reach
        // views behind it.
        actionToolbar!!.setOnTouchListener(View.OnTouchListener { _, _ -> true })
        // Back presses go in turn to the chooser's pager, then the result fragment, then remove an
        // empty variant when others exist; with content a leave dialog opens, and an empty single
        // variant lets the press fall through.
        backPressedListener = object : BaseActivity.OnBackPressedListener {
            override fun handleBackPressed(isDoneEnabled: Boolean): Boolean {
                if (UtilsCommon.isFinishingOrDestroyed(this@ConstructorActivity)) return false
                val fm = supportFragmentManager
                val f: Fragment? = fm.findFragmentById(R.id.content_frame)
                if (f != null) {
                    if (f is ConstructorPhotoChooserFragment) {
                        val pager = f.pagerFragment
                        if (pager != null && pager.handleBackPress())
                            return true
                    }
                    if (f is ConstructorResultFragment) {
                        if (f.handleBackPressed())
                            return true
                    }
                    val activeModel = activeModel!!
                    val isEmptyContent = activeModel.isOriginalEmpty
                    val hasMoreThanOneVariant = mVariants.size > 1
                    if (isEmptyContent && hasMoreThanOneVariant) {

                        removeActiveVariant()
                        return true
                    }
                    val currentVariantIndex = mActiveVariantIndex
                    AnalyticsEvent.logButtonTappedWithAllExtras(
                        this@ConstructorActivity,
                        "construct_close",
                        null,
                        null,
                        Integer.toString(currentVariantIndex),
                        Integer.toString(activeModel.analyticsMaxStepsIndex),
                        null
                    )
                    if (!isEmptyContent) {
                        LeaveDialogFragment.show(this@ConstructorActivity, false, isDoneEnabled)
                        return true
                    }
                }
                return false
            }
        }
        // On a fresh external launch the intent's image pair becomes the crop model directly and
        // the chooser is skipped; the face count defaults to 1.
        if (savedInstanceState == null && isExternalAppLaunch) {
            content = intent
            val uriPair = content.getParcelableExtra<ImageUriPair?>(ImageUriPair.EXTRA)
            val resultFaceFound = content.getIntExtra("extra_face_found", 1)
            val model = CropNRotateModel(uriPair)
            setCropModelsAndContinue(arrayOf(model), uriPair!!.cache, resultFaceFound)
        } else {
            refreshContent()
        }
        // processingCallback is attached through ProcessingVariantDialogFragment on every create.
        ProcessingVariantDialogFragment.attachCallback(this, processingCallback)

    }

    /**
     * Cache cleanup is enqueued only when the activity is finishing, not when it is only being
     * recreated.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            PostprocessingCacheCleanerService.enqueueCleanup(this, null)
        }
    }


    @TargetApi(17)
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingVariantEvent) {
        // A sticky variant event from this session opens the choice dialog; its sticky copy is
        // removed so it is not delivered again.
        if (UtilsCommon.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) return

        EventBus.getDefault().removeStickyEvent(ProcessingVariantEvent::class.java)
        val args: ProcessorStateData? = event.stateData
        ProcessingVariantDialogFragment.show(this, args!!, processingCallback)
    }

    /**
     * A chosen variant is written into the state data and processing resumes from it; onResult
     * adopts the event's session id so handle accepts it; cancel closes the activity.
     */
    val processingCallback: ProcessingVariantDialogFragment.Callback =
        object : ProcessingVariantDialogFragment.Callback {
            override fun onVariantSelected(
                args: ProcessorStateData?,
                selection: ProcessingVariantSelection?
            ) {
                ProcessingVariantDialogFragment.applySelection(
                    args!!,
                    selection
                )
                OpeProcessor.restoreState(this@ConstructorActivity, args!!)
            }

            override fun onResult(event: ProcessingResultEvent?) {
                mSessionId = event!!.sessionId
                handle(event)
            }

            override fun cancel() {
                finish()
            }
        }

    /**
     * Logs construct_close with the active variant index and the deepest step index before
     * finishing.
     */
    override fun finish() {
        val model = activeModel
        if (model != null) {
            val pos = mActiveVariantIndex
            val maxStepsIndex = model.analyticsMaxStepsIndex
            val manager: VMAnalyticManager = AnalyticsWrapper.getAnalyticManager(this)
            val params = EventParams.builder()
            params.add("variantIndex", Integer.toString(pos))
            params.add("maxStepsIndex", Integer.toString(maxStepsIndex))
            manager.sendEvent("construct_close", params.params, false)
        }
        super.finish()
    }

    /**
     * Drops the active variant and switches to the one before it, or to 0. Example: removing
     * variant 0 while it is active gives new index 0; without the -1 below, setActiveVariantIndex
     * would see no change and skip the refresh.
     */
    fun removeActiveVariant() {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        mVariants.removeAt(mActiveVariantIndex)
        val newActiveIndex = max(0, mActiveVariantIndex - 1)
        mActiveVariantIndex = -1
        setActiveVariantIndex(newActiveIndex)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingErrorEvent) {
        val logTag = logTag
        if (UtilsCommon.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) return

        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent::class.java)
        val activeModel = activeModel
        val currentlyProcessing = activeModel!!.currentlyProcessing
        // For a real step the failure is logged with the previous step's result as source; -1
        // means the original itself failed, which shows the error and closes the activity on an
        // IOException.
        if (activeModel.hasStep(currentlyProcessing)) {
            val sourceEvent = activeModel.getPreviousResultEvent(currentlyProcessing - 1)
            AnalyticsEvent.logConstructEffectApply(
                this, activeModel.getStepLegacyId(currentlyProcessing),
                currentlyProcessing, null, activeModel.analyticsMaxStepsIndex, sourceEvent,
                -1, false
            )
        } else if (currentlyProcessing == -1) {
            val error = event.error
            AppHelpers.showError(applicationContext, logTag, error)
            if ((error is IOException)) {
                finish()
                return
            }
        }
        activeModel.setError(currentlyProcessing, ConstructorProcessingErrorEvent(event.sessionId, event.error))
        refreshContent()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingResultEvent) {
        if (UtilsCommon.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) return

        EventBus.getDefault().removeStickyEvent(ProcessingResultEvent::class.java)
        val activeModel = activeModel
        val currentlyProcessing = activeModel!!.currentlyProcessing
        if (activeModel.hasStep(currentlyProcessing)) {
            val sourceEvent = activeModel.getPreviousResultEvent(currentlyProcessing - 1)
            AnalyticsEvent.logConstructEffectApply(
                this, activeModel.getStepLegacyId(currentlyProcessing),
                currentlyProcessing, null, activeModel.analyticsMaxStepsIndex, sourceEvent,
                -1, true
            )
        }
        activeModel.setError(currentlyProcessing, null)
        activeModel.addResult(event)
        activeModel.clearCurrentlyProcessing()
        refreshContent()
    }

    /**
     * Leaves text mode and runs the result fragment's back handling, with its return value
     * ignored; does nothing when no result fragment is shown.
     */
    fun commitFragmentState() {
        val resultFragment = resultFragment
        if (resultFragment != null) {
            resultFragment.exitTextMode()
            resultFragment.handleBackPressed()
        }
    }

    /**
     * Null whenever content_frame holds anything other than a result fragment, such as the
     * chooser.
     */
    val resultFragment: ConstructorResultFragment?
        get() {
            val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
            return if (fragment is ConstructorResultFragment) fragment else null
        }

    override fun onResume() {
        super.onResume()

        // Every result image path of every variant is mapped to false; a path shared by variants
        // becomes a single key.
        val pathsMap: MutableMap<String?, Boolean?> =
            HashMap<String?, Boolean?>()
        mVariants.forEach { variant ->
            val paths = variant!!.getAllResultsImagesPaths()
            paths.forEach { path ->
                pathsMap[path] = false
            }
        }
        // The check runs through KtUtils.executeAsyncOnLifecycle with FileExistenceChecker, and
        // FileCheckCallback receives its outcome.
        KtUtils.executeAsyncOnLifecycle(
            "ConstructorCheckIsFile", this, FileExistenceChecker(this, pathsMap),
            FileCheckCallback(this)
        )
    }

    /**
     * Web combo builder data from the deeplink_data extra, or null without an intent or extra.
     */
    val deeplinkData: WebComboBuilderUtils.Data?
        get() {
            val intent = intent ?: return null
            return intent.getParcelableExtra<WebComboBuilderUtils.Data?>("deeplink_data")
        }
    /**
     * An external launch is either a deeplink or an intent flagged extra_from_external_app.
     */
    val isExternalAppLaunch: Boolean
        get() = hasDeeplinkData() || (intent != null && intent
            .getBooleanExtra("extra_from_external_app", false))
    /**
     * Effects-only mode needs deeplink data whose enabled flag is set.
     */
    val isEffectsOnlyDeeplink: Boolean
        get() {
            val data = deeplinkData
            return data != null && data.enabled
        }

    fun hasDeeplinkData(): Boolean {
        return deeplinkData != null
    }

    /**
     * Merges a mask editor result into the active variant. The first step's alternative masks go
     * to the original model, and the crop model is set again with its current values. Steps are
     * then walked beside the result's composition steps.
     */
    fun applyEditMaskResult() {
        val editMaskResultEvent = mEditMaskResultEvent ?: return
        val constructorModel = activeModel!!
        val originalModel = constructorModel.originalModel

        originalModel.altMasks = EditableMask.getFirstStepAltMasks(editMaskResultEvent)
        constructorModel.setCropNRotateModel(
            constructorModel.originalModels,
            constructorModel.croppedOriginalUri, constructorModel.originalFaceFound
        )
        val compositionSteps = editMaskResultEvent.steps.iterator()
        var i = 0
        while (i < constructorModel.stepsSize) {
            val step: ConstructorStep? = constructorModel.getStep(i)
            // skip steps which can be hidden
            if (!step!!.isActive && (i != constructorModel.stepsSize - 1)) {
                //not last step, not active
                i++
                continue
            }
            if (!compositionSteps.hasNext()) break

            val sourceStep = compositionSteps.next()

            val selection = sourceStep.consumedVariantSelection
            if (selection != null) {
                step.setSelectedVariant(0, selection)
            }

            // In multi-template steps, masks are copied slot by slot up to the shorter list,
            // except into fixed, locked or result slots, or in step 0 a slot holding the original
            // photo.
            if (step.isMultiTemplate) {
                var i2 = 0
                while (i2 < step.contents.size &&
                    i2 < sourceStep.contents.size
                ) {
                    val oldModel = step.contents[i2]
                    val sourceModel: CropNRotateModel = sourceStep.contents[i2]
                    if (!oldModel.isFixed && !oldModel.isLockedOrResult &&
                        (i != 0 || oldModel.uriPair.source.uri != originalModel.uriPair.source.uri)
                    ) {
                        oldModel.altMasks = sourceModel.altMasks
                    }
                    i2++
                }
            }
            i++
        }
        mEditMaskResultEvent = null
        // A follow-up ConstructorEditMaskRunnable is posted to the main looper after the pending
        // result is cleared.
        Handler(Looper.getMainLooper()).post(ConstructorEditMaskRunnable(this))
    }

    /**
     * Turns a returned postprocessing result into a step on every variant, with true passed only
     * for the active one. Insert mode targets min(mActiveIndex + 1, stepsSize): from index 1 with
     * 3 steps the target is 2, and index 5 is capped at 3. Any exception shows the error and
     * closes the activity.
     */
    fun applyPostprocessingResult(resultInfo: ResultInfo) {
        System.currentTimeMillis()
        try {
            val event = resultInfo.addLastResult()
            System.currentTimeMillis()
            val templateInfo = resultInfo.selectedEffectPosition
            mLastPostprocessingTemplateLegacyId = templateInfo.effectLegacyId
            mReturnResultInfo = null
            mReturnPostprocessingKind = null
            val activeModel = activeModel
            AnalyticsEvent.logConstructEffectDone(
                this,
                templateInfo.effectLegacyId,
                activeModel!!.analyticsActiveIndex,
                templateInfo.getAnalyticsTabLegacyId(),
                activeModel.analyticsMaxStepsIndex,
                resultInfo.lastResultEvent!!.trackingInfo, null
            )
            // A video result drops the text models of every variant.
            if (AppHelpers.isVideoExtension(AppHelpers.getExtension(event.localUri))) {
                setTextModels(null)
            }
            if (mIsEdit) {
                mTargetIndex = mActiveIndex
                mVariants.forEach { variant ->
                    variant!!.editStep(mTargetIndex, event, variant === activeModel)
                }
            } else {
                mTargetIndex = min(mActiveIndex + 1, activeModel.stepsSize)
                mVariants.forEach { variant ->
                    variant!!.addStep(mTargetIndex, event, variant === activeModel)
                }
            }
            refreshContent()
        } catch (e: Throwable) {
            e.printStackTrace()
            AppHelpers.showError(applicationContext, logTag, e)
            finish()
        }
    }

    /**
     * Clamps the stored index into range and writes it back before reading: with 2 variants, 5
     * becomes 1 and -1 becomes 0. mVariants must not be empty, as min gives -1, max raises it to
     * 0, and reading index 0 of an empty list throws.
     */
    val activeModel: ConstructorModel?
        get() {
            mActiveVariantIndex = max(0, min(mActiveVariantIndex, mVariants.size - 1))

            return mVariants[mActiveVariantIndex]
        }

    /**
     * Starts processing the next step the model reports after processingDependentIndex. It returns
     * when finishing, when the index is past the steps, when no step remains, when something is
     * already processing, or when there is no original.
     */
    fun processNextStep(processingDependentIndex: Int) {
        val model = activeModel
        val nextProcessingIndex: Int = model!!.getNextProcessingIndex(processingDependentIndex)
        if (UtilsCommon.isFinishingOrDestroyed(this) || processingDependentIndex > model.stepsSize || nextProcessingIndex == -1) {
            //all steps processed or error occured
            return
        }
        if (model.isCurrentlyProcessing) {
            //processing already started
            model.currentlyProcessing
            return
        }
        if (model.isOriginalEmpty) {
            return
        }

        // The step is marked as processing before the job starts so the result and error handlers
        // know which step the events belong to.
        model.currentlyProcessing = nextProcessingIndex
        val step = model.getStep(nextProcessingIndex)
        val originalEvent =
            model.getPreviousResultEvent(nextProcessingIndex - 1)


        // Without a previous step result the cropped original is the source.
        val noPreviousStep = originalEvent == null
        val event =
            if (noPreviousStep) buildOriginalResult(model) else originalEvent!! //use mOriginalModel as a source

        AnalyticsEvent.logConstructBeforeApply(
            this, step!!.legacyId, nextProcessingIndex,
            null, model.analyticsMaxStepsIndex, event, -1
        )

        val originalModel = model.originalModel
        var sourceModel: CropNRotateModel = originalModel

        // A source with a remote uri becomes an uncropped full-frame model on that uri; the
        // original's alternative masks carry over only when it has them and checkVersion accepts
        // the event.
        if (!UtilsCommon.isEmptyUri(event.remoteUri)) {
            val altMasks = if (!UtilsCommon.isEmptyMap(originalModel.altMasks) &&
                EditableMask.checkVersion(event)
            ) originalModel.altMasks else null
            val base = CropNRotateBase()
            base.cropRect = RectF(0.0f, 0.0f, 1.0f, 1.0f) //no crop
            val uri = event.remoteUri
            sourceModel = CropNRotateModel(
                ImageUriPair(uri, event.localUri, uri, null),
                base, true, true, altMasks
            )
        }
        val stepModels = step.contents.toTypedArray()
        // For a single-slot step or a first step, slot 0 takes the source; otherwise every slot
        // marked as result is replaced.
        if (stepModels.size == 1 || noPreviousStep) {
            stepModels[0] = sourceModel
        } else {
            for (i in stepModels.indices) {
                if (stepModels[i].isResult) stepModels[i] = sourceModel //replace with new source
            }
        }

        // The job runs under mSessionId, so its events reach the handlers here only while that id
        // is current.
        OpeProcessor.startWithResult(
            this, mSessionId, step,
            model, event, true, stepModels
        )
        refreshContent()
    }

    /**
     * Locks the first crop model and stores all of them on the active variant. Posted work then
     * opens postprocessing in insert mode when there are no steps, or redraws otherwise.
     */
    fun setCropModelsAndContinue(
        models: Array<CropNRotateModel>, originalUri: Uri?,
        resultFaceFound: Int
    ) {
        val activeModel = activeModel!!
        models[0].setLocked(true)

        activeModel.setCropNRotateModel(models, originalUri, resultFaceFound)

        Handler(Looper.getMainLooper())
            .post(object : Runnable {
                override fun run() {
                    if (UtilsCommon.isFinishingOrDestroyed(this@ConstructorActivity)) return
                    if (activeModel.isStepsEmpty) {
                        val originalResult = buildOriginalResult(activeModel)
                        mIsEdit = false
                        startPostprocessing(originalResult)
                    } else {
                        refreshContent()
                    }
                }
            })
    }

    /**
     * Wraps the cropped original as an image result of the current session with no composition
     * steps, so it can serve as a source like any step result.
     */
    fun buildOriginalResult(model: ConstructorModel): ProcessingResultEvent {
        return ProcessingResultEvent(
            mSessionId,
            ProcessingResultEvent.Kind.IMAGE,
            model.croppedOriginalUri,
            null,
            model.croppedTrackingResult,
            ArrayList<CompositionStep>(0),
            model.originalFaceFound
        )
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: WebComboBuilderShareErrorEvent) {
        val logTag = logTag
        if (UtilsCommon.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) return

        EventBus.getDefault().removeStickyEvent(WebComboBuilderShareErrorEvent::class.java)
        val progressFragment = supportFragmentManager
        ProgressDialogFragment.dismissProgressDialog(progressFragment)
        AppHelpers.showError(applicationContext, logTag, event.error)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: WebComboBuilderShareEvent) {
        if (UtilsCommon.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) return

        EventBus.getDefault().removeStickyEvent(WebComboBuilderShareEvent::class.java)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.comboUrl)))
        val progressFragment = supportFragmentManager
        ProgressDialogFragment.dismissProgressDialog(progressFragment)
        finish()
    }

    companion object {
        @JvmField
        val logTag: String = UtilsCommon.makeLogTag(ConstructorActivity::class.java.simpleName)

        /**
         * Shares a result. When askSource is set and the fragment's head index is not the last
         * step, or the text slot when there are text models, a dialog asks first: positive shares
         * the current combo and negative the whole one, both by calling again with askSource
         * false. Example: 3 steps without text makes the last index 2, so head 1 asks.
         */
        @JvmStatic
        fun startShareFlow(
            activity: ConstructorActivity,
            askSource: Boolean,
            fromCurrentCombo: Boolean
        ) {
            if (activity.isStateSaved()) return
            val fragment : ConstructorResultFragment = activity.resultFragment ?: return
            activity.commitFragmentState()
            val model = activity.activeModel
            val headIndex  = fragment.mActiveIndex
            val fragmentActiveIndex  = fragment.activeIndex
            if ((headIndex != model!!.stepsSize -
                        (if (!model.hasTextModels()) 1 else 0)) && askSource
            ) {
                val listener = object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        if (UtilsCommon.isFinishingOrDestroyed(activity)) return
                        if (which == DialogInterface.BUTTON_POSITIVE
                            || which == DialogInterface.BUTTON_NEGATIVE
                        ) {
                            startShareFlow(activity, false, which == DialogInterface.BUTTON_POSITIVE)
                        }
                    }
                }
                MaterialAlertDialogBuilder(
                    activity,
                    R.style.Theme_Photo_Styled_Dialog
                )
                    .setMessage(R.string.constructor_share_alert)
                    .setPositiveButton(R.string.constructor_share_current_combo, listener)
                    .setNegativeButton(R.string.constructor_share_combo, listener)
                    .show()
            } else {
                // The current combo uses the result at the fragment's active index, the whole
                // combo the final result; when it is missing, the last step becomes the target and
                // is processed through refreshContent.
                val resultEvent =
                    if (fromCurrentCombo) model.getResult(fragmentActiveIndex) else model.finalResult
                if (resultEvent == null) {
                    // the last steps are not processed yet, so they are processed now
                    activity.mTargetIndex =
                        model.stepsSize - (if (!model.hasTextModels()) 1 else 0)
                    activity.refreshContent()
                    return
                }
                // Stickers go only with the whole combo, together with the result's local uri
                // under image_uri.
                val stickers: Bundle? =
                    if (fromCurrentCombo) null else CollageView.bundleStickers(model.textModels)
                stickers?.putParcelable(
                    "image_uri",
                    resultEvent.localUri
                )
                activity.markLaunched()
                model.setAnalyticsActiveIndex(
                    if (fromCurrentCombo) fragmentActiveIndex else model.lastActiveIndex
                )

                val lastResultEvent = ProcessingResultEvent(resultEvent)
                // A new session id before sharing makes events still pending from the old session
                // be ignored.
                activity.mSessionId = BaseEvent.nextRandom()
                val intent: Intent = ShareActivity.createIntent(
                    activity, activity.mSessionId, model,
                    lastResultEvent, stickers,
                    model.createdCompositionCollageBundle, model.createdComposition,
                    model.isWatermarkRemoved, model.downloadedUri, "construct", null, null, null
                )
                activity.applyExtraTheme(intent)
                // Video results start the share screen under request 7867 without a transition;
                // images use the collage view as shared element when it exists.
                if (resultEvent.kind == ProcessingResultEvent.Kind.VIDEO) {
                    activity.startActivityForResult(intent, 7867)
                } else {
                    val collageView = activity.findViewById<View>(R.id.collageView)
                    val sharedElements: Array<Pair<View, String>>? =
                        if (collageView != null) arrayOf(Pair<View, String>(collageView, "collage"))
                        else null

                    val options: Bundle? =
                        Utils.makeTransitionBundle(activity, *sharedElements.orEmpty())
                    activity.startActivityForResult(intent, 7867, options)
                }
            }
        }

        @JvmStatic
        fun getActivityIntent(context: Context): Intent {
            // The portrait subclass is chosen when Utils says the device should hold portrait.
            return Intent(
                context,
                if (Utils.shouldHoldPortrait(context)) ConstructorActivityPortrait::class.java else ConstructorActivity::class.java
            )
        }

        @JvmStatic
        fun createIntent(context: Context): Intent {
            val intent = getActivityIntent(context)
            // An empty extras Bundle is attached so the intent always carries extras.
            intent.putExtras(Bundle())
            return intent
        }
    }
}
