/*
 * Gathers the result variants checked in each step of the processing variant dialog and logs a
 * smart_effect_selected event with each variant's template name. It then passes the variants,
 * together with the dialog's masks and processor state, to the dialog callback and dismisses the
 * dialog. Nothing happens while the fragment is unavailable or has no callback.
 */
package unnamed;

import android.content.Context;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photo.opeapi.retrofit.ResultVariant;
import com.velvador.photostudio.fragments.ProcessingVariantDialogFragment;
import com.velvador.photostudio.models.ProcessingVariantSelection;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public final class SmartEffectSelectionRunnable implements Runnable {
    public final ProcessingVariantDialogFragment fragment;

    public SmartEffectSelectionRunnable(ProcessingVariantDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        ProcessingVariantDialogFragment fragment = this.fragment;
        if (!UtilsCommon.isFragmentUnavailable(fragment) && fragment.callback != null) {
            ArrayList<ResultVariant> selectedVariants = new ArrayList<>();
            for (ResultVariant.Step mVariantStep : fragment.mVariantSteps) {
                // checked holds indexes into the step's resultVariants list. Variants are added in
                // step order and, within a step, in array order, so checked {2, 0} adds item 2
                // before item 0.
                for (int checked : mVariantStep.checked) {
                    ResultVariant variant = mVariantStep.resultVariants.get(checked);
                    selectedVariants.add(variant);
                    Context context = fragment.requireContext();
                    String templateName = variant.templateName;
                    VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                    EventParams.Builder builder = EventParams.builder();
                    builder.add("template_name", templateName);
                    manager.sendEvent("smart_effect_selected", builder.getParams(), false);
                }
            }

            // The callback is checked again just before use. dismissAllowingStateLoss closes the
            // dialog even after its state was saved.
            if (fragment.callback != null) {
                fragment.callback.onVariantSelected(fragment.processorState, new ProcessingVariantSelection(selectedVariants, fragment.mMasks));
                fragment.dismissAllowingStateLoss();
            }
        }
    }
}
