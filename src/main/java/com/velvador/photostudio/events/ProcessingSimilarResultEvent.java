/*
 * Session event holding a list of similar contents. The list reference is stored as given, not
 * copied, so later changes to it are visible through the event.
 */
package com.velvador.photostudio.events;

import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class ProcessingSimilarResultEvent extends BaseEvent {

    static {
        UtilsCommon.getTag(ProcessingSimilarResultEvent.class.getSimpleName());
    }

    public final List<TypedContent> similarContents;

    public ProcessingSimilarResultEvent(double sessionId,
                                        List<TypedContent> similarContents,
                                        String template,
                                        CropNRotateModel[] contents) {
        super(sessionId);
        this.similarContents = similarContents;
    }
}
