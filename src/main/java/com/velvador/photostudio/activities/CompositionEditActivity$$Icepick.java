/*
 * Saves and restores the composition edit screen's model and description text in a Bundle, each
 * under a key equal to its field name. The parent class's save runs before these fields are
 * written, while restore reads these fields first and then lets the parent restore its own.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import com.velvador.photostudio.models.CompositionModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionEditActivity$$Icepick<T extends CompositionEditActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.CompositionEditActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so both this class's fields and the parent's
    // are left unchanged.
    if (state == null) return;
    target.mCompositionModel = (CompositionModel) H.getParcelable(state, "mCompositionModel");
    target.mCurrentDescription = H.getString(state, "mCurrentDescription");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mCompositionModel", target.mCompositionModel);
    H.putString(state, "mCurrentDescription", target.mCurrentDescription);
  }
}
