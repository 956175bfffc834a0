/*
 * Saves and restores the fragment's last progress event as a Parcelable in the Android Bundle. The
 * progress screen can then show the same status after recreation. The parent's state is written
 * before this field and read after it.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import com.velvador.photostudio.events.ProcessingProgressEvent;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PostprocessingProgressFragment$$Icepick<T extends PostprocessingProgressFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.PostprocessingProgressFragment$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // With no bundle the field keeps its initializer of -1 and PREPARING.
    if (state == null) return;
    target.mProgressEvent = (ProcessingProgressEvent) H.getParcelable(state, "mProgressEvent");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mProgressEvent", target.mProgressEvent);
  }
}
