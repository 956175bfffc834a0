/*
 * Writes ResultDrawActivity's saved-state fields into a Bundle and reads them back, chaining to
 * the base activity's state handler. Each field uses the same key string in save and restore, so
 * renaming one side alone would lose that value.
 */
package com.velvador.photostudio.draw;

import android.os.Bundle;

import com.velvador.photostudio.activities.BaseActivity$$Icepick;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ResultDrawActivity$$Icepick<T extends ResultDrawActivity> extends BaseActivity$$Icepick<T> {
    /**
     * This map is empty, so there are no custom bundlers and each field goes through the helper's
     * typed Bundle getter or putter.
     */
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper HELPER =
        new Injector.Helper("com.velvador.photostudio.draw.ResultDrawActivity$$Icepick.", BUNDLERS);

    /**
     * A null state leaves every field untouched; otherwise this class's fields are restored before
     * the base class's.
     */
    @Override public void restore(T target,    Bundle state) { if (state == null) return;
        target.mCropNRotateModel    = HELPER.getParcelable (state, "mCropNRotateModel"   );
        target.mTemplateModel       = HELPER.getParcelable (state, "mTemplateModel"      );
        target.mProcessingResultEvent    = HELPER.getParcelable (state, "mProcessingResultEvent");
        target.mCollageBundle       = HELPER.getBundle     (state, "mCollageBundle"      );
        target.mApplyed             = HELPER.getBoolean    (state, "mApplyed"            );
        super.restore(target, state);
    }

    /**
     * Saves the base class first, the reverse of restore's order.
     */
    @Override public void save(T target, Bundle state) { super.save(target, state);
        HELPER.putParcelable (state, "mCropNRotateModel"   , target.mCropNRotateModel   );
        HELPER.putParcelable (state, "mTemplateModel"      , target.mTemplateModel      );
        HELPER.putParcelable (state, "mProcessingResultEvent"   , target.mProcessingResultEvent   );
        HELPER.putBundle     (state, "mCollageBundle"      , target.mCollageBundle      );
        HELPER.putBoolean    (state, "mApplyed"            , target.mApplyed            );
    }
}
