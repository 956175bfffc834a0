/*
 * Runs the steps that follow the save or share of a processed result. shareDownloadedFile picks at
 * most one follow-up prompt (rate-us, resubscribe offer or premium banner), then starts the
 * download through the view model. buildShareFileName and attachShareStream prepare the file name
 * and the EXTRA_STREAM of a share intent. trackShareAnalytics sends a different analytics event
 * depending on the template model's kind. For compositions and ordinary templates, it also reports
 * up to three post-processing steps.
 */
package com.velvador.photostudio.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.doll.DollActivity
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.fragments.RateUsDialogFragment
import com.velvador.photostudio.fragments.ResubscribeDialogFragment
import com.velvador.photostudio.models.AppShareItem
import com.velvador.photostudio.models.Banner
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.ConstructorModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.LocalizedString
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper
import com.velvador.photostudio.services.DownloadViewModel
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.stickers.utils.UtilsCommon
import java.io.File
import unnamed.BannerPostExecute

object ShareActivityHelper {

    @JvmField
    val tag = UtilsCommon.getTag(ShareActivityHelper::class.java.simpleName)

    @JvmStatic
    fun shareDownloadedFile(
        activity: BaseActivity,
        model: DownloadViewModel,
        downloadUri: Uri,
        downloadTrackingInfo: Bundle?,
        isShare: Boolean,
        contentUri: Uri?,
    ) {
        // Set once the rate-us prompt is shown, so the resubscribe and premium offers are skipped
        // in this call.
        var prepostAdvertShowed = false
        val applicationContext = activity.applicationContext
        // на 2 постдаунлоад только 1 окно
        if (!UtilsCommon.isDead(activity)) {
            // The post-increment runs only when rate-us alerts are enabled, and the test passes
            // only on the call that finds the counter at 1.
            if (Settings.isShowRateUsAlert(activity) && RateUsDialogFragment.reviewPromptVersion++ == 1) {
                val versionCode = RateUsDialogFragment.Companion.getVersionCode(activity)
                val preferences = activity.getPreferences(Context.MODE_PRIVATE)
                // Показываем диалог, только если текущая версия программы ещё не сохранена
                if (preferences.getInt(RateUsDialogFragment.TAG, 0) < versionCode) {
                    val time = System.currentTimeMillis()
                    val lastRateTime = preferences.getLong("last_rate_time", 0)
                    // The second clause also lets the prompt through when the stored time lies in
                    // the future, e.g. after the device clock moved back; a stored 0 always passes
                    // the first clause.
                    if (lastRateTime + RateUsDialogFragment.fourteenDaysMillis <= time || lastRateTime >= time) {
                        val lastShowTime = preferences.getLong("last_show_rate_time", 0)
                        // The same window rule applies to the last show time, with a three-day gap
                        // instead of fourteen.
                        if (lastShowTime + RateUsDialogFragment.threeDaysMillis <= time || lastShowTime >= time) {
                            // устанавливаем время последнего показа информационного экрана
                            preferences.edit()
                                .putLong("last_show_rate_time", time)
                                .apply()
                            if (Settings.isShowGoogleRateUsDialog(activity)) {
                                RateUsDialogFragment.Companion.showGooglePlayReview(activity, null)
                            } else {
                                val shareDialog = RateUsDialogFragment()
                                Utils.showDialogFragment(
                                    activity.supportFragmentManager,
                                    shareDialog,
                                    RateUsDialogFragment.TAG
                                )
                            }
                            prepostAdvertShowed = true
                        }
                    }
                }
            }
        }
        var isPremiumOfferShowed = false
        var isResubscribeOfferShowed = false
        // The download counter is increased only for plain downloads with no rate-us prompt;
        // resubscribe is checked first, and the premium banner only when resubscribe is not due.
        if (!prepostAdvertShowed && !isShare) {
            val downloadSession = Settings.increaseDownloadCounter(applicationContext)
            isResubscribeOfferShowed = Settings.isShowResubscribePostdownload(
                applicationContext,
                downloadSession
            )
            if (!isResubscribeOfferShowed) {
                isPremiumOfferShowed = Settings.isShowPostdownloadGoProBanner(
                    applicationContext,
                    downloadSession
                )
            }
        }
        // The third argument is false whenever the premium banner is due or this is a share.
        model.startDownload(
            downloadUri,
            downloadTrackingInfo,
            !isPremiumOfferShowed && !isShare,
            isShare,
            contentUri
        )
        if (isResubscribeOfferShowed) {
            ResubscribeDialogFragment.show(activity)
        } else if (isPremiumOfferShowed) {
            val banner = Banner("postdownload", applicationContext)
            // The banner's activity check runs off the main thread and is tied to the activity's
            // lifecycle; BannerPostExecute handles its result.
            KtUtils.executeAsyncOnLifecycle("isActivePostdownload",
                activity, {
                    banner.isActiveToShow(
                        applicationContext
                    )
                }, BannerPostExecute(activity, applicationContext, banner))
        }
    }

    @JvmStatic
    fun buildShareFileName(
        templateModel: TemplateModel, fileType: ProcessingResultEvent.Kind
    ): String {
        val ext: String
        if (fileType === ProcessingResultEvent.Kind.GIF) {
            ext = ".gif"
        } else if (fileType === ProcessingResultEvent.Kind.VIDEO) {
            ext = ".mp4"
        } else {
            ext = ".jpg"
        }
        // The default-locale title has spaces turned into underscores, all but ASCII letters,
        // digits, "_" and "-" removed, and doubled underscores merged, e.g. "My Cool FX!" gives
        // PhotoLab_My_Cool_FX_<timestamp>.jpg.
        val templateName = LocalizedString.getDefault(templateModel.title)
            .replace(' ', '_')
            .replace("[^A-Za-z0-9_\\-]".toRegex(), "")
            .replace("__",  "_")

        return StringBuilder("PhotoLab_")
            .append(templateName)
            .append("_")
            .append(MediaStoreHelper.generateFileTimestamp())
            .append(ext).toString()
    }

