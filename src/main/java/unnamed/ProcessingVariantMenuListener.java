/*
 * Handles toolbar menu clicks in the processing variant dialog, and only the edit_mask item is
 * handled. Inside the mask editor it cancels the dialog. Elsewhere it builds an image result from
 * the processor state's steps, padded with any trailing template steps. It then logs the editor
 * opening and starts the mask editor for a result with request code 7126.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.velvador.photostudio.activities.EditMaskActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.ProcessingVariantDialogFragment;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.UUID;

public final class ProcessingVariantMenuListener implements Toolbar.OnMenuItemClickListener {

    public final ProcessingVariantDialogFragment dialogFragment;
    public final ToolbarActivity activity;

    public ProcessingVariantMenuListener(ProcessingVariantDialogFragment dialogFragment, ToolbarActivity activity) {
        this.dialogFragment = dialogFragment;
        this.activity = activity;
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ProcessingVariantDialogFragment f = dialogFragment;
        ToolbarActivity act = activity;

        // Returns false, leaving the click unhandled, once the fragment is dead.
        if (UtilsCommon.isDead(f)) {
            return false;
        }

        final int itemId = item.getItemId();

        if (itemId == R.id.edit_mask) {
            // Already in the mask editor, so the dialog is cancelled instead of opening another
            // editor. False is still returned.
            if (act instanceof EditMaskActivity) {
                if (!UtilsCommon.isDead(f)) {
                    final Dialog dialog = f.getDialog();
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }

                return false;
            }

            // A copy, so appending template steps leaves processorState.compositionSteps
            // unchanged.
            final ArrayList<CompositionStep> draftSteps = new ArrayList<>(f.processorState.compositionSteps);
            // Append the template's steps that are missing from the state's steps
            final TemplateModel template = f.processorState.templateModel;
            if (template instanceof CompositionModel) {
                final CompositionModel composition = (CompositionModel) template;
                final ArrayList<CompositionStep> templateSteps = composition.templateModels;
                // Steps are matched by position only. For example, with 2 state steps and 5
                // template steps, template steps at indexes 2, 3 and 4 are appended. A template
                // with no more steps than the state adds none.
                if (templateSteps.size() > draftSteps.size()) {
                    for (int i = draftSteps.size(); i < templateSteps.size(); i++) {
                        draftSteps.add(templateSteps.get(i));
                    }
                }
            }

            // Image result with the stub URI and a fresh random id, carrying the merged steps.
            final ProcessingResultEvent processingResult = new ProcessingResultEvent(
                    BaseEvent.nextRandom(),
                    ProcessingResultEvent.Kind.IMAGE,
                    CropNRotateModel.RESULT_STUB_URI,
                    null,
                    UUID.randomUUID().toString(),
                    draftSteps,
                    0
            );

            AnalyticsEvent.logMaskEditorOpened(act, "variants");

            Intent intent = EditMaskActivity.newIntent(act, processingResult, f.processorState.templateModel, null, null);
            ToolbarActivity.withThemeExtra(act, intent);
            // Started from the fragment, so the result for code 7126 is delivered to the
            // fragment's onActivityResult.
            f.startActivityForResult(intent, 7126);

            // Returning true marks the item as consumed.
            return true;
        }

        return false;
    }
}
