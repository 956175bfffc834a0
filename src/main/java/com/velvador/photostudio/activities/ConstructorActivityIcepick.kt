/*
 * Copies ConstructorActivity's @State fields into a saved Bundle and back, each under its field
 * name, through Icepick's Injector.Helper with the class name prefix. restore returns at once for
 * a null Bundle, sets its own fields and then hands over to the base class; save lets the base
 * class write first.
 */
package com.velvador.photostudio.activities

import android.os.Bundle

import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.models.ConstructorModel
import com.velvador.photostudio.models.ResultInfo
import com.velvador.photostudio.models.config.Postprocessing

import icepick.Bundler
import icepick.Injector

import java.util.HashMap

class `ConstructorActivity$$Icepick`<T : ConstructorActivity> : `BaseActivity$$Icepick`<T>() {
    override fun restore(target: T, state: Bundle?): Unit {
        if (state == null) {
            return
        }
        val HELPER = HELPER
        target!!.mSessionId = HELPER.getDouble(state, "mSessionId")
        // The restored list replaces mVariants as a whole rather than merging with it.
        target!!.mVariants = HELPER.getParcelableArrayList<ConstructorModel?>(state, "mVariants")
        target!!.mActiveVariantIndex = HELPER.getInt(state, "mActiveVariantIndex")
        target!!.mReturnResultInfo =
            HELPER.getParcelable<ResultInfo?>(state, "mReturnResultInfo") as ResultInfo?
        target!!.mReturnPostprocessingKind = HELPER.getParcelable<Postprocessing.Kind?>(
            state,
            "mReturnPostprocessingKind"
        ) as Postprocessing.Kind?
        target!!.mEditMaskResultEvent =
            HELPER.getParcelable<ProcessingResultEvent?>(state, "mEditMaskResultEvent") as ProcessingResultEvent?
        target!!.mLastPostprocessingTemplateLegacyId =
            HELPER.getString(state, "mLastPostprocessingTemplateLegacyId")
        target!!.mActiveIndex = HELPER.getInt(state, "mActiveIndex")
        target!!.mTargetIndex = HELPER.getInt(state, "mTargetIndex")
        target!!.mIsEdit = HELPER.getBoolean(state, "mIsEdit")
        target!!.mStartPostprocessingForResult =
            HELPER.getBoolean(state, "mStartPostprocessingForResult")
        target!!.mEditStepPhotosIndex = HELPER.getInt(state, "mEditStepPhotosIndex")
        target!!.mVariantTutorialShowed = HELPER.getBoolean(state, "mVariantTutorialShowed")
        // The base class restores its own fields after this class's fields are set.
        super.restore(target, state)
    }

    override fun save(target: T, state: Bundle): Unit {
        super.save(target, state)
        val HELPER = HELPER
        HELPER.putDouble(state, "mSessionId", target!!.mSessionId)
        HELPER.putParcelableArrayList(state, "mVariants", target!!.mVariants)
        HELPER.putInt(state, "mActiveVariantIndex", target!!.mActiveVariantIndex)
        HELPER.putParcelable(state, "mReturnResultInfo", target!!.mReturnResultInfo)
        HELPER.putParcelable(
            state,
            "mReturnPostprocessingKind",
            target!!.mReturnPostprocessingKind
        )
        HELPER.putParcelable(state, "mEditMaskResultEvent", target!!.mEditMaskResultEvent)
        HELPER.putString(
            state,
            "mLastPostprocessingTemplateLegacyId",
            target!!.mLastPostprocessingTemplateLegacyId
        )
        HELPER.putInt(state, "mActiveIndex", target!!.mActiveIndex)
        HELPER.putInt(state, "mTargetIndex", target!!.mTargetIndex)
        HELPER.putBoolean(state, "mIsEdit", target!!.mIsEdit)
        HELPER.putBoolean(
            state,
            "mStartPostprocessingForResult",
            target!!.mStartPostprocessingForResult
        )
        HELPER.putInt(state, "mEditStepPhotosIndex", target!!.mEditStepPhotosIndex)
        HELPER.putBoolean(state, "mVariantTutorialShowed", target!!.mVariantTutorialShowed)
    }

    companion object {
        /**
         * No custom bundlers are registered, so the helper gets an empty map.
         */
        private val BUNDLERS: MutableMap<String?, Bundler<*>?> = HashMap<String?, Bundler<*>?>()
        /**
         * The helper is built with the class name prefix and the bundler map.
         */
        private val HELPER = Injector.Helper(
            "com.velvador.photostudio.activities.ConstructorActivity\$\$Icepick.",
            BUNDLERS
        )
    }
}
