/*
 * Copies LoginTabsFragment's two saved fields into and out of a Bundle through the Icepick helper,
 * using keys prefixed with this class's name. restore does nothing for a null bundle and reads the
 * fields before handing on to the parent injector, while save lets the parent write first.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

public class LoginTabsFragment$$Icepick<T extends LoginTabsFragment> extends Injector.Object<T> {
  private static final java.util.Map<String, Bundler<?>> BUNDLERS = new java.util.HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.LoginTabsFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mLastTabPosition = H.getInt(state, "mLastTabPosition");
    target.mTrackTabPosition = H.getBoxedInt(state, "mTrackTabPosition");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mLastTabPosition", target.mLastTabPosition);
    H.putBoxedInt(state, "mTrackTabPosition", target.mTrackTabPosition);
  }
}
