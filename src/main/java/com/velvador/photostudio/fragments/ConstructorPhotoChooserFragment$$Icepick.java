/*
 * Saves and restores ConstructorPhotoChooserFragment's session id and template in a Bundle under
 * keys prefixed with this class's name. restore leaves the fields untouched on a null bundle and
 * reads its own fields before the superclass's, while save writes the superclass's fields first.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import com.velvador.photostudio.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ConstructorPhotoChooserFragment$$Icepick<T extends ConstructorPhotoChooserFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.fragments.ConstructorPhotoChooserFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mTemplate = H.getParcelable(state, "mTemplate");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelable(state, "mTemplate", target.mTemplate);
  }

}
