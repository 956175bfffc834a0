/*
 * Copies five of the fragment's fields into a Bundle and back, keyed by field name through one
 * helper built with a key prefix and a shared bundler map. save writes them after the parent
 * injector's state, and restore reads them back before handing on to the parent.
 */
package com.velvador.photostudio.draw;

import android.net.Uri;
import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ShareDrawTransitionFragment$$Icepick<T extends com.velvador.photostudio.draw.ShareDrawTransitionFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.draw.ShareDrawTransitionFragment$$Icepick.", BUNDLERS);

  /**
   * A null bundle returns at once and leaves every field unchanged, so mDebugVariant keeps its
   * default of -1 on a first start.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mDownloadedUri = (Uri) H.getParcelable(state, "mDownloadedUri");
    target.mResultDraw = H.getParcelable(state, "mResultDraw");
    target.mPainter = H.getParcelable(state, "mPainter");
    target.mSavedVideoUriString = H.getString(state, "mSavedVideoUriString");
    target.mDebugVariant = H.getInt(state, "mDebugVariant");
    super.restore(target, state);
  }

  /**
   * Parent state is written first, and each key here must match the key read back in restore.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mDownloadedUri", target.mDownloadedUri);
    H.putParcelable(state, "mResultDraw", target.mResultDraw);
    H.putParcelable(state, "mPainter", target.mPainter);
    H.putString(state, "mSavedVideoUriString", target.mSavedVideoUriString);
    H.putInt(state, "mDebugVariant", target.mDebugVariant);
  }
}
