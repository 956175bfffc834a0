/*
 * Saves and restores the fragment's three state-annotated fields (mVariantSteps, mIsMulti, mMasks)
 * in a Bundle, through a shared helper whose key prefix is this class's name. restore does nothing
 * on a null bundle and reads its fields before the superclass restore runs. save writes the
 * superclass state first.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ProcessingVariantDialogFragment$$Icepick<T extends ProcessingVariantDialogFragment> extends Injector.Object<T> {
  /**
   * This map stays empty, so no custom bundlers are registered and every field goes through the
   * helper's typed accessors.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.ProcessingVariantDialogFragment$$Icepick.", BUNDLERS);

  public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mVariantSteps = H.getParcelableArrayList(state, "mVariantSteps");
    target.mIsMulti = H.getBoolean(state, "mIsMulti");
    target.mMasks = H.getParcelableArrayList(state, "mMasks");
    super.restore(target, state);
  }

  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelableArrayList(state, "mVariantSteps", target.mVariantSteps);
    H.putBoolean(state, "mIsMulti", target.mIsMulti);
    H.putParcelableArrayList(state, "mMasks", target.mMasks);
  }
}