    @JvmStatic
    fun attachShareStream(context: Context, shareIntent: Intent, shareUri: Uri ): Intent {
        val scheme = shareUri.scheme
        // A file-scheme URI is converted through Utils.getFileUri and granted read access on the
        // intent before attaching; other schemes are attached unchanged.
        if ("file" == scheme) {
            val f = File(shareUri.path!!)
            val appContext = context.applicationContext
            val fileUri = Utils.getFileUri(appContext, f)
            Utils.grantReadUriPermissions(appContext, shareIntent, fileUri)
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri)
        }
        return shareIntent
    }

    @JvmStatic
    fun trackShareAnalytics(
        context: Context,
        resolveInfo: ResolveInfo?,
        model: TemplateModel,
        result: ProcessingResultEvent,
        shareDestination: String,
        isPremiumUser: Boolean,
        templateNameForAnalytics: String?,
        compositionSharedId: String?,
        isShare: Boolean?
    ) {
        // Null when no target app was chosen; each branch then falls back to a label:
        // "composition" (or "doll") when isShare is null, otherwise "download".
        val provider = AppShareItem.getPackageNameOrNull(resolveInfo)

        var sendLegacyIdpostProcessing = false

        val isDollTemplate = DollActivity.isDollTemplate(model)
        val isComposition = model is CompositionModel
        val composition = if(isComposition) model as CompositionModel else null

        // Branch order matters: a composition is checked before the doll, constructor and
        // neuro-portrait cases, and anything else takes the last branch.
        if(isComposition) {
            AnalyticsEvent.logSaveAndShare(
                context,
                model.getAnalyticId(),
                provider ?: if (isShare == null) "composition" else "download",
                isPremiumUser,
                shareDestination,
                composition!!.source,
                composition.tag,
                composition.noAdPosition
            )
            // Only the composition branch and the final default branch go on to the
            // post-processing report below.
            sendLegacyIdpostProcessing = true
        } else if(isDollTemplate) {
            AnalyticsEvent.logSaveAndShare(
                context,
                compositionSharedId,
                provider ?: if (isShare == null) "doll" else "download",
                isPremiumUser,
                shareDestination,
                "doll",
                result.trackingInfo,
                UtilsCommon.parseIntSafe(templateNameForAnalytics, 0)
            )
        } else if(model is ConstructorModel) {
            val activeStepIndex = model.getAnalyticsActiveIndex()
            val activeLegacyId = model.getStepLegacyId(activeStepIndex)
            val target = provider ?: if (isShare == null) "composition" else "download"
            // True when no target app was resolved, i.e. the result was saved rather than sent to
            // another app.
            val toDevice = resolveInfo == null
            AnalyticsEvent.logContructSaveShare(
                context,
                activeLegacyId,
                target,
                isPremiumUser,
                toDevice,
                activeStepIndex,
                model.getAnalyticsMaxStepsIndex()
            )
        } else if(NeuroPortraitHelper.isNeuroPortrait(model)) {
            AnalyticsEvent.updateMaxStepIndex(5)
            // The editor-closed event is logged here and the index reset to -1 right after, so the
            // event is sent only while the index differs from -1.
            if(AnalyticsEvent.maxStepIndex != -1) {
                AnalyticsEvent.logNeuroPortraitEditorClosed(context, AnalyticsEvent.maxStepIndex)
                AnalyticsEvent.maxStepIndex = -1
            }
            AnalyticsEvent.logSaveAndShareDone(
                context,
                templateNameForAnalytics,
                provider ?: if (isShare == null) "composition" else "download",
                isPremiumUser,
                "neuro_portraits",
                resolveInfo == null && isShare == true,
                compositionSharedId
            )
        } else {
            AnalyticsEvent.logSaveAndShareDone(
                context,
                model.processingLegacyId,
                provider ?: if (isShare == null) "composition" else "download",
                isPremiumUser,
                shareDestination,
                resolveInfo == null && isShare == true,
                result.trackingInfo
            )
            sendLegacyIdpostProcessing = true
        }



        if(sendLegacyIdpostProcessing) {
            // Steps beyond the composition's template count, or beyond the first step for a single
            // template, are post-processing steps.
            val compositionComplete = composition?.templateModels?.size ?: 1
            val processingComplete = result.steps.size
            val needLogPostprocessing = compositionComplete < processingComplete
            if (needLogPostprocessing) {
                val postprocessingLastThreeItems = 3
                val postprocessingLegacyIds = arrayOfNulls<String>(postprocessingLastThreeItems)
                // Fills ids newest first and stops at the first non-post-processing step; e.g. 2
                // templates and 5 steps give steps[4], steps[3], steps[2]. With 1 template and 2
                // steps, only slot 0 is filled and slots 1 and 2 stay null.
                for (i in 0 until postprocessingLastThreeItems) {
                    val modelIndex = processingComplete - 1 - i
                    if (modelIndex >= compositionComplete) {
                        postprocessingLegacyIds[i] = result.steps[modelIndex].legacyId
                    } else {
                        break
                    }
                }
                val templateLegacyId = model.processingLegacyId
                val provider1 = provider ?: if (isShare == null) "composition" else "download"
                val baseType = if (composition != null) "composition" else "fx"

                AnalyticsEvent.logPostprocessingSaveAndShare(
                    context,
                    templateLegacyId,
                    provider1,
                    baseType,
                    postprocessingLegacyIds[0],
                    postprocessingLegacyIds[1],
                    postprocessingLegacyIds[2]
                )
            }
        }
    }
}
