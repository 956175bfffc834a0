/*
 * Saves and restores the photo chooser's session id in an Android Bundle through the Icepick
 * helper, so a recreated screen keeps the same id. The super calls handle the parent class's own
 * fields.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class WebPhotoChooserActivity$$Icepick<T extends com.velvador.photostudio.activities.WebPhotoChooserActivity> extends com.velvador.photostudio.activities.BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.WebPhotoChooserActivity$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // With no saved state, nothing is read and the field keeps whatever value it already has.
    if (state == null) return;
    target.mSessionId = H.getDouble(state, "mSessionId");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putDouble(state, "mSessionId", target.mSessionId);
  }
}
