/*
 * Saves and restores the @State fields of SimilarResultActivity into a Bundle for the Icepick
 * library. Each field is stored under a key equal to its name. Subclass fields are restored before
 * the parent's, and on save the parent writes first. The helper is built with the class name and
 * an empty bundler map, so only built-in Parcelable and double handling are used.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import com.velvador.photostudio.events.ProcessingErrorEvent;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SimilarResultActivity$$Icepick<T extends SimilarResultActivity> extends BaseActivity$$Icepick<T> {
    private static final Map<String, Bundler<?>> BUNDLERS;
    private static final Injector.Helper H;
    static {
        BUNDLERS = new HashMap<String, Bundler<?>>();
        H = new Injector.Helper("com.velvador.photostudio.activities.SimilarResultActivity$$Icepick.", SimilarResultActivity$$Icepick.BUNDLERS);
    }

    @Override
    public void restore(final T t, final Bundle bundle) {
        // A null bundle means first creation, so the fields keep their initial values.
        if (bundle == null) {
            return;
        }
        t.mAdType = (AdType) SimilarResultActivity$$Icepick.H.getParcelable(bundle, "mAdType");
        t.mErrorEvent = (ProcessingErrorEvent) SimilarResultActivity$$Icepick.H.getParcelable(bundle, "mErrorEvent");
        // The session id is a double; it is read back with the same key it was written under in
        // save.
        t.mSessionId = SimilarResultActivity$$Icepick.H.getDouble(bundle, "mSessionId");
        t.mTemplate = (TemplateModel) SimilarResultActivity$$Icepick.H.getParcelable(bundle, "mTemplate");
        super.restore(t, bundle);
    }

    @Override
    public void save(final T t, final Bundle bundle) {
        // The parent's fields go in first, then these four; restore reads them back in the reverse
        // order of layers.
        super.save(t, bundle);
        SimilarResultActivity$$Icepick.H.putParcelable(bundle, "mAdType", t.mAdType);
        SimilarResultActivity$$Icepick.H.putParcelable(bundle, "mErrorEvent", t.mErrorEvent);
        SimilarResultActivity$$Icepick.H.putDouble(bundle, "mSessionId", t.mSessionId);
        SimilarResultActivity$$Icepick.H.putParcelable(bundle, "mTemplate", t.mTemplate);
    }
}
