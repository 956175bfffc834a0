/*
 * Shows one processing session from its progress screen to its finished result, and launches the
 * follow-up screens for share, mask editing, drawing and combo editing. onCreate either reads the
 * intent extras on a fresh start or works from restored fields, and it asks OpeProcessor to start
 * a session when no result exists and none is running. The EventBus handlers drop any event whose
 * sessionId differs from mSessionId, remove the sticky copy and update the shared fields.
 * updateContentFragment then picks a progress, result or neuro-portrait fragment from mResultEvent
 * and mProcessingProgressEvent. While the activity is paused, errors and result display are
 * deferred to onResume through mErrorEvent and mNeedShowResult.
 */
package com.velvador.photostudio.activities

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.fragment.app.FragmentTransaction
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photo.opeapi.exceptions.InvalidRectangle
import com.velvador.photo.opeapi.exceptions.NoSuchTemplate
import com.velvador.photo.opeapi.retrofit.Emotion
import com.velvador.photostudio.activities.portrait.ResultActivityPortrait
import com.velvador.photostudio.activities.portrait.ResultDrawActivityPortrait
import com.velvador.photostudio.ads.interstitial.InterstitialAd
import com.velvador.photostudio.draw.ResultDrawActivity
import com.velvador.photostudio.events.BaseEvent
import com.velvador.photostudio.events.ProcessingErrorEvent
import com.velvador.photostudio.events.ProcessingProgressEvent
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.events.ProcessingVariantEvent
import com.velvador.photostudio.fragments.EditComboDialogFragment
import com.velvador.photostudio.fragments.NeuroPortraitPreviewFragment
import com.velvador.photostudio.fragments.ProcessingServerErrorDialogFragment
import com.velvador.photostudio.fragments.ProcessingVariantDialogFragment
import com.velvador.photostudio.fragments.ResultFragment
import com.velvador.photostudio.fragments.ResultProgressFragment
import com.velvador.photostudio.fragments.ResultWebProcessingFragment
import com.velvador.photostudio.models.AdType
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.EditableMask
import com.velvador.photostudio.models.ProcessingProgressState
import com.velvador.photostudio.models.ProcessingVariantSelection
import com.velvador.photostudio.models.ResultInfo
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.Postprocessing
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.neuroport.NeuroPortraitStyleModel
import com.velvador.photostudio.notifications.LocalNotificationHelper
import com.velvador.photostudio.services.OpeProcessor
import com.velvador.photostudio.services.processing.ProcessorStateData
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudiopro.R
import com.velvador.stickers.fragments.EditTextDialogFragment
import com.velvador.stickers.utils.UtilsCommon
import icepick.State
import java.io.IOException
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.EditMaskCallback
import unnamed.MoveResultImageAction
import unnamed.PostprocessingResultCallback
import unnamed.ProcessingResultLoader

/**
 * Общий класс результатов обработки.
 * Именно здесь непосредственно хранятся все исходные данные для отображаемого Фрагмента.
 */
