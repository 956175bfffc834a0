/*
 * Copies the three @State boolean flags of a BaseActivity into a Bundle on save and back onto the
 * activity on restore. Each direction also chains to the parent injector, so state saved by
 * supertypes travels in the same Bundle.
 */
package com.velvador.photostudio.activities

import android.os.Bundle

import icepick.Bundler
import icepick.Injector

import java.util.HashMap

open class `BaseActivity$$Icepick`<T : BaseActivity> : Injector.Object<T>() {
    override fun save(target: T, state: Bundle) {
        super.save(target, state)
        H.putBoolean(state, "mUpgrading", target.mUpgrading)
        H.putBoolean(state, "mLastHasPro", target.mLastHasPro)
        H.putBoolean(state, "mOnBecameProCalled", target.mOnBecameProCalled)
    }

    override fun restore(target: T, state: Bundle?) {
        // A null bundle means a fresh start, so the fields keep their declared defaults and the
        // parent injector is not called either.
        if (state == null) {
            return
        }
        target.mUpgrading = H.getBoolean(state, "mUpgrading")
        target.mLastHasPro = H.getBoolean(state, "mLastHasPro")
        target.mOnBecameProCalled = H.getBoolean(state, "mOnBecameProCalled")
        super.restore(target, state)
    }

    companion object {
        private val BUNDLERS: MutableMap<String, Bundler<*>> = HashMap()
        private val H = Injector.Helper("com.velvador.photostudio.activities.BaseActivity\$\$Icepick.", BUNDLERS)
    }
}
