/*
 * Copies the fragment's session id and template to and from a Bundle under fixed keys. On save the
 * superclass injector runs first; on restore it runs last.
 */
package com.velvador.camera.fragment;

import android.os.Bundle;

import com.velvador.photostudio.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated for CameraPhotoChooserFragment
public class CameraPhotoChooserFragment$$Icepick<T extends CameraPhotoChooserFragment> extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper HELPER = new Injector.Helper("com.velvador.camera.fragment.CameraPhotoChooserFragment$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // With no saved state the method returns at once, so the fields keep their current values
        // and the parent restore is skipped too.
        if (state == null) return;
        target.mSessionId = HELPER.getDouble(state, "mSessionId");
        target.mTemplate = (TemplateModel) HELPER.getParcelable(state, "mTemplate");
        super.restore(target , state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target , state);
        HELPER.putDouble(state, "mSessionId", target.mSessionId);
        HELPER.putParcelable(state, "mTemplate", target.mTemplate);
    }

}
