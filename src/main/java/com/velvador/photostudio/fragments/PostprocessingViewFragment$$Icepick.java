/*
 * Copies the fragment's mResultInfo into a Bundle on save and reads it back on restore, using a
 * key prefixed with this class's name. The parent injector runs first on save and last on restore.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import com.velvador.photostudio.models.ResultInfo;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PostprocessingViewFragment$$Icepick<T extends PostprocessingViewFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.PostprocessingViewFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null state means nothing was saved, so the target keeps its current mResultInfo and the
    // parent's restore is skipped too.
    if (state == null) {
      return;
    }
    target.mResultInfo = H.getParcelable(state, "mResultInfo");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mResultInfo", target.mResultInfo);
  }
}
