/*
 * Handles the result of a preparation step for one postprocessing choice in
 * PostprocessingActivity. Null results, and results from another session, are dropped; false shows
 * an error and sends the user back to the main screen or the photo chooser. On true the last
 * result is saved and a cached result for the effect is reused unless reprocessing is forced.
 * Otherwise, with the network up, it either opens the multi-photo chooser for a multi-template
 * without models, or selects the position, logs a before-apply analytics event and starts
 * OpeProcessor.
 */
package unnamed;

import android.content.Intent;
import android.graphics.RectF;
import android.widget.ImageView;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudio.models.ResultInfo;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.models.neuroport.NeuroPortraitStyleModel;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;

public final class PostprocessingStepCallback implements KtUtils.OnPostExecute {

    public final PostprocessingActivity activity;
    /**
     * The session this step was started for; it is compared with activity.mSessionId so that
     * results arriving for another session are ignored.
     */
    public final double sessionId;
    public final ResultInfo.PostprocessingPosition position;
    /**
     * When true, a cached result for the effect is skipped and processing runs again.
     */
    public final boolean forceReprocess;
    public final TemplateModel template;
    /**
     * Models chosen for a multi-template; when empty, the user is sent to the multi-photo chooser
     * before any processing.
     */
    public final CropNRotateModel[] models;
    /**
     * Used only when the multi-photo chooser is opened.
     */
    public final ImageView imageView;

