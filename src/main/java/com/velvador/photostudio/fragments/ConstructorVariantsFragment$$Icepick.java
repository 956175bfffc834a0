/*
 * Saves and restores ConstructorVariantsFragment's four @State fields (scroll offset, active
 * variant, active extra photo, processing flag) in a Bundle through the shared helper H.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ConstructorVariantsFragment$$Icepick<T extends ConstructorVariantsFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.ConstructorVariantsFragment$$Icepick.", BUNDLERS);

  /**
   * A null state returns early and leaves the target's fields as they are. The four fields are
   * read before the superclass restore runs.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mScrollDx = H.getInt(state, "mScrollDx");
    target.mActiveIndex = H.getInt(state, "mActiveIndex");
    target.mExtraPhotoActiveIndex = H.getInt(state, "mExtraPhotoActiveIndex");
    target.mIsCurrentlyProcessing = H.getBoolean(state, "mIsCurrentlyProcessing");
    super.restore(target, state);
  }

  /**
   * Saving is the mirror of restore: the superclass writes first, then the four fields go in under
   * the same keys restore reads.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mScrollDx", target.mScrollDx);
    H.putInt(state, "mActiveIndex", target.mActiveIndex);
    H.putInt(state, "mExtraPhotoActiveIndex", target.mExtraPhotoActiveIndex);
    H.putBoolean(state, "mIsCurrentlyProcessing", target.mIsCurrentlyProcessing);
  }
}
