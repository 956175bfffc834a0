/*
 * Saves and restores WAExportActivity's checked-changes list and auto-check flag through Icepick
 * Bundle helpers, layered on the base activity's state handling.
 */
package com.velvador.photostudio.wastickers.activities;

import android.os.Bundle;

import com.velvador.photostudio.activities.BaseActivity$$Icepick;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class WAExportActivity$$Icepick<T extends WAExportActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.wastickers.activities.WAExportActivity$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // With no saved Bundle the method returns early, so the superclass restore is skipped as well.
    if (state == null) {

      return;
    }
    // The keys match the ones save writes, so restore and save must stay paired.
    target.mCheckedChanges = H.getParcelableArrayList(state, "mCheckedChanges");
    target.mAutoCheckNew = H.getBoolean(state, "mAutoCheckNew");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelableArrayList(state, "mCheckedChanges", target.mCheckedChanges);
    H.putBoolean(state, "mAutoCheckNew", target.mAutoCheckNew);
  }
}
