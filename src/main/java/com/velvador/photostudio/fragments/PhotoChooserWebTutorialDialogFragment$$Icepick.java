/*
 * Saves and restores the fragment's don't-show-again flag through an Android Bundle, so the
 * checkbox choice survives the fragment being recreated. The parent's state is written before this
 * field and read after it.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PhotoChooserWebTutorialDialogFragment$$Icepick<T extends PhotoChooserWebTutorialDialogFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.PhotoChooserWebTutorialDialogFragment$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is nothing to restore, so the field keeps its default of false.
    if (state == null) return;
    target.mDontShowAgain = H.getBoolean(state, "mDontShowAgain");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mDontShowAgain", target.mDontShowAgain);
  }
}
