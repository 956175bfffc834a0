/*
 * Saves and restores the three @State fields of a FeedFragment (feed mode, celeb-mode flag and
 * celeb query) in a Bundle through the Icepick helper, using keys joined with the class-name
 * prefix given to the helper. save writes the superclass state before these fields; restore
 * returns at once on a null bundle and otherwise reads the fields before delegating upward.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FeedFragment$$Icepick<T extends FeedFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper helper = new Injector.Helper("com.velvador.photostudio.fragments.FeedFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mFeedMode = (FeedFragment.FeedMode) helper.getParcelable(state, "mFeedMode");
    target.mIsCelebMode = helper.getBoolean(state, "mIsCelebMode");
    target.mCelebQuery = helper.getString(state, "mCelebQuery");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putParcelable(state, "mFeedMode", target.mFeedMode);
    helper.putBoolean(state, "mIsCelebMode", target.mIsCelebMode);
    helper.putString(state, "mCelebQuery", target.mCelebQuery);
  }
}
