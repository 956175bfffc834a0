package com.velvador.photostudio.fragments

import android.os.Bundle
import icepick.Bundler
import icepick.Injector

/**
 * Saves and restores the @State fields of PhotoChooserPagerFragment; Icepick finds it by the name
 * PhotoChooserPagerFragment$$Icepick.
 */
class `PhotoChooserPagerFragment$$Icepick`<T : PhotoChooserPagerFragment> : Injector.Object<T>() {

    override fun restore(target: T, state: Bundle?) {
        // There is no bundle on first creation, so fields keep their initial values.
        if (state == null) {
            return
        }

        target.mCameraFile = helper.getSerializable(state, "mCameraFile")
        target.mTemplate = helper.getParcelable(state, "mTemplate")
        target.mTab = helper.getString(state, "mTab")
        target.mWebEnable = helper.getBoolean(state, "mWebEnable")
        target.mPendingSelectedUris = helper.getParcelableArrayList(state, "mPendingSelectedUris")
        target.mPendingSelectedSource = helper.getString(state, "mPendingSelectedSource")
        target.mPendingSelectedIws = helper.getString(state, "mPendingSelectedIws")
        target.mPendingSelectedCelebrity = helper.getString(state, "mPendingSelectedCelebrity")
        target.mNoStoragePermissions = helper.getBoolean(state, "mNoStoragePermissions")

        super.restore(target, state)
    }

    override fun save(target: T, state: Bundle) {
        super.save(target, state)

        helper.putSerializable(state, "mCameraFile", target.mCameraFile)
        helper.putParcelable(state, "mTemplate", target.mTemplate)
        helper.putString(state, "mTab", target.mTab)
        helper.putBoolean(state, "mWebEnable", target.mWebEnable)
        helper.putParcelableArrayList(state, "mPendingSelectedUris", target.mPendingSelectedUris)
        helper.putString(state, "mPendingSelectedSource", target.mPendingSelectedSource)
        helper.putString(state, "mPendingSelectedIws", target.mPendingSelectedIws)
        helper.putString(state, "mPendingSelectedCelebrity", target.mPendingSelectedCelebrity)
        helper.putBoolean(state, "mNoStoragePermissions", target.mNoStoragePermissions)
    }

    companion object {
        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val helper = Injector.Helper(PhotoChooserPagerFragment::class.java.name + "\$\$Icepick.", BUNDLERS)
    }
}
