/*
 * Shares one session's web result (a share URL, a remote result file and/or a Snapchat sticker) to
 * an app the user picked. share() chooses a path: the Facebook link dialog, a direct text or
 * Snapchat intent, a background download in WebShareService behind a progress dialog, or an async
 * check through ShareCheckExistsTask. Download outcomes arrive as WebShareEvent or
 * WebShareErrorEvent on EventBus, filtered by sessionId; a matching WebShareEvent stores the files
 * and calls share() again with the saved shareItem. The processor listens only between attach()
 * and detach(), which follow the host's resume and pause, and saveState() exposes the data needed
 * to rebuild it.
 */
package com.velvador.photostudio.utils.web

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.savedstate.SavedStateRegistry

import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.events.WebShareErrorEvent
import com.velvador.photostudio.events.WebShareEvent
import com.velvador.photostudio.fragments.ProgressDialogFragment
import com.velvador.photostudio.models.AppShareItem
import com.velvador.photostudio.models.WebShareData
import com.velvador.photostudio.services.DownloadViewModel
import com.velvador.photostudio.services.WebShareService
import com.velvador.photostudio.services.WebShareDownloadJob
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.NotificationUtils
import com.velvador.photostudio.utils.PermissionHelper
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastCompat

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.WebShareResultCallback
import unnamed.ShareCheckExistsTask
import unnamed.StoragePermissionCallback

/**
 * A non-null remoteResultPath becomes remoteResultFile at once, so share() can skip the download
 * step for that file.
 */
