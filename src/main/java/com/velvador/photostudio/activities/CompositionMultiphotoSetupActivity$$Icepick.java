/*
 * Saves and restores three fields of CompositionMultiphotoSetupActivity through a Bundle: the
 * expand flag, the processing event and the Fixed selection. The parent BaseActivity handler is
 * chained in both directions, so inherited fields travel in the same bundle.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.Fixed;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionMultiphotoSetupActivity$$Icepick<T extends CompositionMultiphotoSetupActivity>
    extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.CompositionMultiphotoSetupActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the fields keep their initial values and the
    // parent restore is skipped as well.
    if (state == null) return;
    target.mMoreExpanded = H.getBoolean(state, "mMoreExpanded");
    target.mProcessingResultEvent = (ProcessingResultEvent) H.getParcelable(state, "mProcessingResultEvent");
    target.mFixed = (Fixed) H.getParcelable(state, "mFixed");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mMoreExpanded", target.mMoreExpanded);
    H.putParcelable(state, "mProcessingResultEvent", target.mProcessingResultEvent);
    H.putParcelable(state, "mFixed", target.mFixed);
  }
}
