/*
 * Saves and restores the info screen's composition model in a Bundle under the key
 * "mCompositionModel". Parent state is saved first and restored last.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import com.velvador.photostudio.models.CompositionModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionInfoActivity$$Icepick<T extends CompositionInfoActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.CompositionInfoActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With a null Bundle there is nothing to restore, so all fields keep their values.
    if (state == null) return;
    target.mCompositionModel = (CompositionModel) H.getParcelable(state, "mCompositionModel");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mCompositionModel", target.mCompositionModel);
  }
}
