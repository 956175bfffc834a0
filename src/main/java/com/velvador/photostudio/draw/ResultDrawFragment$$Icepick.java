/*
 * Copies the fragment's nine saved-state fields into a Bundle and back out through the Icepick
 * Injector helper. The helper gets this class's name as a key prefix, so the field names used as
 * keys do not collide with other entries in the same Bundle. save and restore must use the same
 * key strings, or restored values come back as defaults.
 */
package com.velvador.photostudio.draw;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ResultDrawFragment$$Icepick<T extends ResultDrawFragment> extends Injector.Object<T> {
  /**
   * Stays empty here, so every field goes through the helper's built-in typed getters and putters
   * rather than a custom bundler.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.draw.ResultDrawFragment$$Icepick.", BUNDLERS);

  /**
   * A null state means there is nothing to restore, so the fields keep their initial values. The
   * superclass state is restored after this class's fields.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mInEraseMode = H.getBoolean(state, "mInEraseMode");
    target.mBrushRadius = H.getFloat(state, "mBrushRadius");
    target.mEraseRadius = H.getFloat(state, "mEraseRadius");
    target.mSavedPhotoUriString = H.getString(state, "mSavedPhotoUriString");
    target.mSavedVideoUriString = H.getString(state, "mSavedVideoUriString");
    target.mWatermarkRemoved = H.getBoolean(state, "mWatermarkRemoved");
    target.mDownloadedUri = H.getParcelable(state, "mDownloadedUri");
    target.mResultDraw = H.getParcelable(state, "mResultDraw");
    target.mCurrentPainter = H.getParcelable(state, "mCurrentPainter");
    super.restore(target, state);
  }

  /**
   * The superclass writes its state first, then each field is stored under the same key that
   * restore reads.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mInEraseMode", target.mInEraseMode);
    H.putFloat(state, "mBrushRadius", target.mBrushRadius);
    H.putFloat(state, "mEraseRadius", target.mEraseRadius);
    H.putString(state, "mSavedPhotoUriString", target.mSavedPhotoUriString);
    H.putString(state, "mSavedVideoUriString", target.mSavedVideoUriString);
    H.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved);
    H.putParcelable(state, "mDownloadedUri", target.mDownloadedUri);
    H.putParcelable(state, "mResultDraw", target.mResultDraw);
    H.putParcelable(state, "mCurrentPainter", target.mCurrentPainter);
  }
}
