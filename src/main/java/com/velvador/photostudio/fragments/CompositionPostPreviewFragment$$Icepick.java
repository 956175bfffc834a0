/*
 * Saves and restores the preview fragment's mVolume field through a Bundle, storing the float
 * under a key prefixed with this class's name.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionPostPreviewFragment$$Icepick<T extends CompositionPostPreviewFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.CompositionPostPreviewFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle returns early, which also skips the superclass restore.
    if (state == null) return;
    target.mVolume = H.getFloat(state, "mVolume");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putFloat(state, "mVolume", target.mVolume);
  }
}
