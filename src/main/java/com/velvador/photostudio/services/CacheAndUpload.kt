/*
 * Copies source images into local cache files and, unless told to skip, uploads those files to a
 * server. Each source goes through a single-threaded FIFO cache executor, which validates or
 * creates a local copy and records it in the recent-images database. It then hands off to a
 * single-threaded upload executor that runs the newest task first and makes up to three attempts.
 * Results collect in two concurrent maps keyed by source URI, and failures go to analytics and are
 * posted as sticky UploaderError events. awaitCache and awaitUploads swap in a fresh executor,
 * shut the old one down and wait on it, so tasks pushed after the swap are not awaited.
 */
package com.velvador.photostudio.services

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.db.RecentImageSource
import com.velvador.photostudio.utils.network.ServerHosts
import com.velvador.photostudio.events.UploaderError
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.models.AnalyticsInfo
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.models.SizedImageUri
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.glide.GlideUtils
import com.velvador.photostudio.utils.network.OkHttpUtils
import com.velvador.photostudiopro.R
import com.velvador.stickers.models.Size
import com.velvador.stickers.utils.NamedThreadFactory
import com.velvador.stickers.utils.UtilsCommon
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide holder of both executors and their result maps, reached through getInstance; it
 * keeps only the application context, so the context passed in is not held.
 */
class CacheAndUpload(context: Context) {

    /**
     * Kept in an AtomicReference so the await methods can swap in a fresh executor while
     * pushCacheTask keeps reading the current one through get().
     */
    @JvmField
    val cacheExecutor = AtomicReference(createExecutor(true))
    /**
     * Swapped by awaitUploads under the class lock, which pushUpload also holds while enqueueing,
     * so an upload is never queued onto an executor that has already been shut down.
     */
    @JvmField
    val uploadExecutor = AtomicReference(createExecutor(false))

    /**
     * Source URI to uploaded remote URI and size, written by upload tasks after a successful
     * attempt; awaitUploads returns a read-only view of this live map.
     */
    @JvmField
    val uploadedImages: ConcurrentMap<Uri, SizedImageUri> = ConcurrentHashMap()
    /**
     * Source URI to local cache file and size, written only when cacheImage runs; a reused
     * existing cache file is not added here.
     */
    @JvmField
    val cachedImages: ConcurrentMap<Uri, SizedImageUri> = ConcurrentHashMap()

    @JvmField
    val appContext: Context = context.applicationContext

    /**
     * Analytics always gets the original throwable, but without network the posted event carries a
     * no-connection IOException instead. Sticky posting lets a subscriber that registers later
     * still receive the last error.
     */
    fun reportError(progress: Double, e: Throwable) {
        AnalyticsUtils.reportException(e, appContext)
        val error = if (!UtilsCommon.isNetworkAvailable(appContext)) {
            IOException(appContext.getString(R.string.no_connection))
        } else {
            e
        }
        EventBus.getDefault().postSticky(UploaderError(progress, error))
    }

