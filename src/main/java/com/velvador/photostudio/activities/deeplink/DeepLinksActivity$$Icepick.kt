/*
 * Saves the two `@State` fields of `DeepLinksActivity`, `mResult` and `mFollowed`, into a Bundle
 * and reads them back, chaining to the base class handler for inherited state.
 */
package com.velvador.photostudio.activities.deeplink

import android.os.Bundle

import com.velvador.photostudio.activities.`BaseActivity$$Icepick`

import icepick.Bundler
import icepick.Injector

import java.util.HashMap

class `DeepLinksActivity$$Icepick`<T : DeepLinksActivity> : `BaseActivity$$Icepick`<T>() {

    override fun restore(target: T, savedInstanceState: Bundle?) {
        // A null bundle means the activity is starting fresh, so both fields keep their defaults
        // and the base restore is skipped as well.
        if (savedInstanceState == null) return

        target.mResult = HELPER.getParcelable(savedInstanceState, "mResult") as ProcessorResult?
        target.mFollowed = HELPER.getBoolean(savedInstanceState, "mFollowed")
        super.restore(target, savedInstanceState)
    }

    override fun save(target: T, outState: Bundle) {
        super.save(target, outState)
        // The keys written here must match the ones read in `restore`, or the field silently comes
        // back as its default.
        HELPER.putParcelable(outState, "mResult", target.mResult)
        HELPER.putBoolean(outState, "mFollowed", target.mFollowed)
    }

    companion object {

        private val BUNDLERS = HashMap<String, Bundler<*>>()

        private val HELPER = Injector.Helper("com.velvador.photostudio.activities.deeplink.DeepLinksActivity\$\$Icepick.", BUNDLERS)
    }
}
