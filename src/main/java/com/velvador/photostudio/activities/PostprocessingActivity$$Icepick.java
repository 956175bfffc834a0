/*
 * Saves the @State fields of PostprocessingActivity into a Bundle and reads them back, so the
 * screen keeps its selection, session and results when it is recreated. save asks the parent
 * helper to write its fields first, then writes each field here under a key equal to the field
 * name. restore reads the same keys back and then lets the parent restore its own fields. A key
 * that differs between save and restore means that field does not come back.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.ResultInfo;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Postprocessing;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PostprocessingActivity$$Icepick<T extends PostprocessingActivity> extends BaseActivity$$Icepick<T> {
  /**
   * No custom bundlers are registered, so each field uses the Bundle's own typed put/get method
   * for its type.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  /**
   * The helper is built with this class's name as its prefix string and is shared by save and
   * restore.
   */
  private static final Injector.Helper H = new Injector.Helper("com.velvador.photostudio.activities.PostprocessingActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the target keeps the values it was built
    // with.
    if (state == null) return;
    target.mTemplateModel = (TemplateModel) H.getParcelable(state, "mTemplateModel");
    target.mPostprocessingKind = (Postprocessing.Kind) H.getParcelable(state, "mPostprocessingKind");
    target.mProcessingProgressEvent = (ProcessingProgressEvent) H.getParcelable(state, "mProcessingProgressEvent");
    target.mResultInfo = (ResultInfo) H.getParcelable(state, "mResultInfo");
    target.mCollageBundle = H.getBundle(state, "mCollageBundle");
    target.mSessionId = H.getDouble(state, "mSessionId");
    // The map is stored as a Serializable and cast back to a raw HashMap, so its entries come back
    // as whatever was serialized.
    target.mPostprocessingResults = (HashMap) H.getSerializable(state, "mPostprocessingResults");
    target.mAdType = (AdType) H.getParcelable(state, "mAdType");
    target.mPosteffectIsApplied = H.getBoolean(state, "mPosteffectIsApplied");
    target.mLastPosition = (ResultInfo.PostprocessingPosition) H.getParcelable(state, "mLastPosition");
    target.mLastEvent = (ProcessingResultEvent) H.getParcelable(state, "mLastEvent");
    target.mUseCleaner = H.getBoolean(state, "mUseCleaner");
    target.mSkipNationsWarning = H.getBoolean(state, "mSkipNationsWarning");
    target.mMultiPendingPosition = (ResultInfo.PostprocessingPosition) H.getParcelable(state, "mMultiPendingPosition");
    target.mNeedShowResult = H.getBoolean(state, "mNeedShowResult");
    target.mEditMaskResultEvent = (ProcessingResultEvent) H.getParcelable(state, "mEditMaskResultEvent");
    // The parent's fields are restored after this class's fields.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The parent writes its fields before this class writes its own.
    super.save(target, state);
    H.putParcelable(state, "mTemplateModel", target.mTemplateModel);
    H.putParcelable(state, "mPostprocessingKind", target.mPostprocessingKind);
    H.putParcelable(state, "mProcessingProgressEvent", target.mProcessingProgressEvent);
    H.putParcelable(state, "mResultInfo", target.mResultInfo);
    H.putBundle(state, "mCollageBundle", target.mCollageBundle);
    // The session id is kept as a double so that, after restore, it still equals the sessionId
    // carried by incoming processing events.
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putSerializable(state, "mPostprocessingResults", target.mPostprocessingResults);
    H.putParcelable(state, "mAdType", target.mAdType);
    H.putBoolean(state, "mPosteffectIsApplied", target.mPosteffectIsApplied);
    H.putParcelable(state, "mLastPosition", target.mLastPosition);
    H.putParcelable(state, "mLastEvent", target.mLastEvent);
    H.putBoolean(state, "mUseCleaner", target.mUseCleaner);
    H.putBoolean(state, "mSkipNationsWarning", target.mSkipNationsWarning);
    H.putParcelable(state, "mMultiPendingPosition", target.mMultiPendingPosition);
    H.putBoolean(state, "mNeedShowResult", target.mNeedShowResult);
    H.putParcelable(state, "mEditMaskResultEvent", target.mEditMaskResultEvent);
  }
}
