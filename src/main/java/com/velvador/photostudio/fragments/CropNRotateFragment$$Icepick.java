/*
 * Saves the crop fragment's active model index and its show-immediately flag into a Bundle through
 * Icepick's helper, and reads them back. Save writes them after the superclass's entries. Restore
 * reads them before handing on to the superclass.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CropNRotateFragment$$Icepick<T extends CropNRotateFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper helper = new Injector.Helper("com.velvador.photostudio.fragments.CropNRotateFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so both fields keep their current values and the
    // superclass restore is skipped as well.
    if (state == null) {
      return;
    }

    target.activeIndex = helper.getInt(state, "activeIndex");
    target.mShowFabImmediately = helper.getBoolean(state, "mShowFabImmediately");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);

    helper.putInt(state, "activeIndex", target.activeIndex);
    helper.putBoolean(state, "mShowFabImmediately", target.mShowFabImmediately);
  }
}
