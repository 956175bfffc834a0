/*
 * Shows a finished processing result with its collage and lets the user save it to the device,
 * share it to an app picked in ShareListFragment, post it as a composition or open the draw
 * screen. In finish it returns the watermark, download and composition state to the caller.
 * createIntent packs the extras that onCreate unpacks into @State fields, which survive
 * recreation, and onCreate then builds the ShareFragment and ShareListFragment. A share whose
 * rendered file is not cached goes to ShareService under a fresh mSessionId; the sticky ShareEvent
 * for that id stores the file URIs and calls shareWithApp again, which now finds them and launches
 * the target. A sticky RewardedEvent clears the cached renders so the next share renders again.
 */
package com.velvador.photostudio.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.util.Pair
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.impl.WorkManagerImpl
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.photo.opeapi.retrofit.Emotion
import com.velvador.photostudio.activities.portrait.ShareActivityPortrait
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.client.ImageSearchAPI
import com.velvador.photostudio.client.RestClient
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.draw.ShareDrawTransitionActivity
import com.velvador.photostudio.events.BaseEvent
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.events.RewardedEvent
import com.velvador.photostudio.events.ShareErrorEvent
import com.velvador.photostudio.events.ShareEvent
import com.velvador.photostudio.fragments.ConfigAlertDialogFragment
import com.velvador.photostudio.fragments.CreatedDialogFragment
import com.velvador.photostudio.fragments.ProgressDialogFragment
import com.velvador.photostudio.fragments.ShareFragment
import com.velvador.photostudio.fragments.ShareListFragment
import com.velvador.photostudio.fragments.ShareToInstagramDialogFragment
import com.velvador.photostudio.models.AppShareItem
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.LocalizedString
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper
import com.velvador.photostudio.services.DownloadViewModel
import com.velvador.photostudio.services.ShareCacheCleanerService
import com.velvador.photostudio.services.ShareService
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.PermissionHelper
import com.velvador.photostudio.utils.ShareActivityHelper
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastCompat
import com.velvador.stickers.utils.toast.ToastType
import com.velvador.stickers.utils.toast.ToastUtils
import icepick.State
import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.DownloadResultObserver
import unnamed.InstagramShareClickListener
import unnamed.PendingSaveRunnable
import unnamed.SavePermissionCallback
import unnamed.ShareFileTask
import unnamed.ShareProcessingErrorCallback
import unnamed.TryAnotherClickListener
import unnamed.WatermarkRemovedRunnable
import com.velvador.photostudiopro.R

open class ShareActivity : ToolbarActivity(), ShareListFragment.Client {

    companion object {

        /**
         * Log tag for this class's log lines and for the error passed to AppHelpers.showError.
         */
        @JvmField
        val TAG9: String = UtilsCommon.makeLogTag(ShareActivity::class.java.simpleName)

        /**
         * Builds the launch intent and picks ShareActivityPortrait when Utils.shouldHoldPortrait
         * says so. The extra keys here must stay in step with the reads in onCreate, and
         * "session_id" lands in mInputSessionId, not mSessionId. The "wm_removed",
         * "downloaded_uri", "created_mix" and "created_mix_collage" keys are also written back
         * into the result intent by finish.
         */
        @JvmStatic
        fun createIntent(
            context: Context?, sessionId: Double,
            template: TemplateModel?, result: ProcessingResultEvent,
            collageExtras: Bundle?, createdMixCollage: Bundle?, composition: CompositionModel?,
            embeddedWmRemoved: Boolean, downloadedUri: Uri?,
            from: String?, emotion: Emotion?, styleId: String?, layoutId: String?
        ): Intent {
            val intent = Intent(
                context, if (Utils.shouldHoldPortrait(context))
                    ShareActivityPortrait::class.java
                else ShareActivity::class.java
            )
            intent.putExtra("session_id", sessionId)
            intent.putExtra(TemplateModel.EXTRA, template)
            intent.putExtra(ProcessingResultEvent.className, result)
            intent.putExtra("EXTRA_COLLAGE", collageExtras)
            intent.putExtra("wm_removed", embeddedWmRemoved)
            intent.putExtra("created_mix", composition)
            intent.putExtra("created_mix_collage", createdMixCollage)
            intent.putExtra("downloaded_uri", downloadedUri)
            intent.putExtra("from", from)
            intent.putExtra(Emotion.EXTRA, emotion)
            intent.putExtra("style_id", styleId)
            intent.putExtra("layout_id", layoutId)
            return intent
        }
    }

    /**
     * Handles the storage permission request made in setPreviewState.
     */
    @JvmField
    val permissionHelper = PermissionHelper(this)

    /**
     * Stops the ShareService job for whatever mSessionId holds when cancel is pressed, so it
     * targets the most recent render started by shareWithIntent. onCreate reattaches it to a
     * progress dialog restored with the activity.
     */
    @JvmField
    val cancelListener: ProgressDialogFragment.OnCancelListener = object :
        ProgressDialogFragment.OnCancelListener {
        override fun onCancelRequested() {
            val sessionId = mSessionId
            ShareService.getInstance(this@ShareActivity).stopSession(sessionId)
        }
    }

    /**
     * Session id received in the launch intent; it is passed unchanged to the draw screen.
     */
    @JvmField
    @State
    var mInputSessionId = 0.0

    /**
     * Deferred save-on-share, set in onCreate when readyToSave is still false.
     */
    @JvmField
    var pendingSave: Runnable? = null

