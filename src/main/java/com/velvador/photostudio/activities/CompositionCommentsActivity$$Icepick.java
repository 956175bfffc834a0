/*
 * Saves and restores the comments activity's two @State fields in a Bundle and chains to the base
 * activity's helper for inherited fields. The helper prefixes keys with this class's name. restore
 * reads the fields before calling super, while save lets super write first.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionCommentsActivity$$Icepick<T extends CompositionCommentsActivity>
        extends BaseActivity$$Icepick<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
    private static final Injector.Helper
            H = new Injector.Helper(
            "com.velvador.photostudio.activities.CompositionCommentsActivity$$Icepick.",
            BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // A null bundle, as on first creation, leaves the target untouched.
        if (state == null) return;

        target.mCompositionModel =
                H.getParcelable(state, "mCompositionModel");
        target.mFromDeepLink =
                H.getBoxedBoolean(state, "mFromDeepLink");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);

        H.putParcelable(state, "mCompositionModel", target.mCompositionModel);
        H.putBoxedBoolean(state, "mFromDeepLink", target.mFromDeepLink);
    }
}