    /**
     * Returns false only for a null source; otherwise it returns true, even when execute throws,
     * in which case the error is reported instead of queued.
     */
    fun pushCacheTask(
        progress: Double,
        source: ImageUriPair?,
        skipUpload: Boolean,
        analytics: AnalyticsInfo?,
        stage: AnalyticsEvent.ProcessingStage?
    ): Boolean {
        if (source == null) return false
        try {
            Log.i(logTag, "cache task pushed ${source.source.uri.toString()}")
            cacheExecutor.get().execute(object : Runnable {
                override fun run() {
                    var result: SizedImageUri? = null
                    // A given cache URI is kept only if it names a regular file whose header
                    // decodes to positive dimensions; otherwise it is cleared so the image is
                    // copied again below.
                    if (!UtilsCommon.isUriEmpty(source.cache)) {
                        val file = File(source.cache.path)
                        if (!file.isFile) {
                            source.cache = null
                        } else {
                            val filename = file.absolutePath
                            try {
                                val options = BitmapFactory.Options()
                                // Bounds-only decoding reads the image header without allocating
                                // pixels; on a file that is not a decodable image the reported
                                // width and height stay non-positive.
                                options.inJustDecodeBounds = true
                                BitmapFactory.decodeFile(filename, options)
                                if (options.outWidth <= 0 || options.outHeight <= 0) {
                                    source.cache = null
                                }
                            } catch (t: Throwable) {
                                source.cache = null
                                AnalyticsUtils.logMessage(filename)
                                AnalyticsUtils.reportException(t, this@CacheAndUpload.appContext)
                            }
                        }
                    }
                    // A valid existing cache file is uploaded as is, with a null size because
                    // nothing here measured it, and the copy step is skipped.
                    if (!UtilsCommon.isUriEmpty(source.cache)) {
                        if (!skipUpload) {
                            pushUpload(
                                this@CacheAndUpload,
                                progress,
                                source.source.uri,
                                source.cache,
                                null,
                                analytics,
                                stage
                            )
                        }
                        return
                    }

                    // result stays null until cacheImage returns, so the catch below labels the
                    // failure as the Cache stage when copying threw and as the caller's stage
                    // otherwise.
                    try {
                        result = cacheImage(this@CacheAndUpload, source)
                        this@CacheAndUpload.cachedImages[source.source.uri] = result
                        if (!skipUpload) {
                            pushUpload(
                                this@CacheAndUpload,
                                progress,
                                source.source.uri,
                                result.uri,
                                result.size,
                                analytics,
                                stage
                            )
                        }
                    } catch (t: Throwable) {
                        Log.e(logTag, "source=${source.source.uri}", t)
                        AnalyticsUtils.logMessage("${if (result == null) AnalyticsEvent.ProcessingStage.Cache else stage}, $analytics")
                        this@CacheAndUpload.reportError(progress, t)
                    }
                }
            })
        } catch (e: Throwable) {
            // Reached when execute itself throws, for example when the executor rejects the task.
            Log.e(logTag, "source=${source.source.uri}", e)
            reportError(progress, e)
        }
        return true
    }

    @Throws(InterruptedException::class)
    fun awaitCache(timeout: Long): Map<Uri, SizedImageUri>? {
        if (cacheExecutor.get().poolSize > 0) {
            val executor = cacheExecutor.getAndSet(createExecutor(true))
            executor.shutdown()
            if (!executor.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow()
                return null
            }
        }
        return Collections.unmodifiableMap(cachedImages)
    }

