/*
 * Copies the activity's two @State fields into and out of a Bundle through Icepick, chaining to
 * the base activity's Icepick class so that inherited state is handled as well.
 */
package com.velvador.photostudio.activities

import android.os.Bundle
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

class `NeuroPortraitLayoutActivity$$Icepick`<T : NeuroPortraitLayoutActivity> :
    `BaseActivity$$Icepick`<T>() {
    override fun restore(target: T, state: Bundle?) {
        // A null bundle means there is nothing to restore, so neither these fields nor the base
        // class's fields are touched.
        if (state == null) return
        target.mWatermarkRemoved = HELPER.getBoolean(state, "mWatermarkRemoved")
        target.mDownloadedUri = HELPER.getParcelable(state, "mDownloadedUri")
        super.restore(target, state)
    }

    override fun save(target: T, state: Bundle) {
        super.save(target, state)
        HELPER.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved)
        HELPER.putParcelable(state, "mDownloadedUri", target.mDownloadedUri)
    }

    companion object {
        private val BUNDLERS: MutableMap<String, Bundler<*>> =
            HashMap()
        /**
         * The helper forms each bundle key from this class-name prefix plus the field name, so
         * these keys stay apart from those the base class writes.
         */
        private val HELPER =
            Injector.Helper(
                "com.velvador.photostudio.activities.NeuroPortraitLayoutActivity\$\$Icepick.",
                BUNDLERS
            )
    }
}
