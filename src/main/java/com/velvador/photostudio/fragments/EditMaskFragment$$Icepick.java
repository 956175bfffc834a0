/*
 * Copies the fragment's painter list, mask list, erase and background flags, active index and both
 * radii to and from a Bundle, one key per field. The static helper is built with this class's name
 * as key prefix and a shared bundler map. Save stores superclass state first, then these seven
 * fields; restore returns at once on a null bundle, otherwise reads the same keys back and then
 * lets the superclass restore.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class EditMaskFragment$$Icepick<T extends EditMaskFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.EditMaskFragment$$Icepick.", BUNDLERS);

  /**
   * A null bundle leaves every field at its constructor value, so the fragment behaves as on first
   * creation.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mEditableMasks = H.getParcelableArrayList(state, "mEditableMasks");
    target.mMaskPainters = H.getParcelableArrayList(state, "mMaskPainters");
    target.mInEraseMode = H.getBoolean(state, "mInEraseMode");
    target.mInShowTile = H.getBoolean(state, "mInShowTile");
    target.mActiveIndex = H.getInt(state, "mActiveIndex");
    target.mBrushRadius = H.getFloat(state, "mBrushRadius");
    target.mEraseRadius = H.getFloat(state, "mEraseRadius");
    super.restore(target, state);
  }

  /**
   * The keys and value kinds written here must match the ones restore reads back.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelableArrayList(state, "mEditableMasks", target.mEditableMasks);
    H.putParcelableArrayList(state, "mMaskPainters", target.mMaskPainters);
    H.putBoolean(state, "mInEraseMode", target.mInEraseMode);
    H.putBoolean(state, "mInShowTile", target.mInShowTile);
    H.putInt(state, "mActiveIndex", target.mActiveIndex);
    H.putFloat(state, "mBrushRadius", target.mBrushRadius);
    H.putFloat(state, "mEraseRadius", target.mEraseRadius);
  }
}
