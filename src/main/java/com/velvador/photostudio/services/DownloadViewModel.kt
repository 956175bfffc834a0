/*
 * Downloads one media item from a URI into shared storage, shows progress and result notifications
 * with optional toasts, and publishes the saved URI through LiveData. startDownload launches a
 * coroutine in viewModelScope and moves all file, MediaStore and thumbnail work onto a lazily
 * created single-thread dispatcher, so those blocks run one at a time. The coroutine then posts
 * the result notification and the LiveData value. A pending-download counter is shared between the
 * launch body and the completion handler, and it decides when the shared progress notification is
 * cancelled. A set of URI strings keeps a sticker-free source from being downloaded twice at once,
 * and onCleared closes the executor only if one was created.
 */
package com.velvador.photostudio.services

import android.annotation.SuppressLint
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.webkit.MimeTypeMap
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.color.DynamicColors
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.exceptions.ExternalStorageAbsent
import com.velvador.photostudio.fragments.EasterEggDialogFragment
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.MediaFileScanner
import com.velvador.photostudio.utils.MediaStoreHelper
import com.velvador.photostudio.utils.NotificationUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudiopro.R
import com.velvador.stickers.controls.CollageView
import com.velvador.stickers.utils.GlideUtils
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastCompat
import com.velvador.stickers.utils.toast.ToastType
import com.velvador.stickers.utils.toast.ToastUtils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every field holds the application context or objects built from it, never an activity context.
 */
