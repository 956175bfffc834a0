/*
 * Saves and restores ResultActivity's @State fields through Icepick. save writes each field into
 * the state Bundle under its field name, and restore reads every field back with the matching H
 * getter. Both chain to the BaseActivity handler, so the superclass's fields travel in the same
 * Bundle. cropNRotateModels is not annotated, so it is absent here and ResultActivity stores it
 * itself.
 */
package com.velvador.photostudio.activities

import android.os.Bundle
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

/**
 * The type parameter lets subclasses of ResultActivity reuse this handler.
 */
class `ResultActivity$$Icepick`<T : ResultActivity> : `BaseActivity$$Icepick`<T>() {

    override fun restore(target: T, state: Bundle?) {
        // With no saved state, every field keeps its initial value, including the PREPARING
        // progress event.
        if (state == null) {
            return
        }
        target.mTemplate = H.getParcelable(state, "mTemplate")
        target.mProcessingProgressEvent = H.getParcelable(state, "mProcessingProgressEvent")
        target.mResultEvent = H.getParcelable(state, "mResultEvent")
        target.mMovieText = H.getString(state, "mMovieText")
        target.mSessionId = H.getDouble(state, "mSessionId")
        target.mWatermarkRemoved = H.getBoolean(state, "mWatermarkRemoved")
        target.mDownloadedUri = H.getParcelable(state, "mDownloadedUri")
        target.mCreatedComposition = H.getParcelable(state, "mCreatedComposition")
        target.mCreatedCompositionCollageBundle = H.getBundle(state, "mCreatedCompositionCollageBundle")
        target.mReturnResultInfo = H.getParcelable(state, "mReturnResultInfo")
        target.mEditMaskResultEvent = H.getParcelable(state, "mEditMaskResultEvent")
        target.mReturnPostprocessingKind = H.getParcelable(state, "mReturnPostprocessingKind")
        target.mErrorEvent = H.getParcelable(state, "mErrorEvent")
        target.mAdType = H.getParcelable(state, "mAdType")
        target.mLastPostprocessingTemplateLegacyId = H.getString(
            state,
            "mLastPostprocessingTemplateLegacyId"
        )
        target.mIsFromSimilar = H.getBoolean(state, "mIsFromSimilar")
        target.mNeedShowResult = H.getBoolean(state, "mNeedShowResult")
        target.mForceHideBanner = H.getBoolean(state, "mForceHideBanner")
        target.mInterstitialWasShown = H.getBoolean(state, "mInterstitialWasShown")
        // The superclass is restored after this class's own fields.
        super.restore(target, state)
    }

    override fun save(target: T, state: Bundle) {
        // The superclass saves first; the key names do not overlap with those below.
        super.save(target, state)
        H.putParcelable(state, "mTemplate", target.mTemplate)
        H.putParcelable(state, "mProcessingProgressEvent", target.mProcessingProgressEvent)
        H.putParcelable(state, "mResultEvent", target.mResultEvent)
        H.putString(state, "mMovieText", target.mMovieText)
        H.putDouble(state, "mSessionId", target.mSessionId)
        H.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved)
        H.putParcelable(state, "mDownloadedUri", target.mDownloadedUri)
        H.putParcelable(state, "mCreatedComposition", target.mCreatedComposition)
        H.putBundle(
            state,
            "mCreatedCompositionCollageBundle",
            target.mCreatedCompositionCollageBundle
        )
        H.putParcelable(state, "mReturnResultInfo", target.mReturnResultInfo)
        H.putParcelable(state, "mEditMaskResultEvent", target.mEditMaskResultEvent)
        H.putParcelable(state, "mReturnPostprocessingKind", target.mReturnPostprocessingKind)
        H.putParcelable(state, "mErrorEvent", target.mErrorEvent)
        H.putParcelable(state, "mAdType", target.mAdType)
        H.putString(
            state,
            "mLastPostprocessingTemplateLegacyId",
            target.mLastPostprocessingTemplateLegacyId
        )
        H.putBoolean(state, "mIsFromSimilar", target.mIsFromSimilar)
        H.putBoolean(state, "mNeedShowResult", target.mNeedShowResult)
        H.putBoolean(state, "mForceHideBanner", target.mForceHideBanner)
        H.putBoolean(state, "mInterstitialWasShown", target.mInterstitialWasShown)
    }

    companion object {
        private val BUNDLERS: MutableMap<String, Bundler<*>> = HashMap()
        /**
         * H is built from a key prefix naming this class and the shared bundler map, which starts
         * empty.
         */
        private val H = Injector.Helper("com.velvador.photostudio.activities.ResultActivity\$\$Icepick.", BUNDLERS)
    }
}
