/*
 * Saves and restores the web camera screen's session id, crop flag and gallery-origin flag. They
 * are written to the Bundle after the parent's fields and read back before the parent restores its
 * own.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import com.velvador.camera.activities.CameraPhotoChooserActivity$$Icepick;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class WebPortraitCameraActivity$$Icepick<T extends com.velvador.photostudio.activities.WebPortraitCameraActivity> extends CameraPhotoChooserActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.WebPortraitCameraActivity$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // Without saved state there is nothing to read, and onCreate fills the three fields from the
    // intent extras instead.
    if (state == null) return;
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mShowCrop = H.getBoolean(state, "mShowCrop");
    target.mStartedFromGallery = H.getBoolean(state, "mStartedFromGallery");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putBoolean(state, "mShowCrop", target.mShowCrop);
    H.putBoolean(state, "mStartedFromGallery", target.mStartedFromGallery);
  }
}
