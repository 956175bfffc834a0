/*
 * Runs a ProcessorState for one template and records the outcome in the inherited result or error
 * field. processorState must be set before processState is called. Without it, or when
 * processOrReport yields an empty uri, the call returns and the task stays unfinished. Otherwise
 * runProcessing supplies the result, and any throwable from either call becomes the error.
 */
package com.velvador.photostudio.services.processing;

import android.net.Uri;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.StringUtils;

public class TemplateProcessingSplitTask extends SplitTask<TemplateModel, ProcessingResultEvent, Throwable> {
    public static final String TAG = UtilsCommon.getTag(TemplateProcessingSplitTask.class.getSimpleName());
    public ProcessorState processorState;

    public TemplateProcessingSplitTask(TemplateModel templateModel) {
        super(templateModel);
    }

    public void processState() {
        ProcessorState runningState = this.processorState;
        if (runningState == null) {
            return;
        }
        try {
            Uri uri = runningState.processOrReport();
            if (UtilsCommon.isEmpty(uri)) {
                return;
            }

            ProcessingResultEvent event = this.processorState.runProcessing();

            setResult(event);
        } catch (Throwable t) {
            setError(t);
        }
    }

    private void setResult(ProcessingResultEvent event) {
        this.result = event;

        String message = "setResult " + key + ": " + event.remoteUri;
    }

    private void setError(Throwable t) {
        this.error = t;

        StringUtils.newBuilder("setError ").append(key).toString();
    }

}
