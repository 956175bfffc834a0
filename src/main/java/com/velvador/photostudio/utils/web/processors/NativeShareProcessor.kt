/*
 * Handles the "nativeShare" web action by reading share parameters from the action URI, validating
 * them and building a WebShareData. If exactly one provider resolves to one share target, or the
 * provider is 0, it shares directly through a WebShareProcessor. Otherwise it opens a share
 * activity through an activity-result launcher. Both paths end in sendShareResult, which queues a
 * call to the page's callback function with result 1 or 0. The callback name is kept in a field
 * and saved and restored through SavedStateHelper, so a result that arrives after the host is
 * recreated still reaches the page.
 */
package com.velvador.photostudio.utils.web.processors

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.photostudio.activities.WebShareActivity
import com.velvador.photostudio.activities.portrait.WebShareActivityPortrait
import com.velvador.photostudio.events.BaseEvent
import com.velvador.photostudio.events.ProcessingResultEvent.Kind
import com.velvador.photostudio.models.WebShareData
import com.velvador.photostudio.models.WebShareIgData
import com.velvador.photostudio.models.WebShareSnapchatData
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.PermissionHelper
import com.velvador.photostudio.utils.`ShareHelper$IgShareTo` as IgShareTo
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment
import com.velvador.photostudio.utils.lifecycle.SavedStateHelper
import com.velvador.photostudio.utils.web.JsController
import com.velvador.photostudio.utils.web.WebActionUriParser
import com.velvador.photostudio.utils.web.WebShareProcessor
import com.velvador.stickers.utils.UtilsCommon
import java.util.Locale

