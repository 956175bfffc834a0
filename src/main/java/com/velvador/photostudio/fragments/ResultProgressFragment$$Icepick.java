/*
 * Saves and restores the five @State fields of ResultProgressFragment to and from a Bundle: three
 * interstitial flags and the last progress and result events. The helper stores each value under
 * its field name, with the class prefix passed to it. save writes the superclass state first and
 * then its own fields. restore reads its own fields first and then the superclass state.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ResultProgressFragment$$Icepick<T extends ResultProgressFragment> extends Injector.Object<T> {
  /**
   * No custom bundlers are registered, so the helper gets an empty map.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.ResultProgressFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // When there is no saved bundle, the fields keep their current values, including the field
    // initializers.
    if (state == null) {
      return;
    }
    target.mInterstitialWasShown = H.getBoolean(state, "mInterstitialWasShown");
    target.mFirstPreResultInterstitialWasClosed = H.getBoolean(state, "mFirstPreResultInterstitialWasClosed");
    target.mSecondPreResultInterstitialWasClosed = H.getBoolean(state, "mSecondPreResultInterstitialWasClosed");
    // These casts depend on save having written the same event types under the same keys.
    target.mProgressEvent = (ProcessingProgressEvent) H.getParcelable(state, "mProgressEvent");
    target.mProcessingResult = (ProcessingResultEvent) H.getParcelable(state, "mProcessingResult");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mInterstitialWasShown", target.mInterstitialWasShown);
    H.putBoolean(state, "mFirstPreResultInterstitialWasClosed", target.mFirstPreResultInterstitialWasClosed);
    H.putBoolean(state, "mSecondPreResultInterstitialWasClosed", target.mSecondPreResultInterstitialWasClosed);
    H.putParcelable(state, "mProgressEvent", target.mProgressEvent);
    H.putParcelable(state, "mProcessingResult", target.mProcessingResult);
  }
}
