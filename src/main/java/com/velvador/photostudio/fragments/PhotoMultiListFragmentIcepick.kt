package com.velvador.photostudio.fragments

import android.os.Bundle
import icepick.Bundler
import icepick.Injector

/**
 * Saves and restores the @State fields of PhotoMultiListFragment; Icepick finds it by the name
 * PhotoMultiListFragment$$Icepick.
 */
class `PhotoMultiListFragment$$Icepick`<T : PhotoMultiListFragment> : Injector.Object<T>() {

    override fun restore(target: T, state: Bundle?) {
        // There is no bundle on first creation, so fields keep their initial values.
        if (state == null) {
            return
        }

        target.mIsPostprocessing = helper.getBoolean(state, "mIsPostprocessing")
        target.mPendingPhotoSelectedEvents = helper.getSerializable(state, "mPendingPhotoSelectedEvents")

        super.restore(target, state)
    }

    override fun save(target: T, state: Bundle) {
        super.save(target, state)

        helper.putBoolean(state, "mIsPostprocessing", target.mIsPostprocessing)
        helper.putSerializable(state, "mPendingPhotoSelectedEvents", target.mPendingPhotoSelectedEvents)
    }

    companion object {
        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val helper = Injector.Helper(PhotoMultiListFragment::class.java.name + "\$\$Icepick.", BUNDLERS)
    }
}
