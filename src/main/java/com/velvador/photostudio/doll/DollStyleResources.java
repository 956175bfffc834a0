/*
 * Immutable pairing of a doll style, the variant chosen for it and that variant's processing
 * result, which stays null until the combo is processed. The style adapter and its DiffUtil
 * callback compare entries by style id and result.
 */
package com.velvador.photostudio.doll;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.stickers.utils.UtilsCommon;

public class DollStyleResources {
    private static final String TAG = UtilsCommon.createTag(DollStyleResources.class.getSimpleName());

    public final Settings.Doll.Style style;
    public final Settings.Doll.StyleVariant variant;
    public final ProcessingResultEvent processingResult;

    public DollStyleResources(ProcessingResultEvent localResult, ProcessingResultEvent processingResult, Settings.Doll.Style style, Settings.Doll.StyleVariant variant) {
        this.processingResult = processingResult;
        this.style = style;
        this.variant = variant;
    }
}
