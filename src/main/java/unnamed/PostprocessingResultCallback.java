/*
 * Receives the outcome of applying a postprocessing effect on the result screen. A null value
 * means failure: the error is shown, the photo chooser is started for the activity's template, and
 * the result activity finishes. Otherwise it measures the time since startTime, records the
 * selected effect's legacy id on the activity, and logs a "postprocessing_filter_done" event. It
 * then clears the pending return fields and stores the new result event. In both cases
 * showResultWhenResumed is called last.
 */
package unnamed;

import android.content.Intent;
import com.velvador.photostudio.activities.ToolbarActivity;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.livedata.StatedData;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.ResultInfo;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;

import java.util.Locale;
import java.util.Objects;

public final class PostprocessingResultCallback implements KtUtils.OnPostExecute<StatedData<ProcessingResultEvent>> {
    public final ResultActivity activity;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis at the start; processingTime is the
     * difference at completion.
     */
    public final long startTime;
    public final ResultInfo resultInfo;
    public final Postprocessing.Kind postprocessingKind;

    public PostprocessingResultCallback(ResultActivity activity,
                                         long startTime,
                                         ResultInfo resultInfo,
                                         Postprocessing.Kind postprocessingKind) {
        this.activity = activity;
        this.startTime = startTime;
        this.resultInfo = resultInfo;
        this.postprocessingKind = postprocessingKind;
    }

    @Override
    public final void onResult(StatedData<ProcessingResultEvent> arg) {
        ResultActivity activity = this.activity;
        long startTime = this.startTime;
        ResultInfo resultInfo = this.resultInfo;
        Postprocessing.Kind postprocessingKind = this.postprocessingKind;
        StatedData<ProcessingResultEvent> data = arg;
        Objects.requireNonNull(activity);
        ProcessingResultEvent resultEvent = data.getValue();
        // Only the value decides the branch; the error is read just to show it.
        if (resultEvent == null) {
            // Processing failed: report the error and go back to the photo chooser
            AppHelpers.showError(activity.getApplicationContext(), ResultActivity.TAG, data.getError());
            Intent intent = NewPhotoChooserActivity.createIntent(activity, activity.mTemplate);
            ToolbarActivity.withThemeExtra(activity, intent);
            // With FLAG_ACTIVITY_CLEAR_TOP, a chooser already in the back stack is brought forward
            // and the activities above it are cleared, instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        } else {
            // For example, a start at 1000 ms and completion at 3500 ms gives processingTime 2500,
            // logged as "2500".
            long processingTime = System.currentTimeMillis() - startTime;
            ResultInfo.PostprocessingPosition selectedEffectPosition = resultInfo.getSelectedEffectPosition();
            activity.mLastPostprocessingTemplateLegacyId = selectedEffectPosition.effectLegacyId;
            String processingLegacyId = activity.mTemplate.getProcessingLegacyId();
            String effectLegacyId = selectedEffectPosition.effectLegacyId;
            int effectPosition = selectedEffectPosition.effectPosition;
            // EFFECTS reports the selected effect's tab; every other kind, not only GIF, logs
            // "gif".
            String tabLegacyId = postprocessingKind == Postprocessing.Kind.EFFECTS
                    ? selectedEffectPosition.getAnalyticsTabLegacyId()
                    : Postprocessing.Kind.GIF.name().toLowerCase(Locale.US);
            // A CompositionModel template is logged as COMBO, and every other template as FX.
            AnalyticsEvent.PostprocessingSourceType type = activity.mTemplate instanceof CompositionModel
                    ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX;
            // This is dereferenced without a check, so resultInfo must already hold a last result
            // event.
            String trackingInfo = resultInfo.getLastResultEvent().trackingInfo;
            String tag = AnalyticsEvent.TAG;
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
            EventParams.Builder builder = EventParams.builder();
            StringUtils.addTwoParams(processingLegacyId, builder, "templateLegacyId", effectLegacyId,
                    "postprocessingTemplateLegacyId");
            // Numbers are stored as strings, e.g. effectPosition 3 becomes "3".
            builder.getParams().values.put("postprocessingIndex", Integer.toString(effectPosition));
            builder.getParams().values.put("processingTime", Long.toString(processingTime));
            builder.putObject("tabLegacyId", AnalyticsEvent.toAnalyticsValue(tabLegacyId));
            builder.putObject("type", type.value);
            builder.putObject("trackingInfo", trackingInfo);
            manager.sendEvent("postprocessing_filter_done", builder.getParams(), false);
            // Pending return fields are cleared and the new event is stored before
            // showResultWhenResumed runs below.
            activity.mReturnResultInfo = null;
            activity.mReturnPostprocessingKind = null;
            activity.mResultEvent = resultEvent;
        }
        // Runs on both paths, including after finish() on the failure path.
        activity.showResultWhenResumed();
    }
}
