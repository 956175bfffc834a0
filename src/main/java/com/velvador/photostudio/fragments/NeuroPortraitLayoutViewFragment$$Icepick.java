/*
 * Saves and restores the fragment's @State field mHandTutorialShowed through a Bundle, using keys
 * built from the class-name prefix held by the helper.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class NeuroPortraitLayoutViewFragment$$Icepick<T extends com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is nothing to restore, so the field keeps its current value.
    if (state == null) {
      return;
    }
    target.mHandTutorialShowed = H.getBoolean(state, "mHandTutorialShowed");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mHandTutorialShowed", target.mHandTutorialShowed);
  }
}
