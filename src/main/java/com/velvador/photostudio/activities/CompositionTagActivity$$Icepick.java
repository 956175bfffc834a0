/*
 * Saves the six filter fields of CompositionTagActivity into a Bundle and reads them back, layered
 * over the BaseActivity handler. save stores the parent's entries before its own. restore sets
 * these fields and then lets the parent restore. With a null Bundle, restore returns and changes
 * nothing.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "TryFinallyCanBeTryWithResources"})
public class CompositionTagActivity$$Icepick<T extends CompositionTagActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  // Entries are stored under this class-name prefix plus the field name. No custom Bundler is
  // registered.
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.CompositionTagActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    // A saved null hash tag comes back as null, which replaces the field's "" default.
    target.mHashTag = H.getString(state, "mHashTag");
    // The primitive getter is used because mIsCelebMode is a plain boolean, unlike the boxed flag
    // in the reposts handler.
    target.mIsCelebMode = H.getBoolean(state, "mIsCelebMode");
    target.mCelebQuery = H.getString(state, "mCelebQuery");
    target.mCustomSearchUrl = H.getString(state, "mCustomSearchUrl");
    target.mCustomTitle = H.getString(state, "mCustomTitle");
    target.mCustomTab = H.getString(state, "mCustomTab");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mHashTag", target.mHashTag);
    H.putBoolean(state, "mIsCelebMode", target.mIsCelebMode);
    H.putString(state, "mCelebQuery", target.mCelebQuery);
    H.putString(state, "mCustomSearchUrl", target.mCustomSearchUrl);
    H.putString(state, "mCustomTitle", target.mCustomTitle);
    H.putString(state, "mCustomTab", target.mCustomTab);
  }
}