class NativeShareProcessor(
    private val activityOrFragment: ActivityOrFragment,
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController
) : SavedStateHelper(activityOrFragment, LOG_TAG), WebActionUriParser.ActionProcessor {
    /**
     * The JS function name taken from "func". It is set on every nativeShare action and read by
     * sendShareResult, so a newer action replaces the target of any pending result. It is
     * persisted under the key "func".
     */
    private var callbackFunc: String? = null
    /**
     * The processor used for the current direct share. It is replaced on each direct share.
     */
    private var shareProcessor: WebShareProcessor? = null

    private val permissionHelper = PermissionHelper(activityOrFragment)
    
    /**
     * Registered when the object is constructed, because activity-result launchers must be
     * registered before the host starts. RESULT_OK maps to success; any other code, including the
     * user backing out, maps to failure.
     */
    private val shareLauncher = activityOrFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        sendShareResult(it.resultCode == Activity.RESULT_OK)
    }
    
    /**
     * Direct shares report only success through this callback.
     */
    private val shareCallback = WebShareProcessor.OnShareCallback { sendShareResult(true) }


    override fun saveState(): Bundle {
        val bundle = Bundle()
        bundle.putString("func", callbackFunc)
        return bundle
    }

    override fun restoreState(savedState: Bundle) {
        callbackFunc = savedState.getString("func")
    }

    override fun process(action: String, uri: Uri): Boolean {
        if (action == "nativeShare") {
            // After state is saved, the host must not launch activities, so the action is consumed
            // and returns true without any callback to the page.
            if (activityOrFragment.isStateSaved()) {
                return true
            }
            // Stored before validation so that error reports and later results use this request's
            // function.
            callbackFunc = uri.getQueryParameter("func")
            val urlString = uri.getQueryParameter("url")
            val imageUrlString = uri.getQueryParameter("imageUrl")
            val providers = uri.getQueryParameter("providers")
            val shareHashtag = uri.getQueryParameter("hashtag")
            val closeAfterShareStr = uri.getQueryParameter("close_after_share")
            val noSoundStr = uri.getQueryParameter("no_sound")
            val autoSaveStr = uri.getQueryParameter("autosave")
            val igDirectStr = uri.getQueryParameter("ig_direct")
            val igShareToStr = uri.getQueryParameter("ig_share_to")
            val scStickerUrlString = uri.getQueryParameter("sticker_url")
            val scAttachmentUrlString = uri.getQueryParameter("attachment_url")
            val scCaptionText = uri.getQueryParameter("caption_text")
            val scStickerPosXString = uri.getQueryParameter("sc_sticker_posx")
            val scStickerPosYString = uri.getQueryParameter("sc_sticker_posy")
            val scStickerRotationString = uri.getQueryParameter("sc_sticker_rotation")
            val scStickerWidthString = uri.getQueryParameter("sc_sticker_width")
            val scStickerHeightString = uri.getQueryParameter("sc_sticker_height")

            // A request without a callback function is rejected through the else branch, with a
            // null func.
            if (!TextUtils.isEmpty(callbackFunc)) {
                // providers must be a bracketed list such as "[1, 5]". A length under 3 rejects
                // "[]".
                if (providers == null || providers.length < 3 || !providers.startsWith("[") || !providers.endsWith(
                        "]"
                    )
                ) {
                    actionCallBack.onError(uri, callbackFunc, "Invalid providers", null)
                    return true
                }

                // Brackets and spaces are stripped, so "[1, 5]" becomes "1,5" before parsing. A
                // null result never matches the single-provider checks below.
                val providerIds: IntArray? =
                    UtilsCommon.parseInts(providers.substring(1, providers.length - 1).replace(" ", ""), ',')

                // provider 11 alone may be shared without url and imageUrl
                if (TextUtils.isEmpty(urlString) && TextUtils.isEmpty(imageUrlString) &&
                    !(providerIds != null && providerIds.size == 1 && providerIds[0] == 11)
                ) {
                    actionCallBack.onError(uri, callbackFunc, "url or imageUrl must have a value", null)
                    return true
                }
                val url = if (urlString == null) null else Uri.parse(urlString)
                val imageUrl = if (imageUrlString == null) null else Uri.parse(imageUrlString)

                // A fixed default hashtag is used when none is supplied.
                val hashtag = shareHashtag ?: "#photolab"

                // Flags accept only "1" or "0", and an empty value means the default. ig_direct
                // defaults to true; the other flags default to false.
                val closeAfterShare = parseBoolean(closeAfterShareStr, false, uri, "close_after_share parse error")
                val noSound = parseBoolean(noSoundStr, false, uri, "no_sound parse error")
                val autoSave = parseBoolean(autoSaveStr, false, uri, "autoSave parse error")
                val igDirect = parseBoolean(igDirectStr, true, uri, "ig_direct parse error")

                // Spaces are removed before splitting, so " a | b " splits into "a" and "b".
                val igShareToValue = igShareToStr?.replace(" ", "")
                var igShareTo: Array<String>? = null

                // Each entry is lowercased, and any entry not equal to the Feed, Stories or Direct
                // value is dropped. Duplicates are kept once and the first-seen order is
                // preserved. If nothing remains, igShareTo stays null.
                if (!TextUtils.isEmpty(igShareToValue)) {
                    try {
                        val igStringsArray: Array<String> =
                            if (UtilsCommon.contains(igShareToValue!!, '|')) {
                                igShareToValue.split("|").toTypedArray()
                            } else {
                                arrayOf(
                                    igShareToValue
                                )
                            }
                        val igStrings: MutableList<String> = ArrayList<String>(
                            3
                        )
                        for (ig in igStringsArray) {
                            if (TextUtils.isEmpty(ig)) {
                                continue
                            }
                            val igLower = ig.lowercase(Locale.US)
                            if ((IgShareTo.Feed.value != igLower) && (IgShareTo.Stories.value != igLower) && (IgShareTo.Direct.value != igLower)) {
                                continue
                            }
                            if (!igStrings.contains(igLower)) {
                                igStrings.add(igLower)
                            }
                        }
                        if (igStrings.size > 0) {
                            igShareTo = igStrings.toTypedArray()
                        }
                    } catch (t: Throwable) {
                        // Any throwable raised while parsing is reported as an invalid ig_share_to
                        // and ends the action.
                        actionCallBack.onError(uri, callbackFunc, "Invalid ig_share_to", t)
                        return true
                    }
                }

                // Sticker values are optional. Text that is not a number reports an error and
                // gives null, but the share still goes ahead.
                val scStickerPosX = parseDouble(scStickerPosXString, null, uri, "sc_sticker_posx parse error")
                val scStickerPosY = parseDouble(scStickerPosYString, null, uri, "sc_sticker_posy parse error")
                val scStickerRotation = parseDouble(scStickerRotationString, null, uri, "sc_sticker_rotation parse error")
                val scStickerWidth = parseDouble(scStickerWidthString, null, uri, "sc_sticker_width parse error")
                val scStickerHeight = parseDouble(scStickerHeightString, null, uri, "sc_sticker_height parse error")
                
                val igData = WebShareIgData(igDirect, igShareTo)
                val scData = WebShareSnapchatData(
                    scStickerUrlString, scAttachmentUrlString, scCaptionText, scStickerPosX,
                    scStickerPosY, scStickerRotation, scStickerWidth, scStickerHeight
                )
                val shareData = WebShareData(
                    url, imageUrl, providerIds, hashtag, noSound, autoSave,
                    closeAfterShare, igData, scData
                )

                // The direct path needs exactly one provider, that provider must not be 9, and
                // provider 1 additionally needs exactly one ig_share_to target. Every other case,
                // including a null provider list, falls through to the share activity.
                if (providerIds != null && providerIds.size == 1 && providerIds[0] != 9 &&
                    (providerIds[0] != 1 || (igShareTo != null && igShareTo.size == 1))
                ) {

                    val providerId = providerIds[0]
                    // provider 12 accepts only video content
                    if (providerId == 12) {
                        // The kind comes from the imageUrl file extension. A null imageUrl gives a
                        // null kind, which is rejected.
                        val kind: Kind? = uri2Kind(imageUrl)
                        if (kind != Kind.GIF && kind != Kind.VIDEO) {
                            actionCallBack.onError(
                                uri,
                                callbackFunc,
                                "provider TikTok should be used only with video sharing",
                                null
                            )
                            return true
                        }
                    }
                    // Provider 0 needs no component and goes straight to saveAndShare. For any
                    // other provider, the content kinds are worked out and matched against that
                    // provider's share targets on the device.
                    val shareComponents = if (providerId != 0) {
                        val processingKinds =
                            if ((providerIds[0] == 11) && TextUtils.isEmpty(
                                    urlString
                                ) && TextUtils.isEmpty(imageUrlString)
                            ) {
                                // Provider 11 with neither url nor imageUrl is shared as a plain
                                // URL kind.
                                ArrayList<Kind>(listOf(Kind.URL))
                            } else {
                                WebShareProcessor.getProcessingKinds(
                                    urlString, imageUrl
                                )
                            }
                        val shareList = AppHelpers.getFirstProviderShareItems(
                            activityOrFragment.requireContext(),
                            processingKinds, providerIds[0], igShareTo
                        )
                        // If the device has no matching target, failure is reported to the page
                        // and nothing is opened.
                        if (UtilsCommon.isEmpty(shareList)) {
                            sendShareResult(false)
                            return true
                        }
                        shareList
                    } else null

                    // When more than one component matches, control falls through to the share
                    // activity so the user can pick one.
                    if (shareComponents == null || shareComponents.size == 1) {
                        shareProcessor?.detach()
                        // Each direct share gets a fresh processor with a new random session id,
                        // and the earlier processor is detached first.
                        shareProcessor = WebShareProcessor(activityOrFragment, BaseEvent.nextRandom(), shareData, shareCallback, shareComponents?.get(0), null, permissionHelper)
                        
                        if (providerId == 0) {
                            shareProcessor!!.saveAndShare()
                        } else {
                            // With autosave set, the content is saved as well as shared to the
                            // component.
                            if (autoSave) {
                                shareProcessor!!.saveAndShare()
                            }
                            if (shareComponents != null) {
                                val component = shareComponents[0]
                                // A null first component means nothing is shared directly; only
                                // autosave runs, if it is set.
                                if (component != null) {
                                    shareProcessor!!.share(component)
                                }
                            }
                        }
                        return true
                    }
                }
                val context = activityOrFragment.requireContext()
                // The portrait-locked activity is chosen when Utils.shouldHoldPortrait says so.
                val shareActivityClass = if (Utils.shouldHoldPortrait(context)) WebShareActivityPortrait::class.java else WebShareActivity::class.java
                val intent = Intent(context, shareActivityClass)
                intent.putExtra("session_id", BaseEvent.nextRandom())
                intent.putExtra(WebShareData.EXTRA, shareData)
                // The result comes back through shareLauncher, which calls sendShareResult.
                // markLaunched records the launch on the host.
                shareLauncher.launch(activityOrFragment.applyExtraTheme(intent), null)
                activityOrFragment.markLaunched()
                return true
            } else {
                actionCallBack.onError(uri, null, "missing callback func", null)
                return true
            }
        }
        return false
    }

    /**
     * Empty or null input gives null. Input that is not a number reports errorMessage with the
     * exception and also gives null. For example, "12.5" gives 12.5, and "abc" gives an error and
     * null.
     */
    fun parseDouble(value: String?, defaultValue: Double?, uri: Uri, errorMessage: String): Double? {
        if (!TextUtils.isEmpty(value)) {
            try {
                return value!!.toDouble()
            } catch (t: Throwable) {
                actionCallBack.onError(uri, callbackFunc, errorMessage, t)
                t.printStackTrace()
                return null
            }
        }
        return null
    }

    /**
     * "1" gives true and "0" gives false. Empty input gives defaultValue. Any other value, such as
     * "true", reports errorMessage, logs the value with the URI and returns defaultValue.
     */
    fun parseBoolean(value: String?, defaultValue: Boolean, uri: Uri, errorMessage: String): Boolean {
        if (TextUtils.isEmpty(value)) {
            return defaultValue
        }
        var result = defaultValue
        if (value == "1") {
            result = true
        } else if (value == "0") {
            result = false
        } else {
            actionCallBack.onError(uri, callbackFunc, errorMessage, null)
            Log.e(LOG_TAG, "$errorMessage, value=$value, uri=$uri")
        }
        return result
    }

    private fun uri2Kind(imageUri: Uri?): Kind? {
        // A null URI gives a null kind.
        return imageUri?.toString()?.let { Kind.getKindByFileExtension(it) }
    }

    private fun sendShareResult(success: Boolean) {
        if (TextUtils.isEmpty(callbackFunc)) {
            return
        }
        // With callbackFunc "onShare" and a successful share, this queues onShare({"result":1}).
        val error = "$callbackFunc({\"result\":${if (success) "1" else "0"}})"
        jsController.enqueueScript(error)
    }

    companion object {
        private val LOG_TAG = KtUtils.getTag2(NativeShareProcessor::class)
    }
}
