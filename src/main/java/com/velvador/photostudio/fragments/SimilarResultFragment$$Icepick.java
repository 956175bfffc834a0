/*
 * Saves and restores the fragment's five state fields in a Bundle under keys equal to the field
 * names. The restore step reads its fields before passing the bundle up the chain, and the save
 * step lets the chain write first.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SimilarResultFragment$$Icepick<T extends com.velvador.photostudio.fragments.SimilarResultFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.SimilarResultFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means a fresh start, so the fields keep their defaults.
    if (state == null) {
      return;
    }
    target.mTemplate = H.getParcelable(state, "mTemplate");
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mAdType = H.getParcelable(state, "mAdType");
    target.mAnimated = H.getBoolean(state, "mAnimated");
    target.mPreviewCollapsed = H.getBoolean(state, "mPreviewCollapsed");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mTemplate", target.mTemplate);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelable(state, "mAdType", target.mAdType);
    H.putBoolean(state, "mAnimated", target.mAnimated);
    H.putBoolean(state, "mPreviewCollapsed", target.mPreviewCollapsed);
  }
}