@SuppressLint("StaticFieldLeak")
class DownloadViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Resources, the content resolver, notifications and Glide all come from this context, so a
     * download can outlive the screen that started it.
     */
    private val appContext = app.applicationContext
    private val scope = viewModelScope
    private val notificationManager = NotificationManagerCompat.from(appContext)
    private val requestManager = Glide.with(appContext)

    /**
     * Written with postValue, and only when a download produced a non-null URI. Failed or
     * cancelled downloads post nothing.
     */
    private val mutableResult = MutableLiveData<DownloadResult>()
    val result: LiveData<DownloadResult> = mutableResult

    /**
     * Holds the URI strings of sticker-free downloads in flight. A string is added before launch
     * and removed in the completion handler.
     */
    private val activeUris = HashSet<String>()

    /**
     * Counts the downloads that have reached the progress-notification step. The shared progress
     * notification stays until this drops back to zero.
     */
    private val pendingDownloads = AtomicInteger(0)
    /**
     * Lazy, so the executor thread exists only after the first download. Because it has one
     * thread, copies, MediaStore inserts and thumbnail loads from parallel calls run one after
     * another.
     */
    private val singleDispatcher = lazy {
        Executors.newSingleThreadExecutor()
            .asCoroutineDispatcher()
    }

    /**
     * downloadUri is the source and extras may carry sticker data for CollageView.hasStickers.
     * showToast controls both the start and the finish toast, isAutoDownload is passed through
     * into DownloadResult, and uri is an optional destination to write into.
     */
    fun startDownload(
        downloadUri: Uri, extras: Bundle?, showToast: Boolean, isAutoDownload: Boolean, uri: Uri?
    ) {
        val uriString = downloadUri.toString()
        val hasStickers = CollageView.hasStickers(extras)
        // Only sticker-free downloads are deduplicated by URI string; one with stickers always
        // proceeds, while a plain URI that is still downloading is logged and ignored.
        if (!hasStickers && !activeUris.add(uriString)) {
            Log.w(TAG, "uri exists $uriString")
            return
        }
        val job = scope.launch {
            try {
                val resources = appContext.resources
                // The extension is taken from the URL text, so a link ending in ".gif" gives
                // "gif", while a URI with no recognizable extension falls back to "jpg".
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uriString).let {
                    if (TextUtils.isEmpty(it)) "jpg" else it
                }
                // A random UUID name such as "<uuid>.gif" avoids clashes in the target folder, and
                // its extension also selects fileType.
                val newFileName = String.format(
                    "%s.%s", UUID.randomUUID().toString(), fileExtension
                )
                val fileType = ProcessingResultEvent.Kind.getKindByFileExtension(newFileName)
                // The counter goes up before the notification is shown, so the completion
                // handler's decrement balances it. Every download reuses one notification ID, so
                // repeated notify calls replace a single progress notification.
                pendingDownloads.incrementAndGet()
                notificationManager.notify(
                    1741334350, createProgressNotification(this@DownloadViewModel)
                )
                if (showToast) {
                    Utils.showToastText(
                        appContext, resources.getString(R.string.downloading_title), ToastType.MESSAGE
                    )
                }
                // Returns the saved URI and an optional thumbnail bitmap. The blocking I/O inside
                // runs on the single executor thread, not the caller's thread.
                val (resultUri, bitmap) = withContext(singleDispatcher.value) {
                    // Thrown before anything is written. The outer catch reports it and shows it
                    // as an error.
                    if (!UtilsCommon.isExternalStorageAvailable()) throw ExternalStorageAbsent()

                    val contentResolver = appContext.contentResolver
                    // Videos go under Movies and everything else, GIFs included, under Pictures.
                    // The same directory name later becomes the MediaStore relative path prefix.
                    val mediaType = when (fileType) {
                        ProcessingResultEvent.Kind.VIDEO -> Environment.DIRECTORY_MOVIES
                        else -> Environment.DIRECTORY_PICTURES
                    }
                    // With scoped storage the file goes to a temp location first and is published through MediaStore
                    val resultFile = when (UtilsCommon.hasScopedStorage()) {
                        // The temp file name is fixed per extension, so every scoped-storage
                        // download reuses it. The single-thread dispatcher keeps two downloads
                        // from writing it at the same time.
                        true -> File(
                            "${UtilsCommon.getTempDir(appContext)}${File.separator}download_scoped_storage_temp.$fileExtension"
                        )

                        else -> {
                            @Suppress("DEPRECATION") val photoLabFolder = File(
                                Environment.getExternalStoragePublicDirectory(mediaType), "PhotoLab"
                            )
                            // mkdirs also returns false when the folder already exists, so the
                            // isDirectory check separates that case from a real failure.
                            if (!photoLabFolder.mkdirs() && !photoLabFolder.isDirectory) {
                                throw Exception(resources.getString(R.string.error_local_file_not_created))
                            }
                            // Without scoped storage, a given destination uri is turned into a
                            // file path through its DATA column, so the bytes are written straight
                            // to that path.
                            when (UtilsCommon.isEmpty(uri)) {
                                true -> File(photoLabFolder, newFileName)
                                else -> {
                                    var imagePath: String? = null
                                    try {
                                        contentResolver.query(
                                            uri!!,
                                            arrayOf(MediaStore.Images.Media.DATA),
                                            null,
                                            null
                                        )
                                            ?.use { cursor ->
                                                if (cursor.moveToFirst()) {
                                                    imagePath = cursor.getString(0)
                                                }
                                            }
                                    } catch (e: Throwable) {
                                        // A failed lookup is only logged. The null path then falls
                                        // back to a new file in the app folder.
                                        e.printStackTrace()
                                    }
                                    when {
                                        TextUtils.isEmpty(imagePath) -> File(
                                            photoLabFolder, newFileName
                                        )

                                        else -> File(imagePath!!)
                                    }
                                }
                            }
                        }
                    }

                    when {
                        // Raw bytes are copied only with no stickers, an extension passing both
                        // AppHelpers checks and a non-local source; every other case is rendered by
                        // Share.processSticker.
                        !hasStickers && (AppHelpers.isGifExtension(fileExtension) || AppHelpers.isVideoExtension(fileExtension)) && !UtilsCommon.isLocalUri(
                            downloadUri
                        ) -> {
                            // The streams are closed on success and on both failure paths. A
                            // missing source is turned into the localized "file not created"
                            // error, and any other error is rethrown unchanged.
                            var inputStream: InputStream? = null
                            var bufferedInputStream: BufferedInputStream? = null
                            try {
                                inputStream = contentResolver.openInputStream(downloadUri)
                                bufferedInputStream = BufferedInputStream(inputStream)
                                UtilsCommon.copyToFile(bufferedInputStream, resultFile)
                            } catch (e: FileNotFoundException) {
                                UtilsCommon.closeSilently(bufferedInputStream)
                                UtilsCommon.closeSilently(inputStream)
                                throw Exception(resources.getString(R.string.error_local_file_not_created))
                            } catch (t: Throwable) {
                                UtilsCommon.closeSilently(bufferedInputStream)
                                UtilsCommon.closeSilently(inputStream)
                                throw t
                            }
                            UtilsCommon.closeSilently(bufferedInputStream)
                            UtilsCommon.closeSilently(inputStream)
                        }

                        else -> Share.processSticker(
                            appContext, hasStickers, downloadUri, extras, resultFile, false
                        )
                    }
                    // Stops a cancelled download before it is registered with MediaStore or the
                    // scanner. The resulting CancellationException is skipped by the outer error
                    // reporting.
                    coroutineContext.ensureActive()
                    // With scoped storage and no destination, the temp file is inserted into
                    // MediaStore under "Pictures/PhotoLab" or "Movies/PhotoLab". With a
                    // destination, its bytes are copied into that uri and the uri itself is
                    // returned. Without scoped storage, the file is handed to the media scanner
                    // with a 30-second timeout, and the scanner's URI is returned.
                    val resultUri = when {
                        UtilsCommon.hasScopedStorage() -> run {
                            when (UtilsCommon.isEmpty(uri)) {
                                true -> MediaStoreHelper.insertMediaFile(
                                    contentResolver,
                                    resultFile,
                                    newFileName,
                                    "$mediaType/PhotoLab"
                                )

                                else -> {
                                    var fileInputStream: FileInputStream? = null
                                    var outputStream: OutputStream? = null
                                    try {
                                        fileInputStream = FileInputStream(resultFile)
                                        // openOutputStream may return null, and the non-null
                                        // assertion then throws. The finally block still closes
                                        // the input stream.
                                        outputStream = contentResolver.openOutputStream(uri!!)
                                        UtilsCommon.copyStream(fileInputStream, outputStream!!)
                                        uri
                                    } finally {
                                        UtilsCommon.closeSilently(fileInputStream)
                                        UtilsCommon.closeSilently(outputStream)
                                    }
                                }
                            }.also {
                                // The temp file is deleted only after a normal return. If the
                                // insert or copy throws, this step is skipped.
                                resultFile.delete()
                            }
                        }

                        else -> MediaFileScanner(
                            appContext, resultFile, TimeUnit.SECONDS.toMillis(30)
                        ).scanFileForUri()
                    }
                    coroutineContext.ensureActive()
                    // A thumbnail is built only when a URI exists. Any failure while building it
                    // gives a null bitmap, so the result notification is still shown, just without
                    // a picture.
                    Pair(resultUri, resultUri?.let {
                        try {
                            // For GIFs, when MediaStore thumbnails are in use, the row _ID is
                            // looked up and a MINI_KIND thumbnail is requested. Otherwise Glide
                            // decodes a 300x300 bitmap without disk caching, and the blocking
                            // get() is acceptable because this runs on the executor thread.
                            if (UtilsCommon.useMediaStoreThumbnails() && fileType == ProcessingResultEvent.Kind.GIF) {
                                val cursor = contentResolver.query(
                                    it, arrayOf(MediaStore.Images.Media._ID), null, null, null
                                )
                                try {
                                    if (cursor != null && cursor.moveToFirst()) {
                                        MediaStore.Images.Thumbnails.getThumbnail(
                                            contentResolver,
                                            cursor.getInt(0).toLong(),
                                            MediaStore.Images.Thumbnails.MINI_KIND,
                                            null
                                        )
                                    } else {
                                        null
                                    }
                                } finally {
                                    UtilsCommon.closeCursor(cursor)
                                }
                            } else {
                                GlideUtils.loadBitmap(requestManager, it)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .submit(300, 300)
                                    .get()
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            null
                        }
                    })
                }
                // A null URI skips both the result notification and the LiveData update. The
                // completion handler still clears the progress notification.
                val resultNotificationUri = resultUri
                if (resultNotificationUri != null) {
                    showResultNotification(
                        this@DownloadViewModel, resultNotificationUri, bitmap, fileType, showToast
                    )
                    // postValue lets the observer see the URI together with the isAutoDownload
                    // flag that the caller passed in.
                    mutableResult.postValue(DownloadResult(resultNotificationUri, isAutoDownload))
                }
            } catch (e: Exception) {
                // Cancellation, including the one from ensureActive, ends the download silently.
                // Every other exception is reported to analytics and shown to the user.
                if (e !is CancellationException) {
                    AnalyticsUtils.reportException(e, appContext)
                    AppHelpers.showError(appContext, TAG, e)
                }
            }
        }
        // Runs once per launched job, whether it succeeded, failed or was cancelled. Only the
        // download that brings the counter to zero cancels the progress notification. For example,
        // two overlapping downloads raise it to 2, the first finish leaves 1 and keeps the
        // notification, and the second brings it to 0 and removes it.
        job.invokeOnCompletion {
            if (!hasStickers) activeUris.remove(uriString)
            val inProgress = pendingDownloads.decrementAndGet()
            if (0 < inProgress) return@invokeOnCompletion
            try {
                notificationManager.cancel(1741334350)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                AnalyticsUtils.reportException(throwable, appContext)
            }
        }
    }

    /**
     * The executor is closed only if it was created, so clearing the model never starts a thread
     * just to shut it down. viewModelScope's jobs are cancelled by the framework.
     */
    override fun onCleared() {
        super.onCleared()
        if (singleDispatcher.isInitialized()) {
            singleDispatcher.value.close()
        }
    }

    /**
     * uri is where the file ended up, whether a MediaStore entry, the caller's destination or the
     * scanned file's URI.
     */
    data class DownloadResult(val uri: Uri, val isAutoDownload: Boolean)

    companion object {
        private val TAG = KtUtils.getTag2(DownloadViewModel::class)

        /**
         * Builds an indeterminate, ongoing progress notification, so the user cannot swipe it away
         * while downloads run. Its content intent wraps a bare Intent with no action or target.
         */
        private fun createProgressNotification(model: DownloadViewModel): Notification {
            val string = model.appContext.getString(R.string.downloading_title)
            return NotificationUtils.createSavingAndSharingNotificationBuilder(model.appContext).apply {
                setContentTitle(string)
                setContentText("")
                setTicker(string)
                setProgress(100, 0, true)
                setContentIntent(
                    PendingIntent.getActivity(
                        model.appContext, 0, Intent(), Utils.getPendingIntentFlag()
                    )
                )
                setSmallIcon(R.drawable.ic_notification_download)
                setCategory(NotificationCompat.CATEGORY_PROGRESS)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setWhen(System.currentTimeMillis())
                setAutoCancel(true)
                setOngoing(true)
            }.build()
        }

        /**
         * Uses a notification ID separate from the progress one, so this result stays visible
         * after the progress notification is cancelled. Tapping it sends ACTION_VIEW for the saved
         * URI.
         */
        private fun showResultNotification(
            model: DownloadViewModel,
            uri: Uri,
            bitmap: Bitmap?,
            fileType: ProcessingResultEvent.Kind,
            showToast: Boolean
        ) {
            val resources = model.appContext.resources
            // The title string is chosen by kind: GIF, video, or the generic title for everything
            // else.
            val title = run {
                model.appContext.getString(
                    when (fileType) {
                        ProcessingResultEvent.Kind.GIF -> R.string.downloaded_title_gif
                        ProcessingResultEvent.Kind.VIDEO -> R.string.downloaded_title_video
                        else -> R.string.downloaded_title
                    }
                )
            }
            val notificationIntent = Intent(Intent.ACTION_VIEW, uri)
            val pendingIntent = PendingIntent.getActivity(
                model.appContext, 0, notificationIntent, Utils.getPendingIntentFlag()
            )
            val builder = NotificationUtils.createSavingAndSharingNotificationBuilder(model.appContext)
                .setContentTitle(title)
                .apply { setTicker(title) }
                .setContentText(resources.getString(R.string.downloaded_text))
                .apply {
                    setSmallIcon(R.drawable.ic_notification_success)
                    setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    setPriority(NotificationCompat.PRIORITY_HIGH)
                    setAutoCancel(true)
                    setOngoing(false)
                }
                .apply {
                    setContentIntent(pendingIntent)
                }
            // The thumbnail appears as the collapsed large icon and as the expanded big picture.
            // Passing null to bigLargeIcon hides the small copy when the notification is expanded.
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
                builder.setStyle(
                    NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?)
                )
            }

            val notification = builder.build()
            // A throw from the toast or the notify call is reported and swallowed. The caller then
            // still posts the LiveData result.
            try {
                if (showToast) {
                    makeSavedToast(model.appContext, fileType).show()
                }
                model.notificationManager.notify(1954869360, notification)
            } catch (throwable: Throwable) {
                AnalyticsUtils.reportException(throwable, model.appContext)
                throwable.printStackTrace()
            }
        }

        /**
         * Public so other screens can show the same "saved" toast. The label follows the same
         * kind-to-title mapping as the result notification.
         */
        fun makeSavedToast(
            context: Context, fileType: ProcessingResultEvent.Kind
        ): ToastCompat {
            val toastTitleResId = when (fileType) {
                ProcessingResultEvent.Kind.GIF -> R.string.downloaded_title_gif
                ProcessingResultEvent.Kind.VIDEO -> R.string.downloaded_title_video
                else -> R.string.downloaded_title
            }
            // The styled app theme is applied first, and dynamic colors are layered on only when
            // the easter-egg check allows them. The inflated view then takes its colors from this
            // context.
            val themeContext = run {
                val themeContext = ContextThemeWrapper(context, R.style.Theme_Photo_Styled)
                if (EasterEggDialogFragment.isDynamicColorAvailable(context)) {
                    DynamicColors.wrapContextIfAvailable(themeContext)
                } else {
                    themeContext
                }
            }
            val toastTextView = LayoutInflater.from(themeContext).inflate(
                R.layout.saved_toast,
                null,
                false
            ) as TextView

            // The custom view and the toast's own text both use the same title, and setView
            // replaces the default look with the inflated layout.
            toastTextView.setText(toastTitleResId)
            val toast = ToastUtils.makeToast(
                themeContext, themeContext.getString(toastTitleResId), ToastType.MESSAGE
            )
            toast.setView(toastTextView)
            // Stretches the toast across the screen width and pins it to the top, offset by the
            // toolbar height so it sits just below the toolbar.
            toast.setGravity(
                Gravity.FILL_HORIZONTAL or Gravity.TOP,
                0,
                context.resources.getDimensionPixelSize(R.dimen.toolbar_height)
            )
            return toast
        }
    }
}
