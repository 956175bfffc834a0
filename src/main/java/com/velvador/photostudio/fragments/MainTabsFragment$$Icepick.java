/*
 * Saves and restores MainTabsFragment's two tab ids in a Bundle through the Icepick helper, using
 * keys prefixed with this class's name. A null bundle leaves both fields untouched, so their -1
 * defaults stay in place.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

public class MainTabsFragment$$Icepick<T extends MainTabsFragment> extends Injector.Object<T> {
  private static final java.util.Map<String, Bundler<?>> BUNDLERS = new java.util.HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.MainTabsFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mTargetTabId = H.getInt(state, "mTargetTabId");
    target.mLastTabId = H.getInt(state, "mLastTabId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mTargetTabId", target.mTargetTabId);
    H.putInt(state, "mLastTabId", target.mLastTabId);
  }
}
