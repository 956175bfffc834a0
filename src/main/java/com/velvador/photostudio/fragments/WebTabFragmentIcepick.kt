/*
 * Writes WebTabFragment's @State fields into a Bundle and reads them back through Injector.Helper,
 * using each field's name as its key. save lets the parent class write first, while restore
 * assigns the fields before calling the parent and returns at once for a null bundle. Every field
 * must appear in both methods under the same key, or it is lost or reset on recreation.
 */
package com.velvador.photostudio.fragments

import android.os.Bundle

import icepick.Bundler
import icepick.Injector

import java.util.HashMap

open class `WebTabFragment$$Icepick`<T : WebTabFragment> : Injector.Object<T>() {

    companion object {

        /**
         * Holds custom bundlers by key; the helper receives this map.
         */
        private val BUNDLERS = HashMap<String, Bundler<*>>()

        private val HELPER = Injector.Helper("com.velvador.photostudio.fragments.WebTabFragment\$\$Icepick.", BUNDLERS)
    }

    @Suppress("UNCHECKED_CAST")
    override fun restore(target: T, state: Bundle?) {
        // A null bundle leaves every field at its current value.
        if (state == null) {
            return
        }

        target.mOnPageSelected = HELPER.getBoolean(state, "mOnPageSelected")
        target.mClearHistory = HELPER.getBoolean(state, "mClearHistory")
        target.mMainUrl = HELPER.getString(state, "mMainUrl")
        target.mMainUrlWithCommonParams = HELPER.getString(state, "mMainUrlWithCommonParams")
        target.mCurrentUrl = HELPER.getString(state, "mCurrentUrl")
        target.mUrlToLoad = HELPER.getString(state, "mUrlToLoad")
        // Saved with putSerializable and cast back to a map of strings, which loadMainUrl compares
        // with its new subscription snapshot.
        target.mSubsParams = HELPER.getSerializable(state, "mSubsParams") as HashMap<String, String?>?
        target.mOnStopTime = HELPER.getLong(state, "mOnStopTime")
        target.mJsCallbackFunc = HELPER.getString(state, "mJsCallbackFunc")
        super.restore(target, state)

    }

    override fun save(target: T, state: Bundle) {
        super.save(target, state)
        HELPER.putBoolean(state, "mOnPageSelected", target.mOnPageSelected)
        HELPER.putBoolean(state, "mClearHistory", target.mClearHistory)
        HELPER.putString(state, "mMainUrl", target.mMainUrl)
        HELPER.putString(state, "mMainUrlWithCommonParams", target.mMainUrlWithCommonParams)
        HELPER.putString(state, "mCurrentUrl", target.mCurrentUrl)
        HELPER.putString(state, "mUrlToLoad", target.mUrlToLoad)
        HELPER.putSerializable(state, "mSubsParams", target.mSubsParams)
        HELPER.putLong(state, "mOnStopTime", target.mOnStopTime)
        HELPER.putString(state, "mJsCallbackFunc", target.mJsCallbackFunc)

    }
}
