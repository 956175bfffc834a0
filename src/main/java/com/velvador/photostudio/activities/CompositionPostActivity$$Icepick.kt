/*
 * Saves and restores the eight @State fields of CompositionPostActivity through a Bundle and
 * chains to the BaseActivity helper for inherited state. save writes the parent's state first and
 * then these keys. restore reads these keys first and then hands off to the parent. Each key is
 * the plain field name, passed through an Injector.Helper built with this class's name as a
 * prefix.
 */
package com.velvador.photostudio.activities

import android.os.Bundle
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

open class `CompositionPostActivity$$Icepick`<T : CompositionPostActivity> : `BaseActivity$$Icepick`<T>() {
    override fun restore(t: T, savedInstanceState: Bundle?) {
        // A null bundle means a fresh start, so every field keeps its default and the parent
        // restore is skipped as well.
        if (savedInstanceState == null) return
        t!!.mTemplate = H.getParcelable(savedInstanceState, "mTemplate")
        t.mProcessingResult = H.getParcelable(savedInstanceState, "mProcessingResult")
        t.mInputSessionId = H.getDouble(savedInstanceState, "mInputSessionId")
        t.mCreatedComposition = H.getParcelable(savedInstanceState, "mCreatedComposition")
        t.mFrom = H.getString(savedInstanceState, "mFrom")
        t.mCollageExtras = H.getBundle(savedInstanceState, "mCollageExtras")
        t.mDescription = H.getString(savedInstanceState, "mDescription")
        t.mShareWithoutLogin = H.getBoolean(savedInstanceState, "mShareWithoutLogin")
        super.restore(t, savedInstanceState)
    }

    override fun save(t: T, outState: Bundle) {
        super.save(t, outState)
        H.putParcelable(outState, "mTemplate", t!!.mTemplate)
        H.putParcelable(outState, "mProcessingResult", t.mProcessingResult)
        H.putDouble(outState, "mInputSessionId", t.mInputSessionId)
        H.putParcelable(outState, "mCreatedComposition", t.mCreatedComposition)
        H.putString(outState, "mFrom", t.mFrom)
        H.putBundle(outState, "mCollageExtras", t.mCollageExtras)
        H.putString(outState, "mDescription", t.mDescription)
        H.putBoolean(outState, "mShareWithoutLogin", t.mShareWithoutLogin)
    }

    companion object {
        /**
         * Nothing is added to this map here, so no field has a custom Bundler and each value goes
         * through the helper's typed get and put methods.
         */
        private val BUNDLERS: MutableMap<String?, Bundler<*>?> = HashMap<String?, Bundler<*>?>()

        private val H: Injector.Helper = Injector.Helper(
            "com.velvador.photostudio.activities.CompositionPostActivity\$\$Icepick.",
            BUNDLERS
        )
    }
}
