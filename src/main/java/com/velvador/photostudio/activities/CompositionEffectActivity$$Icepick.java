/*
 * Saves and restores the effect list screen's template model in a Bundle under the key
 * "mTemplateModel". Parent state is written before it on save and restored after it on restore.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import com.velvador.photostudio.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionEffectActivity$$Icepick<T extends CompositionEffectActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.CompositionEffectActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle leaves the target's fields, including the parent's, as they are.
    if (state == null) return;
    target.mTemplateModel = (TemplateModel) H.getParcelable(state, "mTemplateModel");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mTemplateModel", target.mTemplateModel);
  }
}