class WebShareProcessor(
    @JvmField val host: ActivityOrFragment,
    private val sessionId: Double,
    @JvmField val shareData: WebShareData,
    @JvmField val shareCallback: OnShareCallback?,
    @JvmField var shareItem: AppShareItem?,
    remoteResultPath: String?,
    val permissionHelper: PermissionHelper
): SavedStateRegistry.SavedStateProvider {
    /**
     * Taken from the host's ViewModelProvider in init; runs the save-only download from
     * saveAndShare, and its result drives the toast.
     */
    private val downloadViewModel: DownloadViewModel
    /**
     * Set from a WebShareEvent; while null and remoteResultUri is non-empty, share() starts a
     * download instead of sharing.
     */
    @JvmField var remoteResultFile: File? = remoteResultPath?.let { File(it) }
    /**
     * Set from a WebShareEvent; for the Snapchat package with a stickerUrl, a null value also
     * sends share() down the download path.
     */
    @JvmField var stickerFile: File? = null
    /**
     * Last download-result toast, kept so attach() can show it again after a pause.
     */
    private var toast: ToastCompat? = null
    /**
     * Time in milliseconds the toast was shown; attach() resets it to 0.
     */
    private var toastShownAt: Long = 0

    /**
     * Bound to the progress dialog in share() and attach(); a cancel stops this session's work in
     * WebShareService unless the host is already dead.
     */
    private val cancelListener = object : ProgressDialogFragment.OnCancelListener {
        override fun onCancelRequested() {
            if(host.isDead()) return
            val context: Context = host.requireContext()
            WebShareService.getInstance(context).stopSession(sessionId)
        }
    }

    companion object {
        val TAG : String = UtilsCommon.getTag(WebShareProcessor::class.java.simpleName)
        /** Key of the processor's saved state in its host's SavedStateRegistry. */
        const val STATE_KEY = "web_share_processor"
        /**
         * Example: a non-empty shareUrl and a remote uri give [URL, the kind for the uri's file
         * extension]; both empty give an empty list.
         */
        fun getProcessingKinds(shareUrl: String?, remoteResultUri: Uri?) : ArrayList<ProcessingResultEvent.Kind>  {
            var kinds = ArrayList<ProcessingResultEvent.Kind>()
            if(!TextUtils.isEmpty(shareUrl))
                kinds.add(ProcessingResultEvent.Kind.URL)
            if(!UtilsCommon.isEmpty(remoteResultUri))
                kinds.add(ProcessingResultEvent.Kind.getKindByFileExtension(remoteResultUri))

            return kinds
        }
    }

    init {
        // At least one of shareUrl or remoteResultUri must be set, unless the share item's
        // provider is "snapchat", which share() can send with a sticker alone.
        if(UtilsCommon.isEmpty(shareData.shareUrl) && UtilsCommon.isEmpty(shareData.remoteResultUri) &&
            (shareItem == null || !TextUtils.equals(shareItem?.provider, "snapchat")))
            throw IllegalStateException("shouldshareUri or remoteResultUri must have a value")

        downloadViewModel  = ViewModelProvider(host).get(DownloadViewModel::class.java)
        // Observed with the host's view lifecycle owner; a non-null result counts as success. Each
        // result replaces the stored toast and records its show time for detach().
        downloadViewModel.result.observe(host.getViewLifecycleOwner()) { result ->
            if (result != null) {
                toast = ToastCompat.makeText(host.requireActivity().applicationContext,
                    R.string.download_succeeded, Toast.LENGTH_SHORT)
                toast?.show()
                toastShownAt = System.currentTimeMillis()
            } else {
                toast = ToastCompat.makeText(host.requireActivity().applicationContext,
                    R.string.download_failed, Toast.LENGTH_SHORT)
                toast?.show()
                toastShownAt = System.currentTimeMillis()
            }
        }

        val lifecycle = host.lifecycle
        // attach/detach follow resume/pause, so session events and the toast are handled only
        // while the host is in the foreground.
        lifecycle.addObserver(object: DefaultLifecycleObserver {

            override fun onResume(owner: LifecycleOwner) {
                attach()
            }
            override fun onPause(owner: LifecycleOwner) {
                detach()
            }
        })
        // attach() checks isRegistered, so calling it here and again from onResume still registers
        // with EventBus once.
        if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            attach()
    }

    /**
     * Called by trackShare after a share and by saveAndShare after a download starts.
     */
    fun interface OnShareCallback {
        fun onShared()
    }

    /**
     * Stores shareData, sessionId, shareItem and the downloaded file's path; stickerFile is not
     * stored.
     */
    override fun saveState(): Bundle {
        val savedState = Bundle()
        savedState.putParcelable(WebShareData.EXTRA, shareData)
        savedState.putDouble("session_id", sessionId)
        savedState.putParcelable(AppShareItem.EXTRA, shareItem)
        // Null when nothing has been downloaded yet.
        savedState.putString("downloaded_remote_result_file",
            if(remoteResultFile == null) null else remoteResultFile!!.absolutePath)
        return savedState
    }

    fun saveAndShare() {
        var remoteResultUri = shareData.remoteResultUri
        // Acts only when the remote uri is non-empty and requestPermission returns true;
        // StoragePermissionCallback is handed over for the other outcome.
        if (!UtilsCommon.isEmpty(remoteResultUri) &&
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true,
                StoragePermissionCallback(this)
            )) {
            val context = host.requireContext()
            AnalyticsWrapper.getAnalyticManager(context).sendEvent(
                "save_and_share", EventParams.builder().putObject(
                    "provider", "download").params, false)
            // onShared below fires right after the download starts, without waiting for its
            // result.
            downloadViewModel.startDownload(remoteResultUri!!, null, true, false, null)
            shareCallback?.onShared()
        }
    }

    /**
     * The toast is always cancelled, but kept for attach() unless more than 3000 ms passed since
     * it was shown. Example: shown at 10000 ms and paused at 11000 ms it is kept; paused at 14000
     * ms it is dropped. After attach() resets toastShownAt to 0, the next detach always drops it.
     */
    fun detach() {
        toast?.apply {
            cancel()
            if(System.currentTimeMillis() - toastShownAt > 3000L)
                toast = null
        }

        // No session events are handled while the host is paused.
        EventBus.getDefault().unregister(this)
    }

    fun attach() {
        toast?.apply {
            show()
            toastShownAt = 0
        }

        // A progress dialog already shown under ProgressDialogFragment.TAG is pointed at this
        // processor's cancelListener.
        val fragment = host.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG)
        if (fragment is ProgressDialogFragment)
            fragment.cancelListener = cancelListener
        val bus = EventBus.getDefault()
        // EventBus throws when a subscriber registers twice, hence the guard.
        if(!bus.isRegistered(this))
            bus.register(this)
    }

    fun trackShare(shareItem: AppShareItem) {
        // With no context, nothing is logged and shareCallback is not notified.
        val context = host.getContext() ?: return
        // provider falls back to the AppHelpers.getAppName result, then to the package name when that is empty.
        val provider = if (!TextUtils.isEmpty(shareItem.provider)) shareItem.provider else {
            val label = AppHelpers.getAppName(shareItem.packageName)
            if (TextUtils.isEmpty(label)) shareItem.packageName else label
        }
        AnalyticsWrapper.getAnalyticManager(context).sendEvent(
            "save_and_share", EventParams.builder().putObject(
                "provider", provider).params, false)

        shareCallback?.onShared()
    }

    /**
     * Entry point for a chosen app, also re-entered from handle(WebShareEvent) once downloads
     * arrive. Returns early if the host is unavailable or the target can't be started, and stores
     * shareItem for that re-entry and for saveState.
     */
    fun share(shareItem: AppShareItem) {
        if (Utils.isActivityOrFragmentUnavailable(host)) return
        if(!AppHelpers.isStartable(shareItem.resolveInfo)) return
        val context = host.requireContext()
        this.shareItem = shareItem

        // Only a URL-kind item aimed at the Facebook implicit share handler takes the native
        // ShareDialog route; if the dialog can't show or shareUrl is empty, control falls through
        // to the generic paths below.
        if (shareItem.kind == ProcessingResultEvent.Kind.URL && "com.facebook.composer.shareintent.ImplicitShareIntentHandler" == shareItem.resolveInfo.activityInfo.targetActivity) {
            // The link dialog is usable when it can be shown natively or on the web.
            var  canSendLinkShare = ShareDialog.canShow(ShareLinkContent::class.java)

            if (canSendLinkShare && !UtilsCommon.isEmpty(shareData.shareUrl)) {
                val builder = ShareLinkContent.Builder()
                builder.setContentUrl(shareData.shareUrl)
                if (!TextUtils.isEmpty(shareData.hashtag)) {
                    val hashtag = ShareHashtag.Builder()
                    hashtag.setHashtag(shareData.hashtag)
                    builder.setShareHashtag(hashtag.build())
                }
                ShareDialog(host.requireActivity()).show(
                    builder.build()
                )

                trackShare(shareItem)
                return
            }
        }

        var shareIntent : Intent
        // A URL is sent as text unless a remote result exists for a package matched by
        // AppHelpers.isInstagram/isSnapchat/isFacebook; a sticker-only case goes through the isSnapchat branch.
        if (shareItem.kind == ProcessingResultEvent.Kind.URL && !UtilsCommon.isEmpty(shareData.shareUrl) &&
            (UtilsCommon.isEmpty(shareData.remoteResultUri) ||
                    (!AppHelpers.isInstagram(shareItem.packageName) &&
                    !AppHelpers.isSnapchat(shareItem.packageName) &&
                    !AppHelpers.isFacebook(shareItem.packageName)))
            || (AppHelpers.isSnapchat(shareItem.packageName) && stickerFile != null &&
                    UtilsCommon.isEmpty(shareData.shareUrl) && UtilsCommon.isEmpty(shareData.remoteResultUri))) {
            if(AppHelpers.isSnapchat(shareItem.packageName)) {
                shareIntent = Intent(Intent.ACTION_SEND)
                AppHelpers.fillWebShareSnapchatIntent(context, shareIntent, stickerFile, shareData.scData)
                shareIntent.setDataAndType(Uri.parse(
                String.format("snapchat://%s?link=%s", "camera", "SNAPCHAT_LINK_ID_PLACEHOLDER")
            ), "*/*")
            } else {
                shareIntent = Intent(Intent.ACTION_SEND)
                // An empty className targets the whole package; otherwise that exact activity is
                // set.
                if (TextUtils.isEmpty(shareItem.className)) shareIntent.setPackage(shareItem.packageName) else  shareIntent.setClassName(
                    shareItem.packageName, shareItem.className)
                shareIntent.setType("text/plain")
                // Example: url U with hashtag #tag gives the text "U #tag"; with no hashtag the
                // text is just U.
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareData.shareUrl.toString() +
                        if (TextUtils.isEmpty(shareData.hashtag)) "" else " " + shareData.hashtag)
            }

            // A start failure is printed and reported, yet trackShare still runs below, so the
            // share is counted either way.
            try {
                context.startActivity(shareIntent)
            } catch (ex: Throwable) {
                ex.printStackTrace()
                AnalyticsUtils.reportException(ex, context)
            }
            trackShare(shareItem)
            return
        }

        // && binds tighter than ||: this fires when the remote file is missing, or when a sticker
        // for the isSnapchat package is missing.
        if (remoteResultFile == null && !UtilsCommon.isEmpty(shareData.remoteResultUri) ||
            (stickerFile == null && AppHelpers.isSnapchat(shareItem.packageName) && !TextUtils.isEmpty(shareData.scData.stickerUrl))) {
            // Without an attached context nothing starts, but the method still returns.
            host.getContext()?.apply {
                val remoteResultUri: Uri? = shareData.remoteResultUri
                val stickerUrl = shareData.scData.stickerUrl
                val service = WebShareService.getInstance(this)
                // isActive stops a repeat call from starting a second download for the same
                // session; the progress dialog below is shown either way.
                if (!service.isActive(sessionId)) {
                    val title: String = service.appContext.getString(R.string.share_notification_title)
                    val builder = NotificationUtils.createSavingAndSharingNotificationBuilder(service.appContext)
                    builder.setTicker(title)
                    builder.setContentTitle(title)
                    builder.setSmallIcon(R.drawable.ic_notification_processing)
                    builder.setWhen(System.currentTimeMillis())
                    builder.setProgress(100, 0, true)
                    builder.setCategory("progress")
                    builder.setPriority(2)
                    builder.setAutoCancel(true)
                    builder.setOngoing(true)
                    val notification = builder.build()
                    // The job runs under this sessionId, which the event handlers below compare
                    // against and which cancelListener uses to stop it.
                    service.runAsync(sessionId, notification, "VM-WebShareSrvc", true, WebShareDownloadJob(
                        remoteResultUri,
                        service,
                        stickerUrl, sessionId
                    ))
                }

                host.getContext()?.apply {
                    val progressFragment = ProgressDialogFragment.show(this, host.getSupportFragmentManager(),
                        R.string.share_wait
                    )
                    // Cancelling this dialog stops the session through cancelListener.
                    progressFragment?.cancelListener = cancelListener
                }
            }

            return
        }

        // All needed files are present here; ShareCheckExistsTask runs tied to the host's
        // lifecycle and WebShareResultCallback receives its result with shareItem and context.
        KtUtils.executeAsyncOnLifecycle("ShareCheckExists", host,  ShareCheckExistsTask(this),
            WebShareResultCallback(this, shareItem, context)
        )
    }

    /**
     * Ignored when the host is unavailable or the event belongs to another session. The sticky
     * event is removed so it is not delivered again, and the error is shown only if a progress
     * dialog was actually dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: WebShareErrorEvent) {
        if (Utils.isActivityOrFragmentUnavailable(host)) return
        if (event.sessionId != sessionId)
            return

        EventBus.getDefault().removeStickyEvent(WebShareErrorEvent::class.java)
        if (ProgressDialogFragment.dismissProgressDialog(host.getSupportFragmentManager())) {
            AppHelpers.showError(host.requireContext().applicationContext, TAG, event.error)
        }
    }

    /**
     * Ignored for other sessions or an unavailable host; otherwise clears the sticky event and
     * stores the downloaded files. share() runs again with the saved shareItem only if a progress
     * dialog was dismissed and sessionId is not -1.0, so a session whose dialog is already gone
     * just keeps the files.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: WebShareEvent) {
        if (Utils.isActivityOrFragmentUnavailable(host)) return
        if (event.sessionId != sessionId)
            return

        EventBus.getDefault().removeStickyEvent(WebShareEvent::class.java)
        remoteResultFile = event.remoteResultFile
        stickerFile = event.stickerFile
        if (ProgressDialogFragment.dismissProgressDialog(host.getSupportFragmentManager())
            && sessionId != -1.0
        ) {
            shareItem?.apply {
                share(this)
            }
        }
    }
}
