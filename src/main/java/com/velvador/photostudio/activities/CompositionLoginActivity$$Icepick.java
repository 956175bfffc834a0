/*
 * Saves and restores the login screen's four fields in a Bundle, each under its field name. The
 * From value goes in as a Parcelable and the rest as primitives. The parent is saved first and
 * restored last.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionLoginActivity$$Icepick<T extends CompositionLoginActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.CompositionLoginActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means no saved state, so the fields keep what onCreate set.
    if (state == null) return;
    target.mFrom = (CompositionLoginActivity.From) H.getParcelable(state, "mFrom");
    target.mFromMenu = H.getBoolean(state, "mFromMenu");
    // The long read here replaces the -1 default that onCreate applies when the Intent lacks an
    // id.
    target.mExtraId = H.getLong(state, "mExtraId");
    target.mIsMigrateIgToFb = H.getBoolean(state, "mIsMigrateIgToFb");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mFrom", target.mFrom);
    H.putBoolean(state, "mFromMenu", target.mFromMenu);
    H.putLong(state, "mExtraId", target.mExtraId);
    H.putBoolean(state, "mIsMigrateIgToFb", target.mIsMigrateIgToFb);
  }
}
