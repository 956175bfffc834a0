/*
 * Writes the @State fields of ShareActivity into the instance-state Bundle and reads them back,
 * each under a key equal to its field name, through an Injector.Helper whose bundler map is empty.
 * save writes the parent's fields first and then these, while restore reads these and then calls
 * the parent. Adding or renaming a @State field needs a matching line in both methods, or the
 * value is lost on recreation.
 */
package com.velvador.photostudio.activities

import android.net.Uri
import android.os.Bundle
import com.velvador.photo.opeapi.retrofit.Emotion
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.TemplateModel
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

open class `ShareActivity$$Icepick`<T: ShareActivity> : `BaseActivity$$Icepick`<T>() {
  companion object {
    /**
     * Stays empty, because every field here uses one of the helper's typed get and put methods.
     */
    private val BUNDLERS: Map<String, Bundler<*>> = HashMap()
    private val H: Injector.Helper = Injector.Helper("com.velvador.photostudio.activities.ShareActivity\$\$Icepick.", BUNDLERS)
  }
  override fun restore(target: T, state: Bundle?) {
    // A null bundle means a fresh start, so the fields keep their defaults and onCreate takes the
    // launch-intent path.
    if (state == null) return
    target.mTemplate = H.getParcelable<TemplateModel>(state, "mTemplate")
    target.mProcessingResult = H.getParcelable<ProcessingResultEvent>(state, "mProcessingResult")
    target.mWatermarkRemoved = H.getBoolean(state, "mWatermarkRemoved")
    target.mInputSessionId = H.getDouble(state, "mInputSessionId")
    target.mSessionId = H.getDouble(state, "mSessionId")
    target.mCelebrityJson = H.getString(state, "mCelebrityJson")
    target.mLocalWithStickersUri = H.getParcelable<Uri>(state, "mLocalWithStickersUri")
    target.mLocalVideoWithStickersUri = H.getParcelable<Uri>(state, "mLocalVideoWithStickersUri")
    target.mLocalNoWmWithStickersUri = H.getParcelable<Uri>(state, "mLocalNoWmWithStickersUri")
    target.mLocalNoWmVideoWithStickersUri = H.getParcelable<Uri>(state, "mLocalNoWmVideoWithStickersUri")
    target.mSecondSaveToDevice = H.getBoolean(state, "mSecondSaveToDevice")
    target.mEmbeddedWm = H.getBoolean(state, "mEmbeddedWm")
    target.mCreatedComposition = H.getParcelable<CompositionModel>(state, "mCreatedComposition")
    target.mFrom = H.getString(state, "mFrom")
    target.mEmotionClosed = H.getBoolean(state, "mEmotionClosed")
    target.mEmotion = H.getParcelable<Emotion>(state, "mEmotion")
    target.mCollageExtras = H.getBundle(state, "mCollageExtras")
    target.mStyleId = H.getString(state, "mStyleId")
    target.mLayoutId = H.getString(state, "mLayoutId")
    target.mDownloadedUri = H.getParcelable<Uri>(state, "mDownloadedUri")
    super.restore(target, state)
  }

  override fun save(target: T, state: Bundle) {
    // The parent's state is written before these fields. Each key must match the one read in
    // restore exactly.
    super.save(target, state)
    H.putParcelable(state, "mTemplate", target.mTemplate)
    H.putParcelable(state, "mProcessingResult", target.mProcessingResult)
    H.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved)
    H.putDouble(state, "mInputSessionId", target.mInputSessionId)
    H.putDouble(state, "mSessionId", target.mSessionId)
    H.putString(state, "mCelebrityJson", target.mCelebrityJson)
    H.putParcelable(state, "mLocalWithStickersUri", target.mLocalWithStickersUri)
    H.putParcelable(state, "mLocalVideoWithStickersUri", target.mLocalVideoWithStickersUri)
    H.putParcelable(state, "mLocalNoWmWithStickersUri", target.mLocalNoWmWithStickersUri)
    H.putParcelable(state, "mLocalNoWmVideoWithStickersUri", target.mLocalNoWmVideoWithStickersUri)
    H.putBoolean(state, "mSecondSaveToDevice", target.mSecondSaveToDevice)
    H.putBoolean(state, "mEmbeddedWm", target.mEmbeddedWm)
    H.putParcelable(state, "mCreatedComposition", target.mCreatedComposition)
    H.putString(state, "mFrom", target.mFrom)
    H.putBoolean(state, "mEmotionClosed", target.mEmotionClosed)
    H.putParcelable(state, "mEmotion", target.mEmotion)
    H.putBundle(state, "mCollageExtras", target.mCollageExtras)
    H.putString(state, "mStyleId", target.mStyleId)
    H.putString(state, "mLayoutId", target.mLayoutId)
    H.putParcelable(state, "mDownloadedUri", target.mDownloadedUri)
  }
}