open class ResultActivity : ToolbarActivity(), EditTextDialogFragment.ToolbarCreator,
    ProcessingServerErrorDialogFragment.ErrorFinalizer {

    var interstitialAd: InterstitialAd? = null
    var interstitialCallback: InterstitialAd.Callback? = null
    /**
     * Reset to null whenever a result for the current session is handled.
     */
    var pendingFlag: Boolean? = null

    @State
    @JvmField
    var mAdType: AdType? = null
    /**
     * Composition returned by the share screen under "created_mix". It is passed back into the
     * next share intent and dropped when an edited mask or postprocessing result replaces the
     * image.
     */
    @State
    @JvmField
    var mCreatedComposition: CompositionModel? = null
    /**
     * Collage state that goes with mCreatedComposition; it is kept only while a composition was
     * returned.
     */
    @State
    @JvmField
    var mCreatedCompositionCollageBundle: Bundle? = null
    /**
     * Uri returned by the share screen and handed back to it on the next share.
     */
    @State
    @JvmField
    var mDownloadedUri: Uri? = null
    /**
     * Result from the mask editor waiting for applyEditMask; while it is non-null, onCreate
     * re-applies it after recreation before anything else.
     */
    @State
    @JvmField
    var mEditMaskResultEvent: ProcessingResultEvent? = null
    /**
     * Error that arrived while paused, replayed and cleared in onResume.
     */
    @State
    @JvmField
    var mErrorEvent: ProcessingErrorEvent? = null
    @State
    @JvmField
    var mInterstitialWasShown = false
    /**
     * From the "from_similar" extra; when true, onError finishes on any non-server error.
     */
    @State
    @JvmField
    var mIsFromSimilar = false
    @State
    @JvmField
    var mMovieText: String? = null
    /**
     * The displayed result; hasResult() is simply a non-null check on it.
     */
    @State
    @JvmField
    var mResultEvent: ProcessingResultEvent? = null
    /**
     * Kept together with mReturnResultInfo so that a recreated activity can run
     * applyPostprocessing again.
     */
    @State
    @JvmField
    var mReturnPostprocessingKind: Postprocessing.Kind? = null
    @State
    @JvmField
    var mReturnResultInfo: ResultInfo? = null
    /**
     * Id of the session this screen follows; every event handler ignores events carrying another
     * id. A new random value is drawn before starting processing and before opening the share
     * screen.
     */
    @State
    @JvmField
    var mSessionId = 0.0
    @State
    @JvmField
    var mTemplate: TemplateModel? = null
    @State
    @JvmField
    var mWatermarkRemoved = false

    var cropNRotateModels: Array<CropNRotateModel>? = null
    /**
     * Delegate that gets the first chance at toolbar clicks, as set by setToolbarMenuListener; it
     * is cleared whenever the content fragment is replaced.
     */
    var menuItemClickListener: Toolbar.OnMenuItemClickListener? = null
    var menuCallback: MenuPresenter.Callback? = null
    /**
     * Set in onPause and cleared in onResume; it decides whether errors and results are shown now
     * or deferred.
     */
    var isPaused = false

    /**
     * A non-null value means the progress screen still owns the content frame. showResult nulls
     * it, and only then does updateContentFragment build a result fragment.
     */
    @State
    @JvmField
    var mProcessingProgressEvent: ProcessingProgressEvent? =
        ProcessingProgressEvent(-1.0, ProcessingProgressState.PREPARING)

    /**
     * Forces updateContentFragment to rebuild the fragment even when the shown trackingInfo
     * already matches.
     */
    var needsViewRefresh = false

    /**
     * Reported in the postprocessing-cancel analytics and reset when a new processing run starts.
     */
    @State
    @JvmField
    var mLastPostprocessingTemplateLegacyId: String? = null

    /**
     * Makes OpeProcessor.stopSession run at most once, even though finish, onStop and onDestroy
     * all call cancelProcessingIfFinishing.
     */
    private var cancelOnFinish = true

    /**
     * Set when a result arrives while paused; onResume clears it and calls showResult.
     */
    @State
    @JvmField
    var mNeedShowResult = false
    @State
    @JvmField
    var mForceHideBanner = false

    /**
     * Callback shared between a freshly shown variant dialog and one reattached in onCreate after
     * recreation.
     */
    val variantCallback: ProcessingVariantDialogFragment.Callback = object : ProcessingVariantDialogFragment.Callback {
        override fun onVariantSelected(data: ProcessorStateData, selection: ProcessingVariantSelection) {
            ProcessingVariantDialogFragment.applySelection(data, selection)
            // Hands the updated state back to the processor so the session continues with the
            // chosen variant.
            OpeProcessor.restoreState(this@ResultActivity, data)
        }

        override fun onResult(event: ProcessingResultEvent) {
            // The session id is adopted first because handle() drops events whose sessionId
            // differs from mSessionId.
            mSessionId = event.sessionId
            handle(event)
        }

        override fun cancel() {
            // finish() also stops the session through cancelProcessingIfFinishing.
            finish()
        }
    }

    /**
     * Builds a toolbar for the text-edit dialog in the same colours as this activity's toolbar. It
     * assumes the layout's button1 is an ImageButton, and it returns both the root view and the
     * Toolbar.
     */
    override fun createToolbar(parent: ViewGroup, resId: Int, listener: View.OnClickListener, titleId: Int): Pair<View, Toolbar> {
        val toolbarView = LayoutInflater.from(parent.context).inflate(R.layout.toolbar, parent, false)
    
        val toolbar = toolbarView.findViewById<Toolbar>(R.id.toolbar)
        val button = toolbar.findViewById<View>(android.R.id.button1) as ImageButton
        button.setImageResource(resId)
        button.setOnClickListener(listener)
    
        val title = toolbar.findViewById<TextView>(R.id.toolbar_title)
        title.setText(titleId)
    
        toolbar.setBackgroundColor(toolbarBackgroundColor)
        val color = resolvedIconColor
        title.setTextColor(color)
        AppHelpers.setImageTint(button, color)
    
        return Pair(toolbarView, toolbar)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingErrorEvent) {
        Log.d(TAG, "handle($event)")
        // Errors from other sessions are ignored, and so is the whole handler once the activity is
        // finishing.
        if (UtilsCommon.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) {
            return
        }
    
        // The sticky copy is removed before the pause check, so the error is kept only in
        // mErrorEvent and is not delivered twice.
        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent::class.java)
    
        if (isPaused) {
            mErrorEvent = event
            return
        }
    
        val throwable = event.error
    
        // A server error dialog takes over when one applies; otherwise the error is shown and
        // onError decides where to navigate.
        if (!ProcessingServerErrorDialogFragment.showServerErrorDialog(this, throwable, this)) {
            AppHelpers.showError(applicationContext, TAG, throwable)
            onError(throwable)
        }
    }
    
    /**
     * When the side panel becomes active, the toolbar is torn down rather than passed to the base
     * handling.
     */
    public override fun onSidePanelChanged(active: Boolean) {
        if (active) {
            onToolbarDestroy()
        } else {
            super.onSidePanelChanged(active)
        }
    }

    /**
     * Installs a listener that first offers each click to menuItemClickListener and then handles
     * the built-in items. Each built-in action runs only when a result exists and instance state
     * has not been saved; otherwise the click falls through and returns false, except result_draw,
     * which always consumes it.
     */
    override fun inflateToolbarMenu(menuRes: Int) {
        super.inflateToolbarMenu(menuRes)
    
        val listener = object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (UtilsCommon.isFinishingOrDestroyed(this@ResultActivity)) return true
            
                val itemClickListener = menuItemClickListener
                if (itemClickListener != null && itemClickListener.onMenuItemClick(item)) return true
            
                when (item.itemId) {
                    R.id.download, R.id.menu_share -> {
                        // Logs a composition-specific event for compositions and a generic one
                        // with legacyId and resultUrl otherwise, then opens the share screen with
                        // request code 7867.
                        if (hasResult() && !isStateSaved()) {
                            markLaunched()
                            val from = if (item.itemId == R.id.menu_share) "share" else "save_to_device"
                            val template = mTemplate
                            if (template is CompositionModel) {
                                AnalyticsEvent.logSaveAndShareButtonTapped(this@ResultActivity, template.analyticId, false, from)
                            } else {
                                val processingLegacyId = template!!.processingLegacyId
                                val resultUrl = AnalyticsEvent.trimResultSuffix(mResultEvent!!.trackingInfo)
                                val manager = AnalyticsWrapper.getAnalyticManager(this@ResultActivity)
                                val builder = EventParams.builder()
                                builder.putString("legacyId", AnalyticsEvent.toAnalyticsValue(processingLegacyId))
                                builder.putString("transition_video", "")
                                builder.putString("from", from)
                                builder.putString("resultUrl", resultUrl)
                                manager.sendEvent("save_and_share_button_tapped", builder.params, false)
                            }
                            
                            // The share screen receives a fresh session id. After this, events
                            // tagged with the old id are ignored, and mSessionId no longer equals
                            // mResultEvent's id, which cancelProcessingIfFinishing treats as a
                            // session to stop.
                            mSessionId = BaseEvent.nextRandom()
                            val intent = ShareActivity.createIntent(this@ResultActivity, mSessionId,
                                    mTemplate, mResultEvent!!, collageBundle,
                                    mCreatedCompositionCollageBundle, mCreatedComposition,
                                    mWatermarkRemoved, mDownloadedUri,
                                    from, Emotion.getFrom(mResultEvent!!.lastOutOptions), null, null)
                        
                            applyExtraTheme(intent)
                        
                            // Video results open without a shared-element transition.
                            if (mResultEvent!!.kind == ProcessingResultEvent.Kind.VIDEO) {
                                startActivityForResult(intent, 7867)
                                return true
                            }
                            var pairs: Array<Pair<View, String>>? = null
                            // When a collage view is present, it becomes the "collage" shared
                            // element and the add button is faded to alpha 0. With no collage
                            // view, orEmpty() yields no pairs.
                            val collageView = findViewById<View>(R.id.collageView)
                            if (collageView != null) {
                                val fab = findViewById<View>(R.id.add)
                                if (fab != null) {
                                    fab.alpha = 0f
                                }
                                pairs = arrayOf(Pair(collageView, "collage"))
                            }
                            val options = Utils.makeTransitionBundle(this@ResultActivity, *pairs.orEmpty())
                            startActivityForResult(intent, 7867, options)
                            return true
                        }
                    }
                    R.id.edit_combo -> {
                        if (hasResult() && !isStateSaved()) {
                            val resultEvent = mResultEvent
                            val template = mTemplate
                            val collageBundle = collageBundle
                            val fm = supportFragmentManager
                            // Checking by tag keeps repeated taps from stacking several combo
                            // dialogs.
                            if (fm.findFragmentByTag(EditComboDialogFragment.TAG) !is EditComboDialogFragment) {
                                val fragment = EditComboDialogFragment()
                                val args = Bundle()
                                args.putParcelable(ProcessingResultEvent.className, resultEvent)
                                args.putParcelable(TemplateModel.EXTRA, template)
                                args.putParcelable("EXTRA_COLLAGE", collageBundle)
                                fragment.arguments = args
                                val ft = fm.beginTransaction()
                                ft.add(fragment, EditComboDialogFragment.TAG)
                                ft.commitAllowingStateLoss()
                            }
                            return true
                        }
                    }
                    R.id.edit_mask -> {
                        if (hasResult() && !isStateSaved()) {
                            markLaunched()
                            AnalyticsEvent.editMaskTapped(this@ResultActivity, "result")
                            // The edited mask comes back in onActivityResult under request code
                            // 1956.
                            val intent = EditMaskActivity.newIntent(this@ResultActivity, mResultEvent, mTemplate, collageBundle, null)
                            applyExtraTheme(intent)
                            startActivityForResult(intent, 1956)
                            return true
                        }
                    }
                    R.id.result_draw -> {
                        if (hasResult() && !isStateSaved()) {
                            // Throws if mTemplate is null; the draw screen also needs at least one
                            // crop model, because index 0 is read without a check.
                            val id = mTemplate!!.id
                            val manager = AnalyticsWrapper.getAnalyticManager(this@ResultActivity)
                            val builder = EventParams.builder()
                            builder.params.values.put("composition_id", id.toString())
                            manager.sendEvent("postprocessing_draw_tapped", builder.params, false)
                            markLaunched()
                            val model = cropNRotateModels!![0]
                            val resultEvent = mResultEvent
                            val template = mTemplate
                            val collageBundle = collageBundle
                            // Chooses the portrait-locked or normal draw screen and starts it
                            // without expecting a result.
                            val intent = Intent(this@ResultActivity, if (Utils.shouldHoldPortrait(this@ResultActivity)) ResultDrawActivityPortrait::class.java else ResultDrawActivity::class.java)
                            val args = Bundle()
                            args.putParcelable(TemplateModel.EXTRA, template)
                            intent.putExtra(CropNRotateModel.TAG, model)
                            args.putParcelable(ProcessingResultEvent.className, resultEvent)
                            args.putParcelable("EXTRA_COLLAGE", collageBundle)
                            intent.putExtras(args)
                    
                            applyExtraTheme(intent)
                            startActivity(intent)
                        }
                        return true
                    }
                    else -> {}
                }
                // Unhandled items return false so other menu handling can take them.
                return false
            }
        }
    
        // getToolbar() may be null, in which case no listener is installed.
        getToolbar()?.setOnMenuItemClickListener(listener)
    }
    
    /**
     * Stores the delegate instead of replacing the toolbar listener, so the built-in items keep
     * working; clearMenuCallbacks resets it.
     */
    override fun setToolbarMenuListener(listener: Toolbar.OnMenuItemClickListener?) {
        menuItemClickListener = listener
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return super.dispatchTouchEvent(event)
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes 1956, 7867 and 51967 are handled here. Any other code is forwarded to the
        // content fragment and then to the base class.
        when (requestCode) {
    
            1956 -> {
                // Only an OK result carrying a ResultInfo is applied: the shown image is cleared
                // and applyEditMask moves in the new one.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(ResultInfo.EXTRA)) {
            
                    val resultInfo = data.getParcelableExtra<ResultInfo>(ResultInfo.EXTRA)
            
                    mCreatedComposition = null
                    mEditMaskResultEvent = resultInfo!!.lastResultEvent
                    (supportFragmentManager.findFragmentById(R.id.content_frame) as? ResultFragment)?.clearImage()
                    applyEditMask()
                }
            
                return
            }
    
            7867 -> {
                // Every return from the share screen overwrites these fields, whatever the
                // resultCode. With null data, all of them reset to false or null.
                mWatermarkRemoved = data != null && data.getBooleanExtra("wm_removed", false)
                mDownloadedUri = data?.getParcelableExtra("downloaded_uri")
            
                var compositionModel: CompositionModel? = null
                if (data != null && data.hasExtra("created_mix")) {
                    compositionModel = data.getParcelableExtra("created_mix")
                }
                mCreatedComposition = compositionModel
                // The collage bundle is read only when a composition came back; otherwise it is
                // null.
                mCreatedCompositionCollageBundle = if (data == null || compositionModel == null) null else data.getBundleExtra("created_mix_collage")
            
                return
            }
    
            51967 -> {
                // CANCELED is accepted as well, but only for analytics and a content refresh.
                if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && data != null && data.hasExtra(ResultInfo.EXTRA)) {
                    val resultInfo = data.getParcelableExtra<ResultInfo>(ResultInfo.EXTRA)
                    val postprocessingKind = data.getParcelableExtra<Postprocessing.Kind>(Postprocessing.Kind.EXTRA)
            
                    if (resultCode == Activity.RESULT_CANCELED) {
                        val selectedTabPosition = resultInfo!!.selectedTabPosition
                        val legacyId = mTemplate!!.processingLegacyId
                        val postprocessingTemplateId = mLastPostprocessingTemplateLegacyId
                        // For EFFECTS the tab's analytics id is reported; any other kind reports
                        // the GIF kind's lower-cased name, "gif".
                        val tabLegacyId = if (postprocessingKind == Postprocessing.Kind.EFFECTS) selectedTabPosition.analyticsTabLegacyId else Postprocessing.Kind.GIF.name.lowercase(Locale.US)
                        // Compositions are reported as the COMBO source type and everything else
                        // as FX.
                        val type = if (mTemplate is CompositionModel) AnalyticsEvent.PostprocessingSourceType.COMBO else AnalyticsEvent.PostprocessingSourceType.FX
                        val trackingInfo = resultInfo.lastResultEvent.trackingInfo
                    
                        val manager = AnalyticsWrapper.getAnalyticManager(this@ResultActivity)
                        val builder = EventParams.builder()
                        builder.putString("templateLegacyId", AnalyticsEvent.toAnalyticsValue(legacyId))
                        builder.putString("postprocessingTemplateLegacyId", AnalyticsEvent.toAnalyticsValue(postprocessingTemplateId))
                        builder.putString("tabLegacyId", AnalyticsEvent.toAnalyticsValue(tabLegacyId))
                        builder.putString("type", type.value)
                        builder.putString("trackingInfo", trackingInfo)
                        manager.sendEvent("postprocessing_filter_cancel", builder.params, false)
                        updateContentFragment()
                        return
                    }
                    mCreatedComposition = null
                    // Stored so that onCreate can re-run applyPostprocessing if the activity is
                    // recreated before the async work finishes.
                    mReturnResultInfo = resultInfo
                    mReturnPostprocessingKind = postprocessingKind
                    (supportFragmentManager.findFragmentById(R.id.content_frame) as? ResultFragment)?.clearImage()
                    applyPostprocessing(resultInfo, postprocessingKind)
                }
                return
            }
    
            else -> {
                // The content fragment sees the result before the base class does.
                supportFragmentManager.findFragmentById(R.id.content_frame)?.onActivityResult(requestCode, resultCode, data)
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    
        setContentBackgroundColor(R.attr.mainBgColor)
    
        run {
            // Saved state together with a non-null mTemplate marks a recreation; otherwise the
            // intent extras are read as a fresh start.
            if (savedInstanceState != null && mTemplate != null) {
                cropNRotateModels = Utils.getParcelableArrayFromBundle(savedInstanceState, CropNRotateModel.TAG, Array<CropNRotateModel>::class.java)
            
                if (hasResult()) {
                    // Tells the caller that a result existed.
                    setResult(Activity.RESULT_FIRST_USER)
                }
                // A pending mask edit is applied in preference to everything below.
                if (applyEditMask()) {
                    return@run
                }
                val returnResultInfo = mReturnResultInfo
                if (returnResultInfo != null) {
                    applyPostprocessing(returnResultInfo, mReturnPostprocessingKind)
                } else {
                    // consumeStickyResult runs only when no result exists yet. A new session
                    // starts only if that still yields no result, the processor is idle, and
                    // neither a variant dialog nor a web-processing fragment is present. For
                    // example, if the activity is recreated mid-run, isProcessing is true, nothing
                    // starts, and later events fill the screen.
                    if (!hasResult() && (!consumeStickyResult() || !hasResult()) && !OpeProcessor.isProcessing(this)) {
                        // Это пересоздание фрагмента во время обработки, так что нужно ничего не делать
                        if (supportFragmentManager.findFragmentByTag(ProcessingVariantDialogFragment.fragmentTag) !is ProcessingVariantDialogFragment) {
                            if (ResultWebProcessingFragment.find(this) == null) {
                                mSessionId = BaseEvent.nextRandom()
                                // Throws if the crop models were not restored.
                                OpeProcessor.startApplyProcessing(this, mSessionId, mTemplate!!, cropNRotateModels!!)
                                mLastPostprocessingTemplateLegacyId = null
                                return@run
                            }
                        }
                    }
                    if (hasResult()) {
                        updateContentFragment()
                    }
                }
            } else {
                val extras = intent.extras
                // Without a "session_id" extra there is no session to follow, so the activity
                // closes.
                if (extras == null || !extras.containsKey("session_id")) {
                    Log.e(TAG, "Empty intent extras!")
                    finish()
                    return
                }
            
                mSessionId = extras.getDouble("session_id")
                mTemplate = extras.getParcelable(TemplateModel.EXTRA)
                cropNRotateModels = Utils.getParcelableArrayFromBundle(extras, CropNRotateModel.TAG, Array<CropNRotateModel>::class.java)
                mMovieText = extras.getString("movie_text")
            
                mAdType = null
            
                mIsFromSimilar = extras.getBoolean("from_similar")
            
                // A result already passed in through newIntentWithEvent is used as is.
                if (mResultEvent == null) {
                    mResultEvent = extras.getParcelable(ProcessingResultEvent.tagName)
                }
            
                // A sticky result is consumed only when none is present yet. The fragment is
                // updated unless that sticky result was accepted, because handle() then shows it
                // itself. An ignored sticky event from another session still leads to an update.
                if (hasResult() || !consumeStickyResult() || !hasResult()) {
                    updateContentFragment()
                }
            }
        }
    
        // Forwards menu presenter events to menuCallback; with no callback set, sub-menus are
        // reported as not opened.
        val menuPresenterCallback = object : MenuPresenter.Callback {
            override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
                menuCallback?.onCloseMenu(menu, allMenusAreClosing)
            }
        
            override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
                val callback = menuCallback
                return callback != null && callback.onOpenSubMenu(menu)
            }
        }
    
        getToolbar()?.setMenuCallbacks(menuPresenterCallback, null)
    
        // Back while the progress screen is still up with a result ready shows the result instead
        // of leaving.
        backPressedListener = object : BaseActivity.OnBackPressedListener {
            override fun handleBackPressed(byFab: Boolean): Boolean {
                if (hasResult() && mProcessingProgressEvent != null) {
                    showResultWhenResumed()
                    return true
                }
                return false
            }
        }
    
        // Reattaches both callbacks to dialogs that may have survived recreation.
        ProcessingVariantDialogFragment.attachCallback(this, variantCallback)
        ProcessingServerErrorDialogFragment.setFinalizer(this, this)
    }
    
    override fun onStop() {
        super.onStop()
        cancelProcessingIfFinishing()
    }
    
    override fun onDestroy() {
        cancelProcessingIfFinishing()
        super.onDestroy()
    }
    
    override fun finish() {
        (LocalNotificationHelper.getInstance(this) as LocalNotificationHelper).run { lastResultData = null }
    
        // RESULT_FIRST_USER is reported only when a result exists and the progress screen is not
        // showing.
        if (hasResult() && supportFragmentManager.findFragmentById(R.id.content_frame) !is ResultProgressFragment) {
            setResult(Activity.RESULT_FIRST_USER)
        }
    
        super.finish()
        // Called after super.finish() so that isFinishing is already true for the check inside.
        cancelProcessingIfFinishing()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun handle(progressEvent: ProcessingProgressEvent) {
        // Progress is ignored until a template is known.
        if (UtilsCommon.isFinishingOrDestroyed(this) || progressEvent.sessionId != mSessionId || mTemplate == null) {
            return
        }
    
        // Only this exact event instance is removed from the sticky store.
        EventBus.getDefault().removeStickyEvent(progressEvent)
        mProcessingProgressEvent = progressEvent
    
        val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
        if (fragment is ResultProgressFragment) {
            // Only a progress fragment already in the content frame is updated; no fragment is
            // created here.
            fragment.updateProgress(progressEvent, null)
        }
    }
    
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun handle(resultEvent: ProcessingResultEvent) {
        Log.d(TAG, "handle($resultEvent), current sessionId=$mSessionId")
    
        if (UtilsCommon.isFinishingOrDestroyed(this) || resultEvent.sessionId != mSessionId) {
            return
        }
    
        // The sticky result is removed by class, so any queued result is dropped with it.
        EventBus.getDefault().removeStickyEvent(ProcessingResultEvent::class.java)
    
        pendingFlag = null
        mResultEvent = resultEvent
        val progressEvent = mProcessingProgressEvent
        // Builds a DONE event carrying the last progress and total, or 0 and 0 when there was
        // none. For example, a last progress of 3 of 5 becomes DONE at 3 of 5.
        mProcessingProgressEvent = ProcessingProgressEvent(resultEvent.sessionId, ProcessingProgressState.DONE, if (progressEvent != null) progressEvent.progress else 0, if (progressEvent != null) progressEvent.total else 0)
    
        // When not paused, this nulls the progress event and swaps in the result fragment.
        showResultWhenResumed()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun handle(event: ProcessingVariantEvent) {
        Log.d(TAG, "handle($event), current sessionId=$mSessionId")
    
        if (UtilsCommon.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) {
            return
        }
    
        EventBus.getDefault().removeStickyEvent(ProcessingVariantEvent::class.java)
        // The shared variantCallback receives the user's choice.
        ProcessingVariantDialogFragment.show(this, event.stateData, variantCallback)
    }
    
    override fun trackBackPressed(fromFab: Boolean) {
        // Back presses before any result is available are logged under "processing".
        if (hasResult()) {
            super.trackBackPressed(fromFab)
        } else {
            AnalyticsEvent.logBackButton(this, fromFab, "processing")
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    
        // Intents marked "from_foreground_notification" do not replace the intent returned by
        // getIntent().
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent)
        }
    }
    
    /**
     * Создание фрагмента в зависимости от наличия результата и прогресса обработки.
     */
    fun updateContentFragment() {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return
        }
    
        mResultEvent.toString()
        val fm = supportFragmentManager
        // The result branch runs only after showResult has nulled the progress event. It builds a
        // neuro-portrait preview or a ResultFragment; otherwise the progress screen is kept or
        // created.
        if (hasResult() && mProcessingProgressEvent == null) {
            val template = mTemplate
            if (template is NeuroPortraitStyleModel) {
                setSideDrawerEnabled(true)
                val ft = fm.beginTransaction()
                val current = fm.findFragmentById(R.id.content_frame)
                if (current != null) {
                    // An existing preview that already shows the same trackingInfo is kept. That
                    // trackingInfo is read from the fragment's event or, failing that, from its
                    // arguments.
                    if (!needsViewRefresh && current is NeuroPortraitPreviewFragment) {
                        val shownEvent = current.processingEvent
                        val shownTrackingInfo: String?
                        if (shownEvent != null) {
                            shownTrackingInfo = shownEvent.trackingInfo
                        } else {
                            val arguments = current.arguments
                            shownTrackingInfo = if (arguments == null) null
                                else arguments.getParcelable<ProcessingResultEvent>(ProcessingResultEvent.className)!!.trackingInfo
                        }
                        if (mResultEvent!!.trackingInfo == shownTrackingInfo) {
                            return
                        }
                    }
                    current.tag
                    ft.remove(current)
                }
                val args = Bundle()
                args.putParcelable(TemplateModel.EXTRA, template)
                args.putParcelable(ProcessingResultEvent.className, mResultEvent)
                args.putParcelableArray(CropNRotateModel.TAG, cropNRotateModels)
                val fragment = NeuroPortraitPreviewFragment()
                fragment.arguments = args
                // Tagged with ResultFragment.logTag like the result fragment, although
                // collageBundle returns null for this fragment type.
                ft.replace(R.id.content_frame, fragment, ResultFragment.logTag)
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                ft.commitAllowingStateLoss()
        
                clearMenuCallbacks()
            } else if (template != null) {
                setSideDrawerEnabled(false)

                val ft = fm.beginTransaction()
                val current = fm.findFragmentById(R.id.content_frame)
                if (current != null) {
                    // Skips the rebuild when the same result is already displayed and no refresh
                    // was requested.
                    if (!needsViewRefresh && current is ResultFragment) {
                        if (mResultEvent!!.trackingInfo == current.getTrackingInfo()) {
                            return
                        }
                    }
                    current.tag
                    ft.remove(current)
                }
                val resultEvent = mResultEvent!!
                val fragment = ResultFragment()
                // The arguments carry the session, template, result image, masks and steps that
                // ResultFragment renders.
                fragment.arguments = ResultFragment.createArguments(
                    mSessionId,
                    mTemplate,
                    resultEvent.localUri,
                    resultEvent.trackingInfo,
                    collageBundle,
                    resultEvent.mode,
                    mAdType,
                    cropNRotateModels,
                    EditableMask.getBodyMasks(resultEvent),
                    resultEvent.lastContentId,
                    resultEvent.hasLegacySteps(),
                    resultEvent.steps
                )

                ft.replace(R.id.content_frame, fragment, ResultFragment.logTag)
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                ft.commitAllowingStateLoss()

                // The menu delegates of the replaced fragment are dropped so they no longer
                // receive clicks.
                clearMenuCallbacks()
            }
        } else {
            // A progress fragment is created only when one is not already showing, so progress
            // updates reuse it.
            var fragment = fm.findFragmentById(R.id.content_frame)
            if (fragment !is ResultProgressFragment) {
                val processingTemplate = mTemplate
                val adType = mAdType
                fragment = ResultProgressFragment()
                val args = Bundle()
                args.putParcelable(TemplateModel.EXTRA, processingTemplate)
                args.putParcelable(AdType.EXTRA, adType)
                fragment.arguments = args

                val ft = fm.beginTransaction()
                ft.replace(R.id.content_frame, fragment, ResultProgressFragment.TAG)
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                ft.commitAllowingStateLoss()

                clearMenuCallbacks()
            }

            val progressEvent = mProcessingProgressEvent
            if (progressEvent != null) {
                // At this point the fragment is either the existing progress fragment or the new
                // one.
                val progressFragment = fragment as ResultProgressFragment
                progressFragment.updateProgress(progressEvent, mResultEvent)
                // A DONE state hands over to showResultWhenResumed, which comes back here with a
                // null progress event unless the activity is paused.
                if (mProcessingProgressEvent!!.state == ProcessingProgressState.DONE) {
                    showResultWhenResumed()
                    return
                }
            }

            setSideDrawerEnabled(false)
        }
    }

    override fun onPause() {
        isPaused = true
        super.onPause()
    }

    override fun onResume() {
        isPaused = false
        super.onResume()
        // Replays an error that arrived while paused. The handler skips it if the session has
        // changed meanwhile.
        val errorEvent = mErrorEvent
        if (errorEvent != null) {
            handle(errorEvent)
            mErrorEvent = null
        }

        val addButton = findViewById<View>(R.id.add)
        // A hidden add button is made visible again and forces the content fragment to be rebuilt.
        if (addButton != null && addButton.visibility != View.VISIBLE) {
            addButton.visibility = View.VISIBLE
            needsViewRefresh = true
        }
    
        if (needsViewRefresh) {
            updateContentFragment()
        }
        if (mNeedShowResult) {
            mNeedShowResult = false
            showResult()
        }
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Crop models are saved here because they are not an @State field.
        outState.putParcelableArray(CropNRotateModel.TAG, cropNRotateModels)
    }

    /**
     * Показать результат сразу, а если активити на паузе - во время onResume()
     */
    open fun showResultWhenResumed() {
        // While paused, the display is deferred to onResume through mNeedShowResult.
        mNeedShowResult = isPaused
        if (!mNeedShowResult) {
            showResult()
        }
    }
    
    fun showResult() {
        (LocalNotificationHelper.getInstance(this) as LocalNotificationHelper).run { lastResultData = null }
    
        val resultEvent = mResultEvent
        if (resultEvent != null) {
            // Counts each displayed result in AnalyticsDeviceInfo.resultShownCount.
            AnalyticsDeviceInfo.resultShownCount.incrementAndGet()
            val path = AppHelpers.getExtension(resultEvent.localUri)
            if (!AppHelpers.isVideoExtension(path)) {
                AppHelpers.isGifExtension(path)
            }
        }
        // Nulling the progress event makes the following update build the result fragment.
        mProcessingProgressEvent = null
        updateContentFragment()
    }
    
    fun clearMenuCallbacks() {
        // Called on every fragment replacement so that stale delegates from the previous fragment
        // stop receiving events.
        menuItemClickListener = null
        menuCallback = null
    }
    
    fun cancelProcessingIfFinishing() {
        // Stops the session once while finishing if no result exists, or if mSessionId no longer
        // matches the result's session, as happens after the share action draws a new id.
        if (cancelOnFinish && isFinishing && (!hasResult() || mSessionId != mResultEvent!!.sessionId)) {
            cancelOnFinish = false
            OpeProcessor.stopSession(this, mSessionId)
        }
    }
    
    override fun onError(throwable: Throwable?) {
        if (UtilsCommon.isFinishingOrDestroyed(this) || throwable == null) return
    
        // Non-server errors that are InvalidRectangle or IOException, or that occur on a screen
        // opened from similar, simply close the activity.
        if (!ProcessingServerErrorDialogFragment.isServerError(throwable)) {
            if (throwable is InvalidRectangle || throwable is IOException || mIsFromSimilar) {
                finish()
                return
            }
        }
    
        // A missing template returns to the main screen with CLEAR_TOP.
        if (throwable is NoSuchTemplate) {
            val intent = MainActivity.createMainIntent(this@ResultActivity)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
            return
        }
    
        // Any other error sends the user back to the photo chooser for the same template.
        val intent = NewPhotoChooserActivity.buildIntent(this@ResultActivity, mTemplate, false, true)
        applyExtraTheme(intent)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }
    
    val collageBundle: Bundle?
        get() {
            // Returns a clone of the ResultFragment's saved collage state; it is null when no such
            // fragment is tagged or the fragment saves nothing.
            val fragment = supportFragmentManager.findFragmentByTag(ResultFragment.logTag)
            if (fragment is ResultFragment) {
                val bundle = fragment.saveCollageState()
                return if (bundle == null) null else bundle.clone() as Bundle
            }
            return null
        }

    fun hasResult(): Boolean = mResultEvent != null

    /**
     * Settings decides from the template and the result whether the constructor is shown on the
     * result screen.
     */
    open fun shouldShowConstructor(): Boolean = mResultEvent != null && Settings.isShowConstructorOnResult(this, mTemplate, mResultEvent!!)

    fun consumeStickyResult(): Boolean {
        // Returns true whenever a sticky result was found, even if handle() then ignored it for
        // belonging to another session.
        val resultEvent = EventBus.getDefault().removeStickyEvent(ProcessingResultEvent::class.java)
        if (resultEvent != null) {
            handle(resultEvent)
            return true
        }
        return false
    }
    
    fun applyPostprocessing(info: ResultInfo?, kind: Postprocessing.Kind?) {
        // The start time is taken before the async load and passed to the callback together with
        // the info and kind.
        val time = System.currentTimeMillis()
    
        KtUtils.executeAsyncOnLifecycle("applyPostprocessing", this, ProcessingResultLoader(info),
            PostprocessingResultCallback(this, time, info, kind))
    }

    /**
     * Применение результата изменения маски.
     */
    fun applyEditMask(): Boolean {
        // Returns false when no mask edit is pending. Otherwise it moves the edited image in place
        // of the current result's local file asynchronously, which requires mResultEvent to be
        // non-null.
        val event = mEditMaskResultEvent ?: return false
        val original = mResultEvent!!.localUri
    
        KtUtils.executeAsyncOnLifecycle("applyEditMask", this, MoveResultImageAction(event, original),
            EditMaskCallback(this))
        return true
    }

    override fun setupMenu(menu: Menu) {
        // Tints the menu with the same icon colour as the toolbar.
        AppHelpers.tintMenu(menu, resolvedIconColor)
    }
    
    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(ResultActivity::class.java.simpleName)
    
        @JvmStatic
        fun newIntent(context: Context, sessionId: Double, newProcessingTemplate: TemplateModel?,
                cropNRotateModels: Array<CropNRotateModel>?, type: AdType?,
                fromSimilar: Boolean): Intent {
            // Same as newIntentWithEvent but without a result, so onCreate starts in the progress
            // state.
            return newIntentWithEvent(context, sessionId, newProcessingTemplate, cropNRotateModels,
                    type, fromSimilar, null)
        }
    
        @JvmStatic
        fun newIntentWithEvent(context: Context, sessionId: Double, newProcessingTemplate: TemplateModel?,
                cropNRotateModels: Array<CropNRotateModel>?, type: AdType?,
                fromSimilar: Boolean, resultEvent: ProcessingResultEvent?): Intent {
    
            val intent = createBaseIntent(context)
            intent.putExtra("from_similar", fromSimilar)
            intent.putExtra("session_id", sessionId)
            intent.putExtra(TemplateModel.EXTRA, newProcessingTemplate)
            intent.putExtra(CropNRotateModel.TAG, cropNRotateModels)
            // The cast selects the Parcelable overload of putExtra.
            intent.putExtra(AdType.EXTRA, type as Parcelable?)
            intent.putExtra(ProcessingResultEvent.tagName, resultEvent)
            // CLEAR_TOP drops activities stacked above an existing instance of this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    
            return intent
        }
    
        @JvmStatic
        fun createBaseIntent(context: Context): Intent {
            // Picks the portrait-locked subclass when Utils.shouldHoldPortrait says so; otherwise
            // it uses this class.
            return Intent(context,
                    if (Utils.shouldHoldPortrait(context))
                        ResultActivityPortrait::class.java
                    else
                        ResultActivity::class.java)
        }
    }
}
