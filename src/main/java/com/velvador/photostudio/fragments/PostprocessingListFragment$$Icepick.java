/*
 * Copies the fragment's three @State fields into a Bundle and back, each under its own field name
 * behind the helper's key prefix. Both methods chain to the superclass injector so state kept by
 * parent classes travels too: save writes the parent's entries first, and restore reads its own
 * before handing over.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import com.velvador.photostudio.models.ResultInfo;
import com.velvador.photostudio.models.config.Postprocessing;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PostprocessingListFragment$$Icepick<T extends PostprocessingListFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.PostprocessingListFragment$$Icepick.", BUNDLERS);

  @SuppressWarnings({"unchecked", "UnnecessaryCast"})
  @Override public void restore(T target, Bundle state) {
    // A null bundle means a fresh start, so the fields keep their initial values and the parent
    // restore is skipped as well.
    if (state == null) {
      return;
    }
    target.mPostprocessingKind = (Postprocessing.Kind) H.getParcelable(state, "mPostprocessingKind");
    target.mResultInfo = (ResultInfo) H.getParcelable(state, "mResultInfo");
    target.mFirstOnGlobalLayoutCalled = H.getBoolean(state, "mFirstOnGlobalLayoutCalled");
    super.restore(target, state);
  }

  @SuppressWarnings({"unchecked", "UnnecessaryCast"})
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mPostprocessingKind", target.mPostprocessingKind);
    H.putParcelable(state, "mResultInfo", target.mResultInfo);
    H.putBoolean(state, "mFirstOnGlobalLayoutCalled", target.mFirstOnGlobalLayoutCalled);
  }
}
