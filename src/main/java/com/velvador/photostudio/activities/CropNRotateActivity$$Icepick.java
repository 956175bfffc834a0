/*
 * Saves CropNRotateActivity's extras Bundle into the state Bundle and reads it back, around the
 * parent BaseActivity handler.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "TryFinallyCanBeTryWithResources"})
public class CropNRotateActivity$$Icepick<T extends CropNRotateActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.CropNRotateActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    // This runs before super.restore, the reverse of save, which stores the parent's state first.
    target.mExtras = H.getBundle(state, "mExtras");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBundle(state, "mExtras", target.mExtras);
  }
}
