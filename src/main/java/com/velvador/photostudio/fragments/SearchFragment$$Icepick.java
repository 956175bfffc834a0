/*
 * Carries the search fragment's mLastTrimmedText across state loss through Icepick: save writes it
 * as a string into the Bundle after the superclass fields, and restore reads it back before
 * restoring the superclass fields.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SearchFragment$$Icepick<T extends SearchFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.SearchFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle leaves the target untouched.
    if (state == null) {
      return;
    }
    target.mLastTrimmedText = H.getString(state, "mLastTrimmedText");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mLastTrimmedText", target.mLastTrimmedText);
  }
}
