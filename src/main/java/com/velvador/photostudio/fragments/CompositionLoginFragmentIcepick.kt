/*
 * Saves and restores the three @State fields of CompositionLoginFragment through the Icepick
 * Injector.Helper. Each field is stored under its own name as the key, with the helper's class
 * prefix. restore ignores a null bundle, sets mFrom, mIsMigrateIg and mPendingNotifySuccess, then
 * calls super. save calls super first and then writes the same three keys.
 */
package com.velvador.photostudio.fragments

import android.os.Bundle
import com.velvador.photostudio.activities.CompositionLoginActivity
import com.velvador.photostudio.models.SocialProvider
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

open class `CompositionLoginFragment$$Icepick`<T : CompositionLoginFragment> : Injector.Object<T>() {
    override fun restore(target: T, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            return
        }
        target.mFrom = HELPER.getParcelable<CompositionLoginActivity.From>(
            savedInstanceState,
            "mFrom"
        )
        target.mIsMigrateIg = HELPER.getBoolean(savedInstanceState, "mIsMigrateIg")
        target.mPendingNotifySuccess =
            HELPER.getParcelable<SocialProvider>(
                savedInstanceState,
                "mPendingNotifySuccess"
            )
        super.restore(target, savedInstanceState)
    }

    override fun save(target: T, state: Bundle?) {
        super.save(target, state)
        HELPER.putParcelable(state, "mFrom", target.mFrom)
        HELPER.putBoolean(state, "mIsMigrateIg", target.mIsMigrateIg)
        HELPER.putParcelable(state, "mPendingNotifySuccess", target.mPendingNotifySuccess)
    }

    companion object {
        /**
         * No entries are added here, so the helper has no custom bundlers to use.
         */
        private val BUNDLERS: MutableMap<String?, Bundler<*>?> = HashMap<String?, Bundler<*>?>()
        private val HELPER = Injector.Helper(
            "com.velvador.photostudio.fragments.CompositionLoginFragment\$\$Icepick.",
            BUNDLERS
        )
    }
}
