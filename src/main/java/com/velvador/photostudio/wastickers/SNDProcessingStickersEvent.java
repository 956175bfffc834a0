/*
 * Carries the final outcome of a sticker batch: successful results and failures, each keyed by
 * sticker, plus the preprocessed image and the classifier result used. The error constructor
 * describes a batch that failed as a whole. It leaves stickers and results null and puts a single
 * error into errors. The full constructor stores whatever collections it is given.
 */
package com.velvador.photostudio.wastickers;

import androidx.annotation.Nullable;

import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.wastickers.config.WASticker;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SNDProcessingStickersEvent extends BaseEvent {
    public final ArrayList<WASticker> stickers;
    public final HashMap<WASticker, ProcessingResultEvent> results;
    /**
     * A LinkedHashMap, so errors come back in the order they were inserted.
     */
    public final LinkedHashMap<WASticker, Throwable> errors;
    public final @Nullable
    WAImage image;
    public final @Nullable String classifierResult;
    static {
        UtilsCommon.getTag(SNDProcessingStickersEvent.class.getSimpleName());
    }
    /**
     * Error constructor
     */
    public SNDProcessingStickersEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.results = null;
        this.stickers = null;
        this.errors = new LinkedHashMap<>(1);
        // The error is keyed by a newly constructed WASticker because the failure belongs to no
        // particular input sticker; readers must expect null stickers and results here.
        this.errors.put(new WASticker(), error);
        this.image = null;
        this.classifierResult = null;
    }
    public SNDProcessingStickersEvent(double sessionId, ArrayList<WASticker> stickers, HashMap<WASticker, ProcessingResultEvent> results, LinkedHashMap<WASticker, Throwable> errors, @Nullable WAImage image, @Nullable final String classifierResult) {
        super(sessionId);
        // The collections are kept by reference, not copied, so later changes made by the caller
        // show through this event.
        this.stickers = stickers;
        this.results = results;
        this.errors = errors;
        this.image = image;
        this.classifierResult = classifierResult;
    }
}