    /**
     * Id of the current ShareService job. shareWithIntent replaces it with BaseEvent.nextRandom()
     * before each render, and the ShareEvent and ShareErrorEvent handlers drop events that carry
     * any other id.
     */
    @JvmField
    @State
    var mSessionId = 0.0

    @JvmField
    @State
    var mTemplate: TemplateModel? = null

    @JvmField
    @State
    var mProcessingResult: ProcessingResultEvent? = null

    /**
     * Celebrity info is kept as a JSON string so it can be saved with the state; onCreate parses
     * it into celebrity on every creation.
     */
    @JvmField
    @State
    var mCelebrityJson: String? = null

    @JvmField
    var celebrity: ImageSearchAPI.Celebrity? = null

    /**
     * Collage extras from the launch intent. They are handed to the share and composition screens,
     * and finish returns them when a composition exists.
     */
    @JvmField
    @State
    var mCollageExtras: Bundle? = null

    @JvmField
    var downloadViewModel: DownloadViewModel? = null

    /**
     * Toast kept across onPause and onResume so it can be shown again on return; onPause decides
     * when it is dropped.
     */
    @JvmField
    var toast: ToastCompat? = null

    @JvmField
    var toastShownAt: Long = 0

    @JvmField
    @State
    var mFrom: String? = null

    /**
     * Set from the launch intent and by a RewardedEvent, and never cleared in this class. While it
     * is set, hasWatermarkSticker reports false.
     */
    @JvmField
    @State
    var mWatermarkRemoved = false

    /**
     * True when any processing step embeds its own watermark or the custom share config asks for
     * no watermark; it is passed to ShareFragment.
     */
    @JvmField
    @State
    var mEmbeddedWm = false

    /**
     * Uri of a file already saved to the device. A non-empty value stops onCreate from saving
     * again on share.
     */
    @JvmField
    @State
    var mDownloadedUri: Uri? = null

    /**
     * Composition already posted for this result. When it is set, refreshShareView checks it on
     * the server instead of posting a new one, and finish returns it.
     */
    @JvmField
    @State
    var mCreatedComposition: CompositionModel? = null

    /**
     * Records the editImage flag of the last setPreviewState call.
     */
    @JvmField
    @State
    var mSecondSaveToDevice = false

    /**
     * Custom share config that Settings.getCustomShare picks for these steps and this celebrity;
     * it is null when none applies.
     */
    @JvmField
    var customShare: Settings.CustomShare? = null

    /**
     * Cached share renders. The two plain fields come from non-silent ShareEvents and the two NoWm
     * fields from silent ones; shareWithIntent picks a pair with its noWatermark flag. Each pair
     * holds an image uri and a file uri.
     */
    @JvmField
    @State
    var mLocalWithStickersUri: Uri? = null

    @JvmField
    @State
    var mLocalVideoWithStickersUri: Uri? = null

    @JvmField
    @State
    var mLocalNoWmWithStickersUri: Uri? = null

    @JvmField
    @State
    var mLocalNoWmVideoWithStickersUri: Uri? = null

    @JvmField
    @State
    var mEmotionClosed = false

    @JvmField
    @State
    var mEmotion: Emotion? = null

    /**
     * Requires mProcessingResult, which onCreate either sets or finishes without.
     */
    public override fun getResultKind(): ProcessingResultEvent.Kind {
        return mProcessingResult!!.kind
    }

    @JvmField
    @State
    var mStyleId: String? = null

    @JvmField
    @State
    var mLayoutId: String? = null

    /**
     * Checked in onCreate to choose between saving at once and queuing pendingSave.
     */
    @JvmField
    var readyToSave = false

    /**
     * True between onResume and onPause.
     */
    @JvmField
    var resumed = false

    /**
     * Snapchat shares are handed to ShareFileTask through KtUtils.runAsync. Other targets go
     * straight to shareWithIntent with a null file; in that method the file is used only by
     * fillSnapchatIntent.
     */
    override fun shareWithApp(shareIntent: Intent, item: AppShareItem) {
        val packageName = item.getPackageNameOrNull()
        if (AppHelpers.isSnapchat(packageName)) {
            KtUtils.runAsync(ShareFileTask(this, shareIntent, item))
        } else {
            shareWithIntent(shareIntent, item, null)
        }
    }

    /**
     * Opening the side panel runs onToolbarDestroy instead of the parent handler; closing it goes
     * to the parent as usual.
     */
    public override fun onSidePanelChanged(open: Boolean) {
        if (open) {
            onToolbarDestroy()
        } else {
            super.onSidePanelChanged(false)
        }
    }

    /**
     * The side drawer stays disabled for neuro portrait templates, whatever the caller asks.
     */
    override fun setSideDrawerEnabled(enabled: Boolean) {
        super.setSideDrawerEnabled(enabled && !NeuroPortraitHelper.isNeuroPortrait(mTemplate))
    }

    /**
     * Saves the result to the device. The toolbar download calls this with (true, false) and
     * save-on-share with (false, true). mDownloadedUri is passed on only when downloadable is
     * true.
     */
    override fun setPreviewState(editImage: Boolean, downloadable: Boolean) {
        // Stops the pending tutorial callback on the collage before the save starts.
        cancelPendingCallbacks()

        mSecondSaveToDevice = editImage
        // When requestPermission returns false, this call neither tracks nor saves;
        // SavePermissionCallback receives the permission outcome.
        if (!permissionHelper.requestPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true,
                SavePermissionCallback(this)
            )
        ) {
            return
        }

        trackShare(null, editImage)

