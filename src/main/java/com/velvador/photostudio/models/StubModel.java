/*
 * Builds placeholder TemplateModel instances through a chain of constructors, each filling
 * defaults for the next: top 1, not scale-to-fit, no filters, enabled, no bundle and
 * TemplateFlags.EMPTY_FLAGS. The last one passes a fixed JSON name, the preview and mostly zero,
 * false, null or 1f values to TemplateModel.
 */
package com.velvador.photostudio.models;

import android.os.Bundle;

public class StubModel extends TemplateModel {
    /**
     * One row of three values, for callers that pass it explicitly.
     */
    public static final float[][] DEFAULT_ASP = new float[][]{
            {3f / 4f, 1f, 1.33f}
    };
    /**
     * A single row holding zero, used by the two-argument constructor.
     */
    public static final float[][] NO_ASP = new float[][]{
            {0}
    };

    public StubModel(long id, String preview) {
        this(id, preview, NO_ASP);
    }

    public StubModel(long id, String preview, float[][] asps) {
        this(id, preview, 1, asps, false, null, false, null);
    }

    public StubModel(long id, String preview, int top, float[][] asp, boolean scaleToFit,
                     String[] filters, boolean disabled, Bundle bundle) {
        this(id, preview, top, asp, scaleToFit, filters, disabled, bundle, TemplateFlags.EMPTY_FLAGS);
    }

    public StubModel(long id, String preview, int top, float[][] asp, boolean scaleToFit,
                     String[] filters, boolean disabled, Bundle bundle, TemplateFlags flags) {
        super(id, "{\"en\": \"StubModel\"}", scaleToFit, top, asp, false, false, "", preview,
                0, 0, false, null, 1, filters, null, 1f,
                null, 1f, null, null, 1f, null, disabled, flags, bundle);
    }
}
