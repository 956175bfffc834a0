/*
 * Copies the three @State fields of PhotoChooserCameraPreviewFragment to and from a saved-state
 * Bundle, using Icepick's Injector.Helper with a class-name key prefix.
 */
package com.velvador.photostudio.fragments

import android.net.Uri
import android.os.Bundle
import com.velvador.photostudio.models.TemplateModel
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

/**
 * Please don't modify this source code.
 * Instead change the original class '...PhotoChooserCameraPreviewFragment'
 * and run code generator.
 *
 *
 * DO NOT MODIFY!
 */
class `PhotoChooserCameraPreviewFragment$$Icepick`<T : PhotoChooserCameraPreviewFragment?> :
    Injector.Object<T>() {
    override fun restore(target: T, state: Bundle?) {
        // A null Bundle, as on first creation, leaves the fields at their defaults.
        if (state == null) {
            return
        }
        target!!.mPendingSelectedUri =
            HELPER.getParcelable(state, "mPendingSelectedUri")
        target.mIsLastFacingFront =
            HELPER.getBoolean(state, "mIsLastFacingFront")
        target.mTemplate =
            HELPER.getParcelable(state, "mTemplate")
        // Superclass fields are restored after this class's own.
        super.restore(target, state)
    }

    override fun save(target: T, state: Bundle?) {
        // Superclass fields are saved first, then this class's fields under the keys that restore
        // reads.
        super.save(target, state)
        HELPER.putParcelable(state, "mPendingSelectedUri", target!!.mPendingSelectedUri)
        HELPER.putBoolean(state, "mIsLastFacingFront", target.mIsLastFacingFront)
        HELPER.putParcelable(state, "mTemplate", target.mTemplate)
    }

    companion object {
        /**
         * Empty, so only the helper's built-in Bundle types are used.
         */
        private val BUNDLERS: Map<String, Bundler<*>> = HashMap<String, Bundler<*>>()
        private val HELPER: Injector.Helper = Injector.Helper(
            "com.velvador.photostudio.fragments.PhotoChooserCameraPreviewFragment\$\$Icepick.",
            BUNDLERS
        )
    }
}
