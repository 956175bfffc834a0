/*
 * Saves and restores the four @State fields of UserFeedFragment through a Bundle, using keys made
 * of the helper's prefix plus each field name. restore returns at once on a null bundle and sets
 * the fields before calling super; save calls super first and then writes them. mTrackTabPosition
 * uses the boxed-int form, so a null pending tab survives the round trip.
 */
package com.velvador.photostudio.fragments

import android.os.Bundle
import icepick.Bundler
import icepick.Injector

class `UserFeedFragment$$Icepick`<T : UserFeedFragment> : Injector.Object<T>() {

    override fun restore(target: T, state: Bundle?) {
        if (state == null) {
            return
        }

        target.mLastTabPosition = helper.getInt(state, "mLastTabPosition")
        target.mFeedMode = helper.getParcelable<FeedFragment.FeedMode>(state, "mFeedMode")
        target.mFeedModeEnabled = helper.getBoolean(state, "mFeedModeEnabled")
        target.mTrackTabPosition = helper.getBoxedInt(state, "mTrackTabPosition")

        super.restore(target, state)
    }

    override fun save(target: T, state: Bundle) {
        super.save(target, state)

        helper.putInt(state, "mLastTabPosition", target.mLastTabPosition)
        helper.putParcelable(state, "mFeedMode", target.mFeedMode)
        helper.putBoolean(state, "mFeedModeEnabled", target.mFeedModeEnabled)
        helper.putBoxedInt(state, "mTrackTabPosition", target.mTrackTabPosition)
    }

    companion object {
        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val helper = Injector.Helper(UserFeedFragment::class.java.name + "\$\$Icepick.", BUNDLERS)
    }
}
