/*
 * Saves MainActivity's six @State fields into a Bundle and restores them, using each field's name
 * as its key and chaining to the BaseActivity saver for inherited state. save writes the inherited
 * state first and then these fields. restore reads these fields first, then delegates, and returns
 * at once on a null bundle.
 */
package com.velvador.photostudio.activities

import android.os.Bundle
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

class `MainActivity$$Icepick`<T : MainActivity> : `BaseActivity$$Icepick`<T>() {
    @Override
    override fun restore(target: T, state: Bundle?) {
        if (state == null) {
            return
        }
        val helper = helper
        target.mLoadingState = helper.getBoolean(state, "mLoadingState")
        // mIntentContentId is an Int?, so it is read and written with the boxed Int accessors,
        // while mTabId, a plain Int, uses the primitive ones.
        target.mIntentContentId = helper.getBoxedInt(state, "mIntentContentId")
        target.mTabId = helper.getInt(state, "mTabId")
        target.mIsDrawerClosed = helper.getBoolean(state, "mIsDrawerClosed")
        target.mIsToolbarExpanded = helper.getBoolean(state, "mIsToolbarExpanded")
        target.mWebBannerStopped = helper.getBoolean(state, "mWebBannerStopped")
        super.restore(target, state)
    }

    @Override
    override fun save(target: T, state: Bundle) {
        super.save(target, state)
        val helper = helper
        helper.putBoolean(state, "mLoadingState", target.mLoadingState)
        helper.putBoxedInt(state, "mIntentContentId", target.mIntentContentId)
        helper.putInt(state, "mTabId", target.mTabId)
        helper.putBoolean(state, "mIsDrawerClosed", target.mIsDrawerClosed)
        helper.putBoolean(state, "mIsToolbarExpanded", target.mIsToolbarExpanded)
        helper.putBoolean(state, "mWebBannerStopped", target.mWebBannerStopped)
    }

    companion object {
        /**
         * BUNDLERS stays empty because every field here is a Boolean or Int handled by the
         * helper's built-in accessors.
         */
        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val helper: Injector.Helper =
            Injector.Helper("com.velvador.photostudio.activities.MainActivity$\$Icepick.", BUNDLERS)
    }
}
