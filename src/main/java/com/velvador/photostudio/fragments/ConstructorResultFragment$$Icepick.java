/*
 * Saves the fragment's seven @State fields into a Bundle and reads them back. The fields inherited
 * from ResultFragment are handled by the parent helper. save writes the parent's entries before
 * its own, and restore reads its own before the parent's, so the key strings in the two methods
 * must stay identical.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ConstructorResultFragment$$Icepick<T extends ConstructorResultFragment> extends ResultFragment$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * The helper is given this class's qualified name plus a dot as its key prefix, which keeps
   * these entries apart from the parent helper's entries in the same Bundle.
   */
  private static final Injector.Helper bundleHelper = new Injector.Helper("com.velvador.photostudio.fragments.ConstructorResultFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle, as on a first creation, leaves every field at its declared default, and the
    // parent's fields too, because super.restore is skipped as well.
    if (state == null) return;
    target.mActiveIndex = bundleHelper.getInt(state, "mActiveIndex");
    target.mVariantIndex = bundleHelper.getInt(state, "mVariantIndex");
    target.mHasTexts = bundleHelper.getBoolean(state, "mHasTexts");
    target.mInEditTexts = bundleHelper.getBoolean(state, "mInEditTexts");
    target.mInAddText = bundleHelper.getBoolean(state, "mInAddText");
    target.mPendingAddText = bundleHelper.getBoolean(state, "mPendingAddText");
    target.mAnalyticsLastResultShownIndex = bundleHelper.getInt(state, "mAnalyticsLastResultShownIndex");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    bundleHelper.putInt(state, "mActiveIndex", target.mActiveIndex);
    bundleHelper.putInt(state, "mVariantIndex", target.mVariantIndex);
    bundleHelper.putBoolean(state, "mHasTexts", target.mHasTexts);
    bundleHelper.putBoolean(state, "mInEditTexts", target.mInEditTexts);
    bundleHelper.putBoolean(state, "mInAddText", target.mInAddText);
    bundleHelper.putBoolean(state, "mPendingAddText", target.mPendingAddText);
    bundleHelper.putInt(state, "mAnalyticsLastResultShownIndex", target.mAnalyticsLastResultShownIndex);
  }
}
