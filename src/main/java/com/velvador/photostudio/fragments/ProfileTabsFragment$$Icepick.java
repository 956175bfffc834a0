/*
 * Copies the four saved-state fields of a ProfileTabsFragment into a Bundle and back, using a
 * helper built with this class's name as key prefix and the shared BUNDLERS map. save writes the
 * parent entries first and then these fields. restore returns at once on a null Bundle; otherwise
 * it reads these fields and then lets the parent restore its own.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ProfileTabsFragment$$Icepick<T extends com.velvador.photostudio.fragments.ProfileTabsFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.ProfileTabsFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mLastTabPosition = H.getInt(state, "mLastTabPosition");
    target.mFeedMode = H.getParcelable(state, "mFeedMode");
    target.mFeedModeEnabled = H.getBoolean(state, "mFeedModeEnabled");
    // The boxed getter and putter are used because mTrackTabPosition is an Integer whose null
    // means no tab is waiting to be logged.
    target.mTrackTabPosition = H.getBoxedInt(state, "mTrackTabPosition");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mLastTabPosition", target.mLastTabPosition);
    H.putParcelable(state, "mFeedMode", target.mFeedMode);
    H.putBoolean(state, "mFeedModeEnabled", target.mFeedModeEnabled);
    H.putBoxedInt(state, "mTrackTabPosition", target.mTrackTabPosition);
  }
}
