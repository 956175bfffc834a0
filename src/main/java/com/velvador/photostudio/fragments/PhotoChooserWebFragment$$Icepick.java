/*
 * Saves and restores the fragment's five @State fields (template model, result offset, tab, query
 * and current edit text) through Icepick, using each field's name as its Bundle key, so state
 * written by save is read back by restore.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import com.velvador.photostudio.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PhotoChooserWebFragment$$Icepick<T extends PhotoChooserWebFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * The helper's key prefix is this class's name plus a dot, and it shares BUNDLERS; no entries
   * are added to BUNDLERS in this class.
   */
  private static final Injector.Helper HELPER = new Injector.Helper("com.velvador.photostudio.fragments.PhotoChooserWebFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the fields keep their initializer values and
    // the superclass restore is skipped too.
    if (state == null) {
      return;
    }
    target.mTemplateModel = HELPER.getParcelable(state, "mTemplateModel");
    target.mResultOffset = HELPER.getInt(state, "mResultOffset");
    target.mTab = HELPER.getString(state, "mTab");
    target.mQuery = HELPER.getString(state, "mQuery");
    target.mCurrentEditText = HELPER.getString(state, "mCurrentEditText");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass fields are written first; restore mirrors this by reading its own fields
    // before delegating.
    super.save(target, state);
    HELPER.putParcelable(state, "mTemplateModel", target.mTemplateModel);
    HELPER.putInt(state, "mResultOffset", target.mResultOffset);
    HELPER.putString(state, "mTab", target.mTab);
    HELPER.putString(state, "mQuery", target.mQuery);
    HELPER.putString(state, "mCurrentEditText", target.mCurrentEditText);
  }
}