        // A cached render with stickers is saved as it is, with no collage state. Otherwise the
        // raw result uri is saved together with the current collage state from getCollageBundle.
        val fromP1NoWatermark = !UtilsCommon.isEmpty(mLocalWithStickersUri)

        ShareActivityHelper.shareDownloadedFile(
            this, downloadViewModel!!,
            if (fromP1NoWatermark) mLocalWithStickersUri!! else mProcessingResult!!.localUri,
            if (fromP1NoWatermark) null else getCollageBundle(),
            downloadable,
            if (downloadable) mDownloadedUri else null
        )
    }

    /**
     * Drops the sticky RewardedEvent so a later ShareActivity does not receive it when it
     * registers. It then reports the watermark, download and composition state to the caller and
     * always queues the share cache cleanup.
     */
    override fun finish() {
        EventBus.getDefault().removeStickyEvent(RewardedEvent::class.java)
        val resultIntent = Intent()
        resultIntent.putExtra("wm_removed", mWatermarkRemoved)
        resultIntent.putExtra("downloaded_uri", mDownloadedUri)

        // The composition and its collage extras are returned only as a pair, and only when a
        // composition was created or carried over.
        if (mCreatedComposition != null) {
            resultIntent.putExtra("created_mix", mCreatedComposition)
            resultIntent.putExtra("created_mix_collage", mCollageExtras)
        }

        this.setResult(RESULT_OK, resultIntent)
        scheduleCacheCleanup(true)

        super.finish()
    }

    /**
     * Settings decides from the template and the result whether the create-composition action is
     * offered.
     */
    public override fun hasComposition(): Boolean {
        return Settings.isShowCreateCompositionOnShare(
            this,
            mTemplate, mProcessingResult
        )
    }

    /**
     * Also receives a RewardedEvent posted before this activity registered. It marks the watermark
     * as removed and clears both the fragment's share uris and the plain cached renders, so the
     * next share renders again. The NoWm renders are kept.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(rewardedEvent: RewardedEvent?) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return
        }

        val wasWmRemoved = mWatermarkRemoved
        mWatermarkRemoved = true
        val existingFragment = supportFragmentManager.findFragmentById(R.id.share_content)
        if (existingFragment is ShareFragment) {
            existingFragment.clearShareUris()
        }
        mLocalWithStickersUri = null
        mLocalVideoWithStickersUri = null

        // Save-on-share runs again only on the first reward. If the sticky event is delivered
        // again, for example after recreation, wasWmRemoved is already true and nothing is saved.
        if (customShare != null && customShare!!.isSaveOnShare && !wasWmRemoved) {
            this.setPreviewState(false, true)
        }
    }

    /**
     * Only errors for the current mSessionId count. The sticky event is removed so it is not
     * replayed, and the error shows only when isProgressShowing returns true.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ShareErrorEvent?) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return
        }

        if (event!!.sessionId != mSessionId) {
            return
        }

        EventBus.getDefault().removeStickyEvent(event)
        if (isProgressShowing()) {
            AppHelpers.showError(this.applicationContext, TAG9, event.error)
        }
    }

    /**
     * Delivers the render that shareWithIntent requested and then retries the share with it.
     * Events for other sessions are ignored, and nothing is shared unless isProgressShowing
     * returns true.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ShareEvent?) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return
        }

        if (event!!.sessionId != mSessionId) {
            return
        }

        EventBus.getDefault().removeStickyEvent(ShareEvent::class.java)
        if (isProgressShowing()) {
            val shareValue = event.imageUri
            Log.i(TAG9, "share link: $shareValue")
            // An empty image uri ends the share with an error toast, and the target app is not
            // launched.
            if (UtilsCommon.isEmpty(shareValue)) {
                Utils.showToast(this, R.string.share_error, ToastType.ERROR)
                return
            }

            // Silent events fill the NoWm pair and others fill the plain pair. On the retry below,
            // shareWithIntent reads back the pair that its noWatermark flag selects.
            if (event.silent) {
                mLocalNoWmWithStickersUri = shareValue
                mLocalNoWmVideoWithStickersUri = event.fileUri
            } else {
                mLocalWithStickersUri = shareValue
                mLocalVideoWithStickersUri = event.fileUri
            }

            val shareItem = event.shareItem
            val shareActivityInfo: ActivityInfo? = shareItem!!.resolveInfo.activityInfo
            // Instagram targets get no hint toast. Every other target, including one without
            // activity info, gets a custom toast centred on screen and raised by the toolbar
            // height.
            if (shareActivityInfo == null || shareActivityInfo.applicationInfo == null
                || !AppHelpers.isInstagram(shareItem.getPackageNameOrNull())
            ) {
                val text = getString(R.string.share_toast, "#photolab")
                val infl = layoutInflater
                val view = infl.inflate(R.layout.share_toast, null, false)
                val textView = view as TextView
                textView.text = text
                val toast = ToastUtils.makeToast(
                    this, text, ToastType.MESSAGE
                )
                toast.setView(view)
                toast.setGravity(
                    Gravity.CENTER, 0,
                    -resources.getDimensionPixelSize(R.dimen.toolbar_height)
                )
                toast.show()
            }
            // Retries the share. With the needed uris now stored, shareWithIntent can skip
            // rendering and launch the target.
            shareWithApp(event.intent, shareItem)
        }
    }

    /**
     * Fixed title and back icon for this screen.
     */
    public override fun updateTitle() {
        setToolbarTitle(R.string.save_share_title)
        showIconButton(R.drawable.ic_back)
    }

    /**
     * Snapshots the collage view's state after clearing its focused sticker, and returns a copy of
     * that Bundle. It returns null when no ShareFragment or collage view is present.
     */
    fun getCollageBundle(): Bundle? {
        var shareCollageBundle: Bundle? = null
        val existingFragment = supportFragmentManager.findFragmentById(R.id.share_content)
        if (existingFragment is ShareFragment) {
            val newBundle: Bundle? = null
            shareCollageBundle = existingFragment.collageView?.run {
                Bundle().also {
                    clearFocusedSticker()
                    saveState(it)
                }
            } ?: newBundle
        }
        return shareCollageBundle?.clone() as? Bundle
    }

    /**
     * Starts composition creation. Three count checks each show a message and stop. After that it
     * either re-checks an already created composition on the server or, once a user token exists,
     * opens CompositionPostActivity for result 936.
     */
    override fun refreshShareView() {
        if (!Settings.isCorrectCompositionStepPhotosCount(mProcessingResult)) {
            val alertText =
                getString(R.string.mixes_cant_create, 3, getString(R.string.app_name))
            ToastUtils.makeToast(
                applicationContext, alertText, ToastType.MESSAGE
            ).show()
            return
        }

        if (!Settings.isCorrectCompositionPostprocessPhotosCount(mProcessingResult)) {
            val alertText = getString(R.string.post_process_max_photos, 8)
            ToastUtils.makeToast(
                applicationContext, alertText, ToastType.MESSAGE
            ).show()
            return
        }

        if (!Settings.isCorrectCompositionStepsCount(this, mProcessingResult)) {
            // The message shows one more than the configured maximum, for example 5 when
            // getConstructorMaxStepsCount returns 4.
            val alertText =
                getString(R.string.combo_max_steps_body, Settings.getConstructorMaxStepsCount(this) + 1)
            ToastUtils.makeToast(
                applicationContext, alertText, ToastType.TIP
            ).show()
            return
        }
        cancelPendingCallbacks()

        // A known composition is fetched again under a cancellable progress dialog. A 404 forgets
        // it and reruns this method, which then takes the post path. Any other response that
        // handleResponseError accepts reopens the created dialog and tracks the share.
        if (mCreatedComposition != null) {
            val progressDialogFragment = ProgressDialogFragment.show(this, supportFragmentManager, R.string.share_wait)
            progressDialogFragment?.cancelListener = cancelListener

            val client: CompositionAPI? = RestClient.getClient(this)
            client!!.fetchDoc(mCreatedComposition!!.id).enqueue(object : Callback<CompositionAPI.Doc> {
                override fun onFailure(call: Call<CompositionAPI.Doc>, t: Throwable) {
                    if (UtilsCommon.isFinishingOrDestroyed(this@ShareActivity)) {
                        return
                    }
                    // Called for its effect on the progress dialog shown above; the return value
                    // is not used.
                    isProgressShowing()
                    ErrorHandler.showError(this@ShareActivity, t, getCoordinatorLayout())
                }

                override fun onResponse(call: Call<CompositionAPI.Doc>, response: Response<CompositionAPI.Doc>) {
                    if (UtilsCommon.isFinishingOrDestroyed(this@ShareActivity)) {
                        return
                    }
                    isProgressShowing()
                    if (response.raw().code == 404) {
                        mCreatedComposition = null
                        refreshShareView()
                    } else if (ErrorHandler.handleResponseError(this@ShareActivity, response)) {
                        CreatedDialogFragment.showCreatedDialog(this@ShareActivity, mCreatedComposition)
                        trackShare(null, null)
                    }
                }
            })
            return
        }

        // Without a token, the login screen opens under 51735 and this call ends. onActivityResult
        // reruns refreshShareView after a successful login.
        var needToSignIn = true
        if (!UserToken.hasToken(applicationContext)) {
            val intent = CompositionLoginActivity.createLoginIntent(this, CompositionLoginActivity.From.Create, -1L, false)
            applyExtraTheme(intent)
            startActivityForResult(intent, 51735)
            needToSignIn = false
        }

        if (!needToSignIn) {
            return
        }

        val collage = findViewById<View?>(R.id.collageView)
        val intent = CompositionPostActivity.createIntent(
            this,
            mSessionId, mTemplate, mProcessingResult,
            mCollageExtras, mFrom
        )
        applyExtraTheme(intent)

        // Video results open without a shared-element transition. Other kinds animate the collage
        // view under the name "collage" when it exists.
        if (mProcessingResult!!.kind === ProcessingResultEvent.Kind.VIDEO) {
            startActivityForResult(intent, 936)
        } else {
            val transitionInfo: Pair<View, String>? =
                if (collage != null) Pair<View, String>(collage, "collage") else null
            val transitionBundle = Utils.makeTransitionBundle(this, transitionInfo)
            ActivityCompat.startActivityForResult(
                this, intent,
                936, transitionBundle
            )
        }
    }

    /**
     * Returns false once mWatermarkRemoved is set or when no ShareFragment is shown. Otherwise it
     * returns true only if the collage view exists and holds a watermark sticker.
     */
    fun hasWatermarkSticker(): Boolean {
        val existingFragment = supportFragmentManager.findFragmentById(R.id.share_content)
        val alwaysRemoved = mWatermarkRemoved
        if (!alwaysRemoved && existingFragment is ShareFragment) {
            return existingFragment.collageView?.getWatermarkSticker() != null
        }
        return false
    }

    /**
     * Returns what ProgressDialogFragment.dismissProgressDialog reports for this fragment manager.
     * The event handlers act on a result only when this is true.
     */
    fun isProgressShowing(): Boolean {
        return ProgressDialogFragment.dismissProgressDialog(supportFragmentManager)
    }

    /**
     * Same check that onCreate uses before showing the share alert, without the fresh-start
     * condition.
     */
    open fun hasShareAlert(): Boolean {
        return (customShare != null && customShare!!.shareAlert != null && customShare!!.shareAlert.isValid)
    }

    /**
     * Handles the login (51735), composition post (936) and draw (186) results itself and returns.
     * Any other request code goes to the share fragment first and then to the parent.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            51735 -> {
                if (resultCode == RESULT_OK) {
                    // Posted so refreshShareView runs on a later main-thread pass, and skipped if
                    // the activity is finishing by then.
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            if (!UtilsCommon.isFinishingOrDestroyed(this@ShareActivity)) {
                                refreshShareView()
                            }
                        }
                    })
                }
                return
            }
            936 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null && data.hasExtra("created_mix")) {
                        // A posted composition is stored and tracked, then shown in the created
                        // dialog on a later main-thread pass.
                        mCreatedComposition =
                            data.getParcelableExtra("created_mix")
                        trackShare(null, null)

                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                if (UtilsCommon.isFinishingOrDestroyed(this@ShareActivity)) {
                                    return
                                }
                                CreatedDialogFragment.showCreatedDialog(
                                    this@ShareActivity,
                                    mCreatedComposition
                                )
                            }
                        })
                    }
                }

                // Cancelling the post screen closes this screen as well.
                if (resultCode == RESULT_CANCELED) {
                    finish()
                }

                return
            }
            186 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val removeWmFromDraw =
                            data.getBooleanExtra("wm_removed", false)
                        // Watermark removal reported by the draw screen is applied through
                        // WatermarkRemovedRunnable, posted to the main looper.
                        if (removeWmFromDraw) {
                            Handler(Looper.getMainLooper()).post(WatermarkRemovedRunnable(this))
                        }
                    }
                }
                return
            }
        }

        val existingFragment = supportFragmentManager.findFragmentById(R.id.share_content)
        existingFragment?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("StringFormatInvalid")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentBackgroundColor(R.attr.mainBgColor)
        // Transition setup runs only in a context that Utils.isNotRestrictedContext accepts, and
        // the admob_smart view is left out of the enter transition.
        if (Utils.isNotRestrictedContext(this)) {
            if (getCoordinatorLayout() != null) {
                getCoordinatorLayout()?.setTransitionGroup(true)
            }
            if (getWindow() != null) {
                if (getWindow().getEnterTransition() != null) {
                    getWindow().getEnterTransition().excludeTarget(R.id.admob_smart, true)
                }
            }
        }

        if (savedInstanceState == null) {
            val inIntent = intent.extras
            if (inIntent == null || !inIntent.containsKey("session_id")) {
                Log.e(TAG9, "Empty intent extras!")
                finish()
                return
            }

            // -1.0 is only a fallback, because the key was checked just above.
            mInputSessionId = inIntent.getDouble("session_id", -1.0)
            mProcessingResult = inIntent.getParcelable(ProcessingResultEvent.className)
            if (mProcessingResult == null) {
                Log.e(TAG9, "Empty intent extras!")
                finish()
                return
            }
            // The first source photo that carries celebrity info
            var celebrityJson: String? = null
            for (model: CropNRotateModel? in mProcessingResult!!.getPendingModels()) {
                if (model == null) {
                    continue
                }
                if (!TextUtils.isEmpty(model.uriPair.mCelebrity)) {
                    celebrityJson = model.uriPair.mCelebrity
                    break
                }
            }
            mCelebrityJson = celebrityJson
            mTemplate = inIntent.getParcelable(TemplateModel.EXTRA)
            mFrom = inIntent.getString("from")
            // On a fresh start both fields still hold their defaults, so they take the intent
            // values.
            mWatermarkRemoved = (mWatermarkRemoved
                    || inIntent.getBoolean("wm_removed"))
            mDownloadedUri = if (UtilsCommon.isEmpty(mDownloadedUri)
            ) inIntent.getParcelable<Uri>("downloaded_uri") else mDownloadedUri
            mEmotion = inIntent.getParcelable(Emotion.EXTRA)

            mCollageExtras = inIntent.getBundle("EXTRA_COLLAGE")

            mStyleId = inIntent.getString("style_id")
            mLayoutId = inIntent.getString("layout_id")

            val mix =
                inIntent.getParcelable<CompositionModel?>("created_mix")
            val createdMixCollage =
                inIntent.getBundle("created_mix_collage")
            // A carried-over composition is kept only when its templates equal this result's steps
            // and the collage extras match. For example, a mix made from two steps is dropped when
            // the result now has three. With no mix, stepsSame stays true but the assignment still
            // yields null.
            var stepsSame =
                mix == null || mix.templateModels == mProcessingResult!!.steps
            stepsSame = UtilsCommon.equalBundles(mCollageExtras, createdMixCollage) && stepsSame
            mCreatedComposition = if (stepsSame) mix else null
            mEmbeddedWm = false
            // mEmbeddedWm ends up true if any step has the embeddedWatermark flag.
            for (s in mProcessingResult!!.steps) {
                mEmbeddedWm = s.flags.embeddedWatermark or mEmbeddedWm
            }
        } else {
            if (mProcessingResult == null) {
                Log.e(TAG9, "Empty ProcessingResult!")
                finish()
                return
            }
        }
        // Runs on both paths, because celebrity and customShare are not state fields and must be
        // rebuilt from the restored values.
        celebrity = ImageSearchAPI.Celebrity.fromJson(mCelebrityJson)
        customShare = Settings.getCustomShare(
            this, mProcessingResult!!.steps, celebrity
        )
        // The config's no-watermark flag is ORed in; after a restore it adds to the saved value.
        mEmbeddedWm = (customShare != null
                && customShare!!.isNoWatermark) or mEmbeddedWm

        // The ViewModel outlives recreation, and its results are observed by a
        // DownloadResultObserver for this activity.
        downloadViewModel = ViewModelProvider(this).get(DownloadViewModel::class.java)
        downloadViewModel!!.result.observe(this, DownloadResultObserver(this))

        val contentFrame = findViewById<ViewGroup>(R.id.content_frame)
        layoutInflater.inflate(R.layout.share_activity, contentFrame, true)
        AppHelpers.padForNavigationBar(this, findViewById(R.id.bottom_bg))
        AppHelpers.padForNavigationBar(this, findViewById(R.id.share_list))

        val fm = supportFragmentManager
        val existingShareFragment = fm.findFragmentById(R.id.share_content)
        // Only the first three Kind ordinals are accepted; any other kind aborts creation with an
        // exception.
        val kindOrdinal = mProcessingResult!!.kind.ordinal
        if (kindOrdinal != 0 && kindOrdinal != 1 && kindOrdinal != 2) {
            throw IllegalStateException("event.kind")
        }
        run {
            // An existing share fragment is reused only when it shows the same result
            val needNewFragment =
                !(existingShareFragment is ShareFragment && ShareFragment.TAG == existingShareFragment.getTag()
                        && mProcessingResult!!.localUri == existingShareFragment.arguments?.getParcelable<Uri>("EXTRA_IMAGE_URI"))
            // A new fragment gets mSessionId, which on a fresh start still holds 0.0 at this
            // point.
            if (needNewFragment) {
                val shareFragment = ShareFragment()
                val args = Bundle()
                args.putParcelable("EXTRA_IMAGE_URI", mProcessingResult!!.localUri)
                args.putDouble("session_id", mSessionId)
                args.putInt(ProcessingResultEvent.Kind.EXTRA, mProcessingResult!!.kind.ordinal)
                args.putString("result_tracking_info", mProcessingResult!!.trackingInfo)
                args.putBundle("EXTRA_COLLAGE", mCollageExtras)
                args.putBoolean("wm_removed", mWatermarkRemoved)
                args.putBoolean("wm_embedded", mEmbeddedWm)
                shareFragment.arguments = args
                val ft: FragmentTransaction = fm.beginTransaction()
                ft.replace(R.id.share_content, shareFragment, ShareFragment.TAG)
                ft.commit()
            }
        }

        // ProgressDialog setup
        if (savedInstanceState != null) {
            val d = fm.findFragmentByTag(ProgressDialogFragment.TAG)
            // A progress dialog restored with the activity gets this instance's cancelListener, so
            // cancelling still stops the current session.
            if (d is ProgressDialogFragment) {
                d.cancelListener = cancelListener
            }
        }

        val shareListFragment = fm.findFragmentById(R.id.share_list)
        // The share list is built only once; after recreation the existing fragment is kept with
        // its original arguments.
        if (shareListFragment == null) {
            val notAddApps: ArrayList<String?> = ArrayList<String?>()
            val ignored = Settings.getShareIgnorePackages(this@ShareActivity)
            if (!UtilsCommon.isNullOrEmpty(ignored)) {
                notAddApps.addAll(Arrays.asList<String?>(*ignored))
            }
            // Instagram is left out of the app list when the config promotes it, and in that case
            // the share_to_ig button is shown below instead.
            if (customShare != null && customShare!!.isIgPromote(this@ShareActivity)) {
                notAddApps.add("com.instagram.android")
            }
            val ft: FragmentTransaction = fm.beginTransaction()
            val listFragment = ShareListFragment()
            val args = Bundle()
            args.putParcelable(TemplateModel.EXTRA, mTemplate)
            args.putStringArrayList("ignored_pkgs", notAddApps)
            listFragment.arguments = args
            ft.replace(
                R.id.share_list,
                listFragment, ShareListFragment.TAG
            )
            ft.commit()
        }

        inflateToolbarMenu(R.menu.share)
        refreshToolbarMenu()

        val toolbar = getToolbar()
        // The download item saves through setPreviewState(true, false). The share_draw item opens
        // the draw screen for result 186 with the current collage state and watermark flag.
        toolbar?.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                if (UtilsCommon.isFinishingOrDestroyed(this@ShareActivity)) {
                    return false
                }

                if (item == null) {
                    return false
                }

                if (item.getItemId() == R.id.download) {
                    setPreviewState(true, false)
                    return true
                }

                if (item.getItemId() == R.id.share_draw) {
                    // The draw screen is launched only while the state is not yet saved; otherwise
                    // the click is not consumed.
                    if (!isStateSaved()) {
                        markLaunched()

                        AnalyticsEvent.onShareDrawButtonTapped(
                            this@ShareActivity,
                            mTemplate!!.id,
                            mFrom,
                            if ((mTemplate is CompositionModel)) (mTemplate as CompositionModel).source else null
                        )

                        val intent =
                            ShareDrawTransitionActivity.createIntent(
                                this@ShareActivity, mInputSessionId, mTemplate, mFrom,
                                mProcessingResult, getCollageBundle(), mWatermarkRemoved
                            )
                        val collage = findViewById<View?>(R.id.collageView)

                        val transitionInfo: Pair<View, String>? = if (collage != null)
                            Pair<View, String>(collage, "collage")
                        else null
                        val transitionBundle =
                            Utils.makeTransitionBundle(this@ShareActivity, transitionInfo)
                        ActivityCompat.startActivityForResult(
                            this@ShareActivity, intent,
                            186, transitionBundle
                        )
                        return true
                    }
                }
                return false
            }
        })

        if (NeuroPortraitHelper.isNeuroPortrait(mTemplate)) {
            val tryAnotherBtn = findViewById<View>(R.id.try_another)
            tryAnotherBtn.setVisibility(View.VISIBLE)
            tryAnotherBtn.setOnClickListener(TryAnotherClickListener(this))
        }

        val igBtn = findViewById<View>(R.id.share_to_ig)
        if (customShare != null) {
            if (customShare!!.isIgPromote(this)) {
                igBtn.setVisibility(View.VISIBLE)
                igBtn.setOnClickListener(InstagramShareClickListener(this))
            }

            // The share alert appears only on a fresh start, so recreation does not show it again.
            if ((customShare!!.shareAlert != null
                        && customShare!!.shareAlert.isValid && savedInstanceState == null)
            ) {
                ConfigAlertDialogFragment.showDialog(
                    this, customShare!!.shareAlert, null,
                    true, ImageSearchAPI.Celebrity.getValue(celebrity)
                )
            }

            // Save-on-share runs only when nothing has been downloaded yet. If the screen is not
            // ready to save, the save is kept in pendingSave.
            if ((customShare!!.isSaveOnShare && UtilsCommon.isEmpty(mDownloadedUri))) {
                if (readyToSave) {
                    setPreviewState(false, true)
                } else {
                    pendingSave = PendingSaveRunnable(this)
                }
            }
        }

        // Hands the result uri to KtUtils.checkFileExistsOnResume, with
        // ShareProcessingErrorCallback as the error path.
        KtUtils.checkFileExistsOnResume(
            this, mProcessingResult!!.localUri,
            ShareProcessingErrorCallback(this)
        )
    }

    /**
     * Intents flagged from_foreground_notification are not stored, so getIntent keeps returning
     * the earlier intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null && !intent.getBooleanExtra(
                "from_foreground_notification",
                false
            )
        ) {
            this.setIntent(intent)
        }
    }

    /**
     * The toast is cancelled on pause and kept for onResume only if it was shown within the last
     * 3000 ms. Because onResume resets toastShownAt to 0, a toast shown again once is dropped on
     * the next pause, since now minus 0 exceeds 3000.
     */
    public override fun onPause() {
        resumed = false

        if (toast != null) {
            toast!!.cancel()
            if (System.currentTimeMillis() - toastShownAt > 3000) {
                toast = null
            }
        }

        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        resumed = true
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return
        }

        if (toast != null) {
            toast!!.show()
            toastShownAt = 0
        }
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    public override fun trackBackPressed(collapsed: Boolean) {
        super.trackBackPressed(collapsed)
    }

    fun cancelPendingCallbacks() {
        val existingFragment = supportFragmentManager.findFragmentById(R.id.share_content)
        if (existingFragment is ShareFragment) {
            if (existingFragment.collageView != null) {
                existingFragment.collageView!!.removeCallbacks(existingFragment.showTutorialRunnable)
            }
        }
    }

    /**
     * Queues ShareCacheCleanerService as unique work under its TAG when forced or when any render
     * is cached. REPLACE cancels a still-pending earlier request, so only one cleanup stays
     * queued; finish always forces it.
     */
    open fun scheduleCacheCleanup(immediately: Boolean) {
        if (immediately || !UtilsCommon.isEmpty(mLocalWithStickersUri)
            || !UtilsCommon.isEmpty(mLocalVideoWithStickersUri)
            || !UtilsCommon.isEmpty(mLocalNoWmWithStickersUri)
            || !UtilsCommon.isEmpty(mLocalNoWmVideoWithStickersUri)
        ) {
            val request = OneTimeWorkRequest.Builder(ShareCacheCleanerService::class.java)
                .addTag(ShareCacheCleanerService.TAG)
                .build()
            WorkManagerImpl.getInstance(this)
                .enqueueUniqueWork(
                    ShareCacheCleanerService.TAG,
                    ExistingWorkPolicy.REPLACE, request
                )
        }
    }

    /**
     * Shares the cached render to the target app. When the needed render is missing, it starts a
     * ShareService job and returns, and the job's ShareEvent comes back through handle(ShareEvent)
     * and shareWithApp.
     */
    fun shareWithIntent(shareIntent: Intent, item: AppShareItem, file: File?) {
        cancelPendingCallbacks()
        val targetPackage = item.getPackageNameOrNull()
        // && binds tighter than ||. So this is true for a GIF result shared through a VIDEO item,
        // or for an IMAGE result when AppHelpers.isFacebook accepts the target package.
        val igWithFileSupport = (mProcessingResult!!.kind === ProcessingResultEvent.Kind.GIF
                && item.kind === ProcessingResultEvent.Kind.VIDEO
                || mProcessingResult!!.kind === ProcessingResultEvent.Kind.IMAGE
            && AppHelpers.isFacebook(targetPackage))
        // Shares to these targets use the copies rendered without the watermark sticker
        val noWatermark = AppHelpers.isFacebook(targetPackage) && hasWatermarkSticker()
        var uri =
            if (noWatermark) mLocalNoWmWithStickersUri else mLocalWithStickersUri
        val videoUri =
            if (noWatermark) mLocalNoWmVideoWithStickersUri else mLocalVideoWithStickersUri
        // Rendering is needed when the chosen image uri is missing, or when a file-capable share
        // lacks its video uri. For example, a GIF result shared to a VIDEO item with only the
        // image cached still renders.
        if ((UtilsCommon.isEmpty(uri))
            || (igWithFileSupport && UtilsCommon.isEmpty(
                videoUri
            ))
        ) {
            val d = ProgressDialogFragment.show(this, supportFragmentManager, R.string.share_wait)
            d?.cancelListener = cancelListener

            val parentPath = ShareActivityHelper.buildShareFileName(
                mTemplate!!, mProcessingResult!!.kind
            )
            val collageBundle = getCollageBundle()
            // A new id for each render makes events from older jobs fail the session checks in the
            // handlers.
            mSessionId = BaseEvent.nextRandom()
            val shareData = ShareService.InputData(
                mProcessingResult!!.localUri, uri,
                collageBundle, parentPath, mSessionId, igWithFileSupport,
                noWatermark, shareIntent, item
            )
            ShareService.getInstance(this).processAsync(shareData)
            return
        }

        // File-capable shares send the video uri in place of the image uri.
        if (igWithFileSupport) {
            uri = videoUri
        }
        try {
            // Facebook first tries AppHelpers.shareToFacebook and falls back to a normal intent
            // only when that returns false.
            if (AppHelpers.isFacebook(targetPackage) && AppHelpers.shareToFacebook(
                    this, uri,
                    Settings.getShareIgTag(this)
                )
            ) {
                trackShare(item.resolveInfo, null)
                return
            }
            shareIntent.setType(if ((igWithFileSupport || mProcessingResult!!.kind === ProcessingResultEvent.Kind.VIDEO)) "video/*" else "image/*")
            ShareActivityHelper.attachShareStream(this, shareIntent, uri!!)
            shareIntent.setClassName(
                targetPackage,
                item.resolveInfo.activityInfo.name
            )

            // The Snapchat link comes from the created composition, or else from a composition
            // template whose step count matches this result, or else from the fixed fallback link
            // below.
            if (AppHelpers.isSnapchat(targetPackage)) {
                var docShareUrl: String? = null
                if (mCreatedComposition != null) {
                    docShareUrl = mCreatedComposition!!.docShareUrl
                } else {
                    val tm: TemplateModel? = mTemplate
                    if (tm is CompositionModel) {
                        if (mProcessingResult!!.steps.size == tm.templateModels
                                .size
                        ) {
                            docShareUrl = tm.docShareUrl
                        }
                    }
                }
                if (TextUtils.isEmpty(docShareUrl)) {
                    docShareUrl = "https://play.google.com/store/apps/details?id=com.velvador.photostudiopro"
                }
                AppHelpers.fillSnapchatIntent(
                    this, shareIntent,
                    mProcessingResult!!.getLastSize()?.let { android.util.Size(it.width, it.height) }, file, docShareUrl, null
                )
            }

            if (AppHelpers.isInstagram(targetPackage)) {
                // A resolvePackageName of "stub_resolve_pkg_share_to_ig" forces the Instagram
                // dialog, and the setting or a known celebrity also brings it up. Otherwise the
                // intent starts directly.
                val alwaysShow = item.resolveInfo != null
                        && "stub_resolve_pkg_share_to_ig" == item.resolveInfo.resolvePackageName
                if (alwaysShow || Settings.isShowIgShareDialog(this) || celebrity != null) {
                    var igTag: String? = null
                    var igTitle: String? = null
                    var igMessage: String? = null
                    igTag = Settings.CustomShare.getShareIgTag(
                        customShare, celebrity
                    )
                    // The title and message come from the config only when a tag exists. The
                    // message is formatted with the celebrity value and becomes null when empty.
                    if (!TextUtils.isEmpty(igTag)) {
                        igTitle = LocalizedString.getLocalized(
                            this, customShare!!.igTagTitle
                        )
                        val message = LocalizedString.getLocalized(
                            this, customShare!!.igTagMessage
                        )
                        igMessage = if (TextUtils.isEmpty(message)) null else String.format(
                            Locale.US, message,
                            ImageSearchAPI.Celebrity.getValue(celebrity)
                        )
                    }

                    ShareToInstagramDialogFragment.newInstance(
                        this, shareIntent,
                        mTemplate!!.legacyId, igTag,
                        alwaysShow, igTitle, igMessage
                    )
                } else {
                    startActivity(shareIntent)
                }
            } else {
                startActivity(shareIntent)
            }
            trackShare(item.resolveInfo, null)
        } catch (t: Throwable) {
            t.printStackTrace()
            Utils.showToast(this, R.string.share_error, ToastType.ERROR)
        }
    }

    /**
     * Sends share analytics. info is the chosen app, or null for saves and compositions.
     * savedToDevice is null except for saves from setPreviewState, where it carries editImage.
     */
    fun trackShare(info: ResolveInfo?, savedToDevice: Boolean?) {
        ShareActivityHelper.trackShareAnalytics(
            this, info, mTemplate!!,
            mProcessingResult!!, mFrom.orEmpty(), hasWatermarkSticker(), mStyleId, mLayoutId,
            savedToDevice
        )
    }

    /**
     * Uses the same three count checks that refreshShareView applies before composing.
     */
    override fun isDownloadEnabled(): Boolean {
        return (Settings.isCorrectCompositionStepPhotosCount(mProcessingResult)
                && Settings.isCorrectCompositionStepsCount(this, mProcessingResult)
                && Settings.isCorrectCompositionPostprocessPhotosCount(mProcessingResult))
    }
}
