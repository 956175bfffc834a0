/*
 * Confirmation dialog that builds a ConstructorModel from a processing result and a template, then
 * opens ConstructorActivity with that model. onCreateDialog reads the result event, the template
 * and the optional collage extras from the arguments into fields. It also wires OK to
 * EditComboClickListener and Cancel to DismissClickListener. editCombo builds the model on the IO
 * dispatcher, logs that the combo builder was opened and starts the activity. It then dismisses
 * the dialog whatever the outcome. onDestroy may enqueue a postprocessing cache cleanup, depending
 * on the state of job.
 */
package com.velvador.photostudio.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvador.photostudio.activities.ConstructorActivity
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.models.ConstructorModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.services.PostprocessingCacheCleanerService
import com.velvador.photostudio.utils.CoroutineOrThread
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import unnamed.DismissClickListener
import unnamed.EditComboClickListener

class EditComboDialogFragment
    : BaseDialogFragment() {
    // Filled only in onCreateDialog from the arguments, and must be set before editCombo reads it.
    lateinit var resultEvent: ProcessingResultEvent
    lateinit var templateModel: TemplateModel
    // Not assigned in this class; onDestroy only checks its state.
    var job: Job? = null
    var collageExtras: Bundle? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments
        // Without the result event, the fragment dismisses itself and returns the base dialog,
        // leaving the lateinit fields unset.
        if (arguments == null ||
            !arguments.containsKey(ProcessingResultEvent.className)) {
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }
        // The !! throws if the key holds null. The template is also required, while the collage
        // extras may be null.
        resultEvent = arguments.getParcelable(ProcessingResultEvent.className)!!
        templateModel = arguments.getParcelable(TemplateModel.EXTRA)!!
        collageExtras = arguments.getParcelable("EXTRA_COLLAGE")
        val context = requireContext()
        // Inflated with a null root and attachToRoot false; the dialog attaches the view through
        // setView.
        val inflateView = LayoutInflater.from(context)
            .inflate(R.layout.edit_combo_dialog, null, false)
        val dialogBuilder = MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
            .setView(inflateView)
        val bOk = inflateView.findViewById<View>(android.R.id.button1)
        val bCancel = inflateView.findViewById<View>(android.R.id.button2)
        val progressBar = inflateView.findViewById<ProgressBar>(android.R.id.progress)
        AppHelpers.tintProgressBar(progressBar)
        bOk.setOnClickListener(EditComboClickListener(
            this,
            bOk,
            bCancel,
            progressBar
        ))
        bCancel.setOnClickListener(DismissClickListener(
            this
        ))
        return dialogBuilder.create()
    }

    suspend fun editCombo() {
        try {
            // Model construction runs on the IO dispatcher, and CoroutineOrThread wraps the
            // coroutine scope of this withContext block.
            val constructorModel = withContext(Dispatchers.IO) {
                ConstructorModel(
                    requireContext(),
                    templateModel,
                    resultEvent,
                    collageExtras,
                    CoroutineOrThread(this)
                )
            }
            // requireActivity throws if the fragment is detached, and the Throwable catch below
            // turns that into a toast.
            val activity = requireActivity()
            AnalyticsEvent.logComboBuilderOpened(
                activity,
                "result_screen",
                templateModel.id
            )
            val intent = ConstructorActivity.getActivityIntent(activity)
            intent.putExtras(Bundle().also { it.putParcelable(TemplateModel.EXTRA, constructorModel) })
            ToolbarActivity.withThemeExtra(activity, intent)
            activity.startActivity(intent)
        } catch (e: InterruptedException) {
            // interrupted while building the model: just close the dialog
        } catch (e: Throwable) {
            e.printStackTrace()
            // The toast is skipped for a dead fragment, where requireContext could throw.
            if (!UtilsCommon.isDead(this)) {
                ErrorHandler.showErrorToast(requireContext(), e)
            }
        }
        // Reached after success and after either caught exception, so the dialog closes in every
        // handled case.
        dismissAllowingStateLoss()
    }

    override fun onDestroy() {
        // Cleanup is enqueued only when a job exists and it is neither cancelled nor completed.
        // requireContext still works here because onDestroy comes before onDetach.
        job?.takeIf { !it.isCancelled && !it.isCompleted }
            ?.let { PostprocessingCacheCleanerService
                .enqueueCleanup(requireContext(), null) }
        super.onDestroy()
    }

    companion object {
        @JvmField
        val TAG = KtUtils.getTag2(EditComboDialogFragment::class)
    }
}