    @Throws(InterruptedException::class)
    fun awaitUploads(timeout: Long): Map<Uri, SizedImageUri>? {
        var ms = timeout
        if (cacheExecutor.get().poolSize > 0) {
            val executor = cacheExecutor.getAndSet(createExecutor(true))
            executor.shutdown()
            val start = System.currentTimeMillis()
            if (!executor.awaitTermination(ms, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow()
                return null
            }
            // The min keeps ms at zero or above; if the wait took 6000 ms of a 5000 ms budget, ms
            // becomes 0 instead of negative.
            ms -= Math.min(ms, System.currentTimeMillis() - start)
        }
        if (uploadExecutor.get().poolSize > 0) {
            // pushUpload reads the executor and enqueues under this same lock, so each upload
            // lands either in the old executor, which is awaited, or in the new one.
            val executor = synchronized(CacheAndUpload::class.java) {
                val executor = uploadExecutor.getAndSet(createExecutor(false))
                executor.shutdown()
                executor
            }
            if (!executor.awaitTermination(ms, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow()
                return null
            }
        }
        return Collections.unmodifiableMap(uploadedImages)
    }

    companion object {

        @JvmField
        val logTag: String = UtilsCommon.forLog(CacheAndUpload::class.java.simpleName)

        /** Thumbnail urls of web images, under the content uri they were opened with. */
        @JvmField
        val filePaths: MutableMap<Uri, String?> = Collections.synchronizedMap(HashMap())

        @JvmStatic
        fun createExecutor(isCacheExecutor: Boolean): ThreadPoolExecutor {
            val corePoolSize = 1
            val maxPoolSize = 1
            val keepAliveTime = 0L
            val unit = TimeUnit.MILLISECONDS
            val queue: BlockingQueue<Runnable>?
            if (isCacheExecutor) {
                queue = LinkedBlockingQueue()
            } else {
                // Upload queue runs the most recently pushed task first
                queue = object : LinkedBlockingDeque<Runnable>() {
                    // ThreadPoolExecutor enqueues through offer, so this override gives the LIFO
                    // order. Example: A is pushed while the executor is idle and goes straight to
                    // the new worker; B and C then queue, and C runs before B.
                    override fun offer(o: Runnable): Boolean {
                        return super.offerFirst(o)
                    }

                    override fun put(o: Runnable) {
                        super.putFirst(o)
                    }

                    override fun add(o: Runnable): Boolean {
                        return super.offerFirst(o)
                    }

                    override fun offer(o: Runnable, timeout: Long, unit: TimeUnit): Boolean {
                        return super.offerFirst(o, timeout, unit)
                    }
                }
            }
            val workQueue = queue
            // Thread names tell the cache worker and the upload worker apart in logs and thread
            // dumps.
            val threadFactory = NamedThreadFactory(if (isCacheExecutor) "VM-CacheQ" else "VM-CacheD")
            return ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, threadFactory)
        }

        @JvmStatic
        fun submitPair(
            context: Context,
            progress: Double,
            pair: ImageUriPair?,
            skipUpload: Boolean,
            analytics: AnalyticsInfo?,
            stage: AnalyticsEvent.ProcessingStage?
        ) {
            // Wraps the single pair in a one-element list so it takes the same path as a batch.
            val pairs = ArrayList<ImageUriPair?>(1)
            pairs.add(pair)
            submitPairs(context, progress, pairs, skipUpload, analytics, stage)
        }

        @JvmStatic
        fun submitPairs(
            context: Context,
            progress: Double,
            pairs: ArrayList<ImageUriPair?>,
            skipUpload: Boolean,
            analytics: AnalyticsInfo?,
            stage: AnalyticsEvent.ProcessingStage?
        ) {
            val instance = CacheAndUpload.getInstance(context)
            if (!UtilsCommon.isEmpty(pairs)) {
                for (pair in pairs) {
                    instance.pushCacheTask(progress, pair, skipUpload, analytics, stage)
                }
            }
        }

        @JvmField
        val sourceDir = "source" + File.separatorChar

        /**
         * Volatile so the unlocked first read in getInstance sees a fully constructed instance.
         */
        @Volatile
        @JvmField
        var instance: CacheAndUpload? = null

        @JvmStatic
        fun getInstance(context: Context): CacheAndUpload {
            var instance = this.instance
            if (instance == null) {
                synchronized(CacheAndUpload::class.java) {
                    instance = this.instance
                    if (instance == null) {
                        instance = CacheAndUpload(context)
                        this.instance = instance
                    }
                }
            }
            return instance!!
        }

        @JvmStatic
        fun pushUpload(
            upload: CacheAndUpload,
            progress: Double,
            source: Uri,
            fileUri: Uri,
            size: Size?,
            analytics: AnalyticsInfo?,
            stage: AnalyticsEvent.ProcessingStage?
        ) {
            Log.i(logTag, "upload task pushed ${source.toString()}")
            synchronized(CacheAndUpload::class.java) {
                upload.uploadExecutor.get().execute(object : Runnable {
                    override fun run() {
                        var currentStage = stage
                        try {
                            var remote: SizedImageUri? = null
                            // Makes at most three attempts. After each of the first two failures
                            // the error is reported, the thread sleeps one second and the stage
                            // advances; the third failure is rethrown to the outer catch. Example:
                            // two failures then a success add about two seconds.
                            eh@for (ehi in 0..2) {
                                try {
                                    remote = uploadFile(upload.appContext, source, fileUri, analytics, currentStage)
                                    break@eh
                                } catch (t: Throwable) {
                                    if (ehi >= 2) {
                                        throw t
                                    } else {
                                        t.printStackTrace()
                                        AnalyticsUtils.reportException(t, upload.appContext)
                                        try {
                                            Thread.sleep(1000)
                                        } catch (ignored: Throwable) {
                                        }
                                        // The next attempt is reported under the following retry stage
                                        currentStage = when (currentStage?.ordinal) {
                                            2 -> AnalyticsEvent.ProcessingStage.Upload_2
                                            3 -> AnalyticsEvent.ProcessingStage.Upload_3
                                            5 -> AnalyticsEvent.ProcessingStage.UploadBg_2
                                            6 -> AnalyticsEvent.ProcessingStage.UploadBg_3
                                            else -> currentStage
                                        }
                                    }
                                }
                            }
                            // remote is non-null here because the loop leaves only by break after
                            // a returned result or by rethrowing.
                            upload.uploadedImages.put(source, remote!!)
                        } catch (t: Throwable) {
                            Log.e(logTag, "source=${source}", t)
                            // Logs the stage the caller passed in, not the advanced retry stage.
                            AnalyticsUtils.logMessage("${stage.toString()}, ${analytics.toString()}")
                            upload.reportError(progress, t)
                        }
                    }
                })
            }
        }

        @JvmStatic
        @Throws(IOException::class, ExecutionException::class, InterruptedException::class)
        fun cacheImage(upload: CacheAndUpload, source: ImageUriPair): SizedImageUri {
            val recentCache = RecentImageSource.getInstance(upload.appContext)
            var remote = recentCache.getOriginalImage(source.source.uri)
            if (remote == null || UtilsCommon.isUriEmpty(remote.uri)) {
                val uri = source.source.uri
                val localCopy = if (UtilsCommon.isHttp(uri)) {
                    val cachedHash = uriHashes[uri]
                    Utils.parseUriOrNull(cachedHash)
                } else {
                    null
                }
                val localCopyUri = localCopy
                val contentResolver = upload.appContext.contentResolver
                var fileExtension: String? = null
                try {
                    val scheme = uri.scheme
                    // The extension comes from the content MIME type, the file path or the
                    // resource URI; any other scheme, or a lookup error, leaves it null.
                    if (ContentResolver.SCHEME_CONTENT == scheme) {
                        val webType = contentResolver.getType(uri)
                        fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(webType)
                    } else if (ContentResolver.SCHEME_FILE == scheme) {
                        fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path)).toString())
                    } else if (ContentResolver.SCHEME_ANDROID_RESOURCE == scheme) {
                        fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    AnalyticsUtils.reportException(e, null)
                    fileExtension = null
                }
                // Only png keeps PNG; every other extension, including null, becomes JPEG.
                // Example: image/png gives a .png file, while image/webp gives a .jpeg file.
                val format = if ("png" == fileExtension) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                val path = File.separator + sourceDir + UUID.randomUUID() + if (format == Bitmap.CompressFormat.PNG) "." + "png" else ".jpeg"
                val target = File("${UtilsCommon.getCacheRoot(upload.appContext)}$path")
                val targetDir = target.parentFile
                // A directory that cannot be created throws an IOException, which the calling
                // cache task reports.
                if (!targetDir.isDirectory && !targetDir.mkdirs()) {
                    throw IOException("Parent directory hasn't been created")
                }
                val size: Size = try {
                    GlideUtils.saveToFile(upload.appContext, uri, target, cacheStrategy, format)
                } catch (t: Throwable) {
                    if (!UtilsCommon.isUriEmpty(localCopyUri)) {
                        GlideUtils.saveToFile(upload.appContext, localCopyUri, target, cacheStrategy, format)
                    } else {
                        throw t
                    }
                }
                val cached = Uri.fromFile(target)
                remote = SizedImageUri(cached, size)
                val source1 = source.source.uri
                val cv = ContentValues(6)
                cv.put("_id", source1.toString())
                cv.put("date", DbHelper.utcTimestamp())
                cv.put("file", remote.uri.toString())
                cv.put("is_hidden", 0)
                cv.put("original_width", remote.size?.width)
                cv.put("original_height", remote.size?.height)
                val db = recentCache.database.writableDatabase
                // Insert-or-update under the RecentImageSource lock: with CONFLICT_IGNORE an
                // existing _id makes the insert return -1, and that row is then updated without
                // its key. Observers of recentUri are notified after a successful insert, or after
                // an update that touched exactly one row.
                synchronized(RecentImageSource::class.java) {
                    val result = db.insertWithOnConflict("recent", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
                    if (-1L == result) {
                        cv.remove("_id")
                        if (1 != db.update("recent", cv, "_id=?", arrayOf(source1.toString()))) {
                            val msg = "putFile($source1) update failed"
                        } else {
                            val resolver = recentCache.context.contentResolver
                            resolver?.notifyChange(RecentImageSource.recentUri, null)
                        }
                    } else {
                        val resolver = recentCache.context.contentResolver
                        resolver?.notifyChange(RecentImageSource.recentUri, null)
                    }
                }
            }
            return remote!!
        }

        @JvmStatic
        @Throws(IOException::class)
        fun uploadFile(
            context: Context,
            source: Uri?,
            fileUri: Uri,
            analytics: AnalyticsInfo?,
            stage: AnalyticsEvent.ProcessingStage?
        ): SizedImageUri {
            val recentCache: RecentImageSource?
            if (!UtilsCommon.isUriEmpty(source)) {
                recentCache = RecentImageSource.getInstance(context)
                val image = recentCache.getRecentImage(source)
                if (image != null && !UtilsCommon.isUriEmpty(image.uri)) {
                    return image
                }
            } else {
                recentCache = null
            }

            var response: Response? = null
            var uploadHttpCode = 0
            var uploadHttpResponse: String? = null
            // Reads fileUri through its path, so it has to be a file-scheme URI.
            val file = File(fileUri.path)
            try {
                val multipartBuilder = MultipartBody.Builder()
                multipartBuilder.setType(MultipartBody.FORM)
                // The part is always named cache.jpeg, even when the cached file is PNG.
                multipartBuilder.addFormDataPart("no_resize", "1")
                val imageBody = file.asRequestBody(OkHttpUtils.imageMediaType)
                multipartBuilder.addFormDataPart("image", "cache.jpeg", imageBody)
                val body = multipartBuilder.build()
                val request = Request.Builder()
                    .url(ServerHosts.resolve(Utils.forceSchemeByPreference(context, "https://temp.ws.imagestore.example/upload.php")))
                    .post(body)
                    .build()
                // newBuilder copies the default client's settings. Clearing the application
                // interceptors and adding only the user-agent one leaves the shared client
                // unchanged.
                val okClient = OkHttpUtils.getDefaultClient(context).newBuilder()
                okClient.interceptors()
                    .clear()
                okClient.addInterceptor(OkHttpUtils.UserAgentInterceptor.getInstance())
                response = okClient.build()
                    .newCall(request)
                    .execute()
                uploadHttpCode = response.code
                // The body is read once, before the status check, so the error path, the success
                // path and the log in finally all use the same string.
                uploadHttpResponse = response.body?.string()
                if (!response.isSuccessful) {
                    analytics?.onError(context, stage, uploadHttpCode, response.message)
                    throw HttpException(uploadHttpCode, uploadHttpResponse)
                } else {
                    if (URLUtil.isValidUrl(uploadHttpResponse)) {
                        val remote = Utils.parseUriOrNull(uploadHttpResponse)
                        if (!UtilsCommon.isUriEmpty(remote)) {
                            val size = GlideUtils.fetchSize(context, fileUri)
                            recentCache?.putRemote2(source, remote, size)
                            return SizedImageUri(remote, size)
                        }
                    }
                }
            } finally {
                // Runs on every exit. The upload log gets code 0 and a null body when the request
                // failed before any response.
                UtilsCommon.closeSilently(response)

                if (!UtilsCommon.isUriEmpty(source)) {
                    AnalyticsEvent.logPhotoUploaded(
                        context,
                        uploadHttpCode,
                        uploadHttpResponse,
                        Utils.uriToMd5(context, source)
                    )
                }
            }
            // Reached only after a 2xx reply whose body is not a valid URL or parses to an empty
            // URI.
            throw IllegalStateException("Invalid image remote URI")
        }

        @JvmField
        val uriHashes = HashMap<Uri, String>()

        @JvmField
        val cacheStrategy: DiskCacheStrategy = DiskCacheStrategy.RESOURCE
    }
}
