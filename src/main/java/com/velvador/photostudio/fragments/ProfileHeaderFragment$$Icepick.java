/*
 * Saves the fragment's mPendingFollow flag into its instance-state Bundle and restores it, so a
 * follow begun before login survives recreation. A null Bundle leaves the field untouched. The
 * superclass saves before the flag is written and restores after the flag is read.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ProfileHeaderFragment$$Icepick<T extends com.velvador.photostudio.fragments.ProfileHeaderFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.ProfileHeaderFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mPendingFollow = H.getBoolean(state, "mPendingFollow");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mPendingFollow", target.mPendingFollow);
  }
}