    public PostprocessingStepCallback(
            PostprocessingActivity activity,
            double sessionId,
            ResultInfo.PostprocessingPosition position,
            boolean forceReprocess,
            TemplateModel template,
            CropNRotateModel[] models,
            ImageView imageView) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.position = position;
        this.forceReprocess = forceReprocess;
        this.template = template;
        this.models = models;
        this.imageView = imageView;
    }

    @Override
    public final void onResult(Object result) {
        PostprocessingActivity activity = this.activity;
        double sessionId = this.sessionId;
        ResultInfo.PostprocessingPosition position = this.position;
        boolean forceReprocess = this.forceReprocess;
        TemplateModel template = this.template;
        CropNRotateModel[] models = this.models;
        ImageView imageView = this.imageView;
        Boolean success = (Boolean) result;
        // Session ids are compared exactly as doubles; a null result counts as no outcome and is
        // dropped just like a mismatched session.
        if (sessionId != activity.mSessionId || success == null) {
            return;
        }
        // On failure, constructor templates return to the main screen and other templates to the
        // photo chooser for the same template; then this activity finishes.
        if (!success) {
            AppHelpers.showError(activity, PostprocessingActivity.TAG, new FileNotFoundException());
            Intent intent;
            TemplateModel mTemplateModel = activity.mTemplateModel;
            if (mTemplateModel instanceof ConstructorModel) {
                intent = MainActivity.createMainIntent(activity);
            } else {
                intent = NewPhotoChooserActivity.createIntent(activity, mTemplateModel);
            }
            intent.addFlags(67108864);
            activity.startActivity(intent);
            activity.finish();
            return;
        }
        // saveLastResult runs before the cached and fresh branches split, so both of them keep the
        // previous result.
        activity.saveLastResult();
        // Results are cached per effectLegacyId; a hit needs no network and starts no processing.
        ProcessingResultEvent event = activity.mPostprocessingResults.get(position.effectLegacyId);
        boolean cached = event != null;
        if (cached && !forceReprocess) {
            activity.mResultInfo.select(position, event);
            // Clearing the progress event marks that nothing is being processed for the selected
            // cached result.
            activity.mProcessingProgressEvent = null;

            if (!UtilsCommon.isActivityDead(activity)) {
                activity.showCurrentFragment();
            }
        } else {
            // Without a network a toast is shown and the method returns before select, so the
            // current selection stays as it was.
            if (!UtilsCommon.isNetworkAvailable(activity)) {
                Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
                return;
            }

            ProcessingResultEvent mainProcessingResult = activity.mResultInfo.mainProcessingResult;
            // A multi-template with no models needs an input image first: one model is built and
            // handed to the multi-photo chooser instead of processing.
            if (template.isMultiTemplate() && UtilsCommon.isEmpty(models)) {
                CropNRotateModel model;
                // With no remote URI on the main result and a constructor template, the first
                // original model's image and crop are reused; otherwise the model is built from
                // the main result's URIs and the next step's alternate masks.
                if (UtilsCommon.isEmptyUri(mainProcessingResult.remoteUri) && activity.mTemplateModel instanceof ConstructorModel) {
                    // Multi-constructor. Put an original Uri here
                    ConstructorModel constructorModel = (ConstructorModel) activity.mTemplateModel;
                    // Requires at least one original model, since indexing 0 throws on an empty
                    // array.
                    CropNRotateModel[] originalModels = constructorModel.getOriginalModels();
                    model = new CropNRotateModel(
                            originalModels[0].uriPair,
                            originalModels[0].cropNRotate,
                            false,
                            false);
                    model.setLocked(true);
                } else {
                    HashMap<String, String> altMasks = EditableMask.getNextStepAltMasks(mainProcessingResult);
                    model = new CropNRotateModel(
                            new ImageUriPair(mainProcessingResult.remoteUri, mainProcessingResult.localUri,
                                    mainProcessingResult.remoteUri, null),
                            new CropNRotateBase(), true, false, altMasks);
                    // The crop rectangle runs from 0 to 1 on both axes.
                    model.cropNRotate.cropRect = new RectF(0f, 0f, 1f, 1f);
                }
                activity.startMultiPhotoChooser(position, new CropNRotateModel[] {model}, forceReprocess, imageView);
                // Returning here means no analytics event is logged and OpeProcessor is not
                // started on this path.
                activity.markLaunched();
                return;
            }

            activity.mResultInfo.select(position);
            // A PREPARING progress event with both counts at 0 records that processing has begun
            // for this session.
            activity.mProcessingProgressEvent = new ProcessingProgressEvent(sessionId, ProcessingProgressState.PREPARING, 0, 0);

            String tabLegacyId;
            // Effect and constructor kinds log the position's own tab id; every other kind logs
            // the GIF kind name in lower case, so GIF becomes "gif".
            if (Postprocessing.Kind.EFFECTS.equals(activity.mPostprocessingKind)
                    || Postprocessing.Kind.CONSTRUCTOR_EFFECTS.equals(activity.mPostprocessingKind)
                    || Postprocessing.Kind.CONSTRUCTOR_ALL.equals(activity.mPostprocessingKind)) {
                tabLegacyId = position.getAnalyticsTabLegacyId();
            } else {
                tabLegacyId = Postprocessing.Kind.GIF.name().toLowerCase(Locale.US);
            }
            // Constructor templates, neuro-portrait styles and all other templates each log a
            // different before-apply event; the first test checks the activity's template, the
            // second this step's template.
            if (activity.mTemplateModel instanceof ConstructorModel) {
                AnalyticsEvent.logConstructBeforeApply(activity, position.effectLegacyId,
                        ((ConstructorModel) activity.mTemplateModel).getAnalyticsActiveIndex(),
                        tabLegacyId,
                        ((ConstructorModel) activity.mTemplateModel).getAnalyticsMaxStepsIndex(),
                        activity.mResultInfo.getLastResultEvent(), null);
            } else if (template instanceof NeuroPortraitStyleModel) {
                AnalyticsEvent.logNeuroPortraitStyleBeforeApply(activity, template.getProcessingLegacyId(), ((NeuroPortraitStyleModel)template).mComboId);
            } else {
                String templateLegacyId = activity.mTemplateModel.getProcessingLegacyId();
                String effectLegacyId = position.effectLegacyId;
                int effectPosition = position.effectPosition;
                AnalyticsEvent.PostprocessingSourceType sourceType = activity.mTemplateModel instanceof CompositionModel
                        ? AnalyticsEvent.PostprocessingSourceType.COMBO
                        : AnalyticsEvent.PostprocessingSourceType.FX;
                // Requires a last result event; its trackingInfo is sent with the event.
                String trackingInfo = activity.mResultInfo.getLastResultEvent().trackingInfo;
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
                EventParams.Builder builder = EventParams.builder();
                StringUtils.addTwoParams(templateLegacyId, builder, "templateLegacyId", effectLegacyId,
                        "postprocessingTemplateLegacyId");
                // The index is stored as a string, so position 3 is sent as "3".
                builder.getParams().values.put("postprocessingIndex", Integer.toString(effectPosition));
                builder.add("tabLegacyId", AnalyticsEvent.toAnalyticsValue(tabLegacyId));
                builder.add("type", sourceType.value);
                builder.add("trackingInfo", trackingInfo);
                builder.add("adProcessingNumber", null);
                manager.sendEvent("postprocessing_filter_effect_before_apply", builder.getParams(), false);
            }

            // Single templates pass null models and multi-templates pass this step's models; in a
            // neuro-portrait session, the main result's pending models replace either choice.
            CropNRotateModel[] finalModels;
            if (template.isMultiTemplate()) {
                finalModels = models;
            } else {
                finalModels = null;
            }
            if (activity.isNeuroPortraitSession()) {
                finalModels = activity.mResultInfo.mainProcessingResult.getPendingModels()
                        .toArray(new CropNRotateModel[0]);
            }
            // activity.mSessionId is used here; it equals sessionId because of the session check
            // at the top of this method.
            OpeProcessor.startWithResult(activity, activity.mSessionId,
                    template, activity.mTemplateModel, activity.mResultInfo.mainProcessingResult,
                    false, finalModels);

            // The fragment is refreshed after the selection and the progress event are set, and
            // only while the activity is alive.
            if (!UtilsCommon.isActivityDead(activity)) {
                activity.showCurrentFragment();
            }
        }
    }

}
