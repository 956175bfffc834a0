/*
 * Turns a photo the user picked or shot into a crop-and-rotate model off the main thread.
 * processPhoto launches in the given lifecycle scope, does the slow work on the IO dispatcher, and
 * reports exactly once through Callback with either a model or an error, except when cancelled. On
 * the way it can reject faceless photos, copies internal camera shots into shared storage or
 * media-scans other files, and records the final uri as a recent image. processPhotoForFragment
 * only supplies a fragment's context and scope.
 */
package com.velvador.photostudio.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.velvador.photo.opeapi.exceptions.NoFace
import com.velvador.photostudio.db.RecentImageSource
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.services.FaceFinderService
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.stickers.utils.UtilsCommon
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.MediaScanCompletionRunnable

class AsyncPhotoChooseProcessor {

    /**
     * Gets the built model with a null error, or a null model with the error that stopped
     * processing.
     */
    fun interface Callback {
        fun onResult(model: CropNRotateModel?, ex: Throwable?)
    }

    companion object {
        private val TAG = KtUtils.getTag2(AsyncPhotoChooseProcessor::class)

        fun processPhoto(context: Context, coroutineScope: LifecycleCoroutineScope, chosenUri: Uri, requireFace: Boolean, callback: Callback) {
            coroutineScope.launch {
                try {
                    // Face search, file copies and database writes run on IO; the callback below
                    // runs back on the launching scope's dispatcher.
                    val model = withContext(Dispatchers.IO) {

                        if (requireFace) {
                            if (hasNoFace(context, chosenUri)) {
                                // A photo without a detected face is deleted before failing, so
                                // the rejected file is not left behind.
                                File(chosenUri.path!!).delete()
                                throw NoFace()
                            }
                        }

                        // Stops before touching storage or the database once the scope is no
                        // longer active after the slow face search.
                        if (!this.isActive)
                            return@withContext null

                        val cropNRotateModel = run {
                            val file = File(chosenUri.path!!)
                            var contentUri: Uri = chosenUri

                            // scan the stored image in a separate thread, or move a temporary camera shot to external storage
                            if (!file.name.startsWith("temp_camera_internal_")) {
                                // Files not named as internal camera temps stay in place and only
                                // get scanned, on a separate named thread so this coroutine does
                                // not wait for the scan.
                                val scanner = MediaFileScanner(context, file, MediaFileScanner.DEFAULT)
                                Thread(MediaScanCompletionRunnable(scanner, null, null), "VM-MediaFileScn").start()
                            }
                            else if (PermissionHelper.hasStoragePermission(context) && UtilsCommon.canWriteExternalStorage()) {
                                var insertedUri: Uri? = null
                                try {
                                    val filenamePrefix = "PhotoLab" + MediaStoreHelper.generateFileTimestamp()
                                    // Gives names such as PhotoLab followed by the timestamp and
                                    // .jpg, stored under DCIM/PhotoLab.
                                    val destFileName = "$filenamePrefix.jpg"
                                    val destDir = Environment.DIRECTORY_DCIM + "/PhotoLab"
                                    insertedUri = MediaStoreHelper.insertMediaFile(context.contentResolver, file, destFileName, destDir)
                                    file.delete() // delete original file, because it has been moved to external storage
                                }
                                catch (e: Throwable) {
                                    AnalyticsUtils.reportException(e, context)
                                    e.printStackTrace()
                                }
                                if (insertedUri != null)
                                    contentUri = insertedUri
                            }

                            val recentImageSource = RecentImageSource.getInstance(context)
                            // Keeps one recent entry per uri: an existing one gets a fresh date instead.
                            if (!recentImageSource.insertRemote(contentUri, null, null))
                                recentImageSource.recordChosen(contentUri, null)
                            // The model wraps only the final uri; the other slots of the pair stay
                            // null.
                            CropNRotateModel(ImageUriPair(contentUri, null, null, null))
                        }

                        cropNRotateModel
                    }

                    callback.onResult(model, null)
                } catch (e: CancellationException) {
                    throw e
                } catch (tr: Throwable) {
                    tr.printStackTrace()
                    callback.onResult(null, tr)
                }
            }
        }

        /**
         * Runs in the fragment's lifecycle scope, so the work is cancelled when that lifecycle is
         * destroyed; requireContext throws if the fragment is not attached.
         */
        fun processPhotoForFragment(fragment: Fragment, chosenUri: Uri, requireFace: Boolean,  callback: Callback) {
            val context = fragment.requireContext()
            val lifecycleScope = fragment.lifecycleScope
            processPhoto(context, lifecycleScope, chosenUri, requireFace, callback)
        }

        /**
         * Returns true only when detection ran and found no face; a detector error returns false,
         * so a failing detector never rejects a photo.
         */
        private fun hasNoFace(context: Context, uri: Uri): Boolean {

            var faceFound = false

            try {

                Log.i(TAG, "start face detector")

                faceFound = FaceFinderService.hasFaceInUri(context, uri, null)

                Log.i(TAG, "face detector finished - faceFound=$faceFound")
            }
            catch (e: Throwable) {

                Log.e(TAG, "face detector failed", e)

                AnalyticsUtils.reportException(e, context)

                return false
            }

            return !faceFound
        }
    }
}
