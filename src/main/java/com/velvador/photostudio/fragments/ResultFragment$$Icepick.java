/*
 * Writes three ResultFragment fields (the postprocessing availability map, the result-shown flag
 * and the player volume) into a Bundle and reads them back. The Icepick helper prefixes each key
 * with this class name, so the entries do not clash with other keys in the same Bundle.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ResultFragment$$Icepick<T extends ResultFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper HELPER = new Injector.Helper("com.velvador.photostudio.fragments.ResultFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means a fresh start, so the fields keep their initial values.
    if (state == null) return;
    target.mHasPostprocessingMap = (HashMap) HELPER.getSerializable(state,  "mHasPostprocessingMap");
    target.mResultScreenShown = (boolean) HELPER.getBoolean(state,  "mResultScreenShown");
    target.mVolume = (float) HELPER.getFloat(state,  "mVolume");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Superclass state is written first here and read last in restore; the key strings must match
    // those used in restore.
    super.save(target, state);
    HELPER.putSerializable(state,  "mHasPostprocessingMap", target.mHasPostprocessingMap);
    HELPER.putBoolean(state,  "mResultScreenShown", target.mResultScreenShown);
    HELPER.putFloat(state,  "mVolume", target.mVolume);
  }
}
