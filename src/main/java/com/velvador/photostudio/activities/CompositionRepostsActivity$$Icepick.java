/*
 * Saves the reposts screen's composition and deep-link flag into a Bundle and reads them back, on
 * top of the BaseActivity handler. On save the parent's fields go first; on restore this class's
 * fields come first. A null Bundle leaves the target untouched.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import com.velvador.photostudio.models.CompositionModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "TryFinallyCanBeTryWithResources"})
public class CompositionRepostsActivity$$Icepick<T extends CompositionRepostsActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  // Keys given to H are combined with this class-name prefix. BUNDLERS stays empty, so no custom
  // Bundler takes part.
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.CompositionRepostsActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mCompositionModel = (CompositionModel) H.getParcelable(state, "mCompositionModel");
    // The boxed getter lets a saved null come back as null, not false.
    target.mFromDeepLink = H.getBoxedBoolean(state, "mFromDeepLink");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mCompositionModel", target.mCompositionModel);
    H.putBoxedBoolean(state, "mFromDeepLink", target.mFromDeepLink);
  }
}
