/*
 * Copies the seven @State fields of SNDStickersProcessingFragment to and from a Bundle. Each field
 * is stored under its own name through Injector.Helper, which scopes the keys with the prefix
 * given below; the throwable goes in as Serializable, events and state data as Parcelable.
 */
package com.velvador.photostudio.wastickers.fragments

import android.os.Bundle

import com.velvador.photostudio.events.ProcessingErrorEvent
import com.velvador.photostudio.services.processing.ProcessorStateData
import com.velvador.photostudio.wastickers.SNDProcessingProgressEvent

import icepick.Bundler
import icepick.Injector

import java.util.HashMap

class `SNDStickersProcessingFragment$$Icepick`<T : SNDStickersProcessingFragment?> :
    Injector.Object<T>() {
    /**
     * A null bundle leaves the fields unchanged; superclass state is restored after these fields.
     */
    override fun restore(target: T, state: Bundle?) {
        if (state == null) {
            return
        }
        target!!.mGenerateMore = HELPER.getBoolean(state, "mGenerateMore")
        target.mError = HELPER.getSerializable(state, "mError") as Throwable?
        target.mSessionId = HELPER.getDouble(state, "mSessionId")
        target.mInProcessing = HELPER.getBoolean(state, "mInProcessing")
        target.mErrorEvent = HELPER.getParcelable(
            state,
            "mErrorEvent"
        ) as ProcessingErrorEvent?
        target.mProcessingProgressEvent = HELPER.getParcelable(
            state,
            "mProcessingProgressEvent"
        ) as SNDProcessingProgressEvent?
        target.mPreRrocessorStateData = HELPER.getParcelable(
            state,
            "mPreRrocessorStateData"
        ) as ProcessorStateData?
        super.restore(target, state)
    }

    /**
     * Superclass state is written first; each key here must match the one read in restore.
     */
    override fun save(target: T, state: Bundle) {
        super.save(target, state)
        HELPER.putBoolean(state, "mGenerateMore", target!!.mGenerateMore)
        HELPER.putSerializable(state, "mError", target.mError)
        HELPER.putDouble(state, "mSessionId", target.mSessionId)
        HELPER.putBoolean(state, "mInProcessing", target.mInProcessing)
        HELPER.putParcelable(state, "mErrorEvent", target.mErrorEvent)
        HELPER.putParcelable(
            state,
            "mProcessingProgressEvent",
            target.mProcessingProgressEvent
        )
        HELPER.putParcelable(
            state,
            "mPreRrocessorStateData",
            target.mPreRrocessorStateData
        )
    }

    companion object {
        /**
         * Empty map: no field uses a custom Bundler.
         */
        private val BUNDLERS: MutableMap<String?, Bundler<*>?> =
            HashMap<String?, Bundler<*>?>()
        private val HELPER: Injector.Helper = Injector.Helper(
            "com.velvador.photostudio.wastickers.fragments.SNDStickersProcessingFragment\$\$Icepick.",
            BUNDLERS
        )
    }
}
