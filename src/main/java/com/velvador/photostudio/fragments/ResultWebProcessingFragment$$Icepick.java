/*
 * Saves and restores the fragment's mPendingUpdateMaskCallbackJs string in a Bundle through the
 * injector helper. Restore does nothing on a null state; otherwise, like save, it also runs the
 * parent's restore or save.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class ResultWebProcessingFragment$$Icepick<T extends ResultWebProcessingFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper helper = new Injector.Helper("com.velvador.photostudio.fragments.ResultWebProcessingFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mPendingUpdateMaskCallbackJs = helper.getString(state, "mPendingUpdateMaskCallbackJs");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putString(state, "mPendingUpdateMaskCallbackJs", target.mPendingUpdateMaskCallbackJs);
  }

}
