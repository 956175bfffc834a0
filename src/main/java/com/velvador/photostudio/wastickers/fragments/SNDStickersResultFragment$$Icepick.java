/*
 * Writes the fragment's two tracking flags into a Bundle and reads them back, with keys built by
 * the shared helper from this class's name prefix. save writes them after the superclass state;
 * restore reads them before handing off to the superclass.
 */
package com.velvador.photostudio.wastickers.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SNDStickersResultFragment$$Icepick<T extends SNDStickersResultFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper helper = new Injector.Helper("com.velvador.photostudio.wastickers.fragments.SNDStickersResultFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the flags keep their current values.
    if (state == null) {
      return;
    }
    target.mTrackedUsersStickersTabViews = helper.getBoolean(state, "mTrackedUsersStickersTabViews");
    target.mTrackedPromoStickersTabViews = helper.getBoolean(state, "mTrackedPromoStickersTabViews");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putBoolean(state, "mTrackedUsersStickersTabViews", target.mTrackedUsersStickersTabViews);
    helper.putBoolean(state, "mTrackedPromoStickersTabViews", target.mTrackedPromoStickersTabViews);
  }
}
