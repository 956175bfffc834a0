/*
 * Takes images that other apps share, view or edit, and passes them to the editor. onCreate reads
 * the URI from EXTRA_STREAM for ACTION_SEND, or from the intent data for ACTION_VIEW and
 * ACTION_EDIT, and finishes at once when there is none. Otherwise handleImage runs on
 * lifecycleScope. On the IO dispatcher it finds or produces a cached original through
 * RecentImageSource and CacheAndUpload, checks it for faces and builds a ConstructorActivity
 * intent. Back on the main thread it starts MainActivity with that intent on top, then finishes
 * whether this worked or not.
 */
package com.velvador.photostudio.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velvador.kbd.activities.KbdResultActivity
import com.velvador.photostudio.db.RecentImageSource
import com.velvador.photostudio.events.BaseEvent
import com.velvador.photostudio.fragments.WaitCacheNUploadDialogFragment
import com.velvador.photostudio.models.AnalyticsInfo
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.services.CacheAndUpload
import com.velvador.photostudio.services.FaceFinderService
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.toast.ToastType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

class ExternalAppEntryPointActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = getIntent()
        // Stays true unless a non-null URI reaches handleImage, so the activity outlives onCreate
        // only while that coroutine is working.
        var finishImmediately = true


        fun handleImage(data: Uri) {
            lifecycleScope.launch {
                    try {
                        // The lookup, the wait and the face check all run here and return the
                        // finished editor intent. Any exception thrown inside, including the
                        // IOException below, reaches the catch block on the main thread.
                        val handleIntent = withContext(Dispatchers.IO) {
                            val imagesCache = RecentImageSource.getInstance(this@ExternalAppEntryPointActivity)
                            // When insertRemote returns false, the cache is asked for an existing
                            // original. When it returns true, originalImage starts as null and the
                            // image goes through the cache-and-upload path below.
                            var originalImage = if (!imagesCache.insertRemote(data, null, null)) {
                                            imagesCache.getOriginalImage(data)
                            } else {
                                null
                            }
                            if (originalImage == null) {
                                // we don't have cached result yet
                                // process remote image
                                // launch processing service in background
                                val mediaInfo = AnalyticsInfo.create(KbdResultActivity.defaultModel,
                                        AnalyticsEvent.ProcessingType.getProcessingType(this@ExternalAppEntryPointActivity,
                                                KbdResultActivity.defaultModel))
                                // The task gets a fresh random event id and the default model's
                                // analytics info, and only the source URI is set in its pair.
                                val cacheService = CacheAndUpload.getInstance(applicationContext)
                                        cacheService.pushCacheTask(
                                                BaseEvent.nextRandom(),
                                                ImageUriPair(data, null, null, null), true, mediaInfo,
                                                AnalyticsEvent.ProcessingStage.Cache)
                                // This blocks the IO coroutine for up to MAX_PROCESSING_TIME. A null map,
                                // such as after a timeout, falls through to one more direct cache
                                // lookup.
                                val cacheMap = cacheService.awaitCache(WaitCacheNUploadDialogFragment.MAX_PROCESSING_TIME)

                                if (cacheMap != null) {
                                    // The map is looked up by the source URI, so a map without
                                    // this entry also leaves originalImage null.
                                    originalImage = cacheMap.get(data)
                                }
                                if (originalImage == null) {
                                    // last attempt to download image
                                    originalImage = imagesCache.getOriginalImage(data)
                                    if (originalImage == null) {
                                        // shit happened
                                        throw IOException("Image loading error")
                                    }
                                }
                            }
                            // Non-null here, because every path that leaves originalImage null has
                            // already thrown.
                            val cachedUri = originalImage!!.uri

                            val hasFaces = FaceFinderService.hasFaceInUri(
                                this@ExternalAppEntryPointActivity, cachedUri,
                                null
                            )

                            // Links the external source URI to the cached copy that the editor
                            // opens.
                            val pair = ImageUriPair(data/* from */, cachedUri/* to */, null,
                                null)

                            val cIntent = ConstructorActivity.createIntent(this@ExternalAppEntryPointActivity)
                            val param = Bundle()
                            param.putBoolean("extra_from_external_app", true)
                            param.putParcelable(ImageUriPair.EXTRA, pair)
                            // 3: faces found, 0: no faces found
                            param.putInt("extra_face_found", if (hasFaces) 3 else 0)
                            cIntent.putExtras(param)

                            cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            cIntent
                        }

                        // MainActivity comes first in the array and the editor last, so the editor
                        // opens on top and Back from it lands on the main screen. The CLEAR_TASK
                        // flags drop whatever task was there before.
                        val mainApp = MainActivity.createMainIntent(this@ExternalAppEntryPointActivity)
                        mainApp.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                        ContextCompat.startActivities(this@ExternalAppEntryPointActivity, arrayOf(mainApp, handleIntent))
                        // Zero transitions, so no animation plays between this entry screen and
                        // the editor.
                        overridePendingTransition(0, 0)
                    } catch (ex: Exception) {
                        // On any failure the user sees an error toast instead of the editor.
                        ex.printStackTrace()
                        Utils.showToast(applicationContext, R.string.error_could_not_load_photo, ToastType.ERROR)
                    }

                // Runs after both the success path and the error path, so this entry activity is
                // closed in either case.
                finish()
            }

        }

        if (Intent.ACTION_SEND == intent?.getAction()) {
            // as? Uri gives null when the extra is missing or is not a Uri, and that null leaves
            // finishImmediately set.
            val data: Uri? = getIntent().getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            if(data!=null) {
                handleImage(data)
                finishImmediately = false

            }
        } else if (Intent.ACTION_VIEW == intent?.getAction() || Intent.ACTION_EDIT == intent?.getAction()) {
            val data = getIntent().getData()
            if(data!=null) {
                handleImage(data)
                finishImmediately = false
            }
        }
        if (finishImmediately) {
            finish()
        }
    }

    override fun needHandleBackOnRoot(): Boolean {
        return false
    }

    /**
     * Any result that comes back closes this entry activity.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finish()
    }
}
