/*
 * Saves and restores HackathonTabFragment's @State fields in a Bundle, each under its field name
 * plus the class prefix held by HELPER. This class's own fields are read before the parent restore
 * runs and written after the parent save. A null bundle leaves every field, including the
 * parent's, at its current value.
 */
package com.velvador.photostudio.fragments

import android.os.Bundle
import icepick.Bundler
import icepick.Injector

class `HackathonTabFragment$$Icepick`<T : HackathonTabFragment> : `WebTabFragment$$Icepick`<T>() {
    override fun restore(target: T, state: Bundle?) {
        if (state == null) {
            return
        }
        val helper = HELPER
        target.mTeam = helper.getString(state, "mTeam")
        // LpParams is stored as a Serializable and cast back here. A missing key gives null.
        target.mLpParams = helper.getSerializable(
            state,
            "mLpParams"
        ) as HackathonTabFragment.LpParams?
        target.mNeedTabSelected = helper.getBoolean(state, "mNeedTabSelected")
        target.mShareParamsJson = helper.getString(state, "mShareParamsJson")
        target.mShareUri = helper.getString(state, "mShareUri")
        target.mPostUuid = helper.getString(state, "mPostUuid")
        target.mShareTitle = helper.getString(state, "mShareTitle")
        target.mShareDescription = helper.getString(state, "mShareDescription")
        super.restore(target, state)
    }

    override fun save(target: T, state: Bundle) {
        super.save(target, state)
        val helper = HELPER
        helper.putString(state, "mTeam", target.mTeam)
        helper.putSerializable(
            state,
            "mLpParams",
            target.mLpParams
        )
        helper.putBoolean(state, "mNeedTabSelected", target.mNeedTabSelected)
        helper.putString(state, "mShareParamsJson", target.mShareParamsJson)
        helper.putString(state, "mShareUri", target.mShareUri)
        helper.putString(state, "mPostUuid", target.mPostUuid)
        helper.putString(state, "mShareTitle", target.mShareTitle)
        helper.putString(state, "mShareDescription", target.mShareDescription)
    }

    companion object {
        private val BUNDLERS: MutableMap<String, Bundler<*>?> = HashMap()
        /**
         * The prefix keeps these keys apart from keys saved for other classes in the same Bundle.
         */
        private val HELPER = Injector.Helper(
            "com.velvador.photostudio.fragments.HackathonTabFragment" + "$" + "$" +
                    "Icepick" + ".", BUNDLERS
        )
    }
}
