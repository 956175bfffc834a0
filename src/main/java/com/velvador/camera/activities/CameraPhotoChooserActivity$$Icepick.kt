/*
 * Saves and restores the three `@State` fields of `CameraPhotoChooserActivity` through Icepick,
 * chaining to the `BaseActivity` helper so its fields travel in the same `Bundle`. `save` writes
 * the superclass's fields before these, while `restore` reads these first and then delegates
 * upward.
 */
package com.velvador.camera.activities

import android.net.Uri
import android.os.Bundle
import com.velvador.photostudio.activities.`BaseActivity$$Icepick`
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

open class `CameraPhotoChooserActivity$$Icepick`<T : CameraPhotoChooserActivity> : `BaseActivity$$Icepick`<T>() {

    override fun restore(activity: T, bundle: Bundle?) {
        // A null bundle means a fresh start, so no fields are touched and the superclass restore
        // is skipped too.
        if (bundle == null) return
        activity.mPendingSelectedUri =
            HELPER.getParcelable(bundle, "mPendingSelectedUri") as Uri?
        activity.mPendingSelectedSource = HELPER.getString(bundle, "mPendingSelectedSource")
        activity.mIsLastFacingFront = HELPER.getBoolean(bundle, "mIsLastFacingFront")
        super.restore(activity, bundle)
    }

    override fun save(activity: T, bundle: Bundle) {
        super.save(activity, bundle)
        HELPER.putParcelable(bundle, "mPendingSelectedUri", activity.mPendingSelectedUri)
        HELPER.putString(bundle, "mPendingSelectedSource", activity.mPendingSelectedSource)
        HELPER.putBoolean(bundle, "mIsLastFacingFront", activity.mIsLastFacingFront)
    }

    companion object {
        /**
         * No custom bundlers are registered, so the map stays empty.
         */
        private val BUNDLERS: MutableMap<String, Bundler<*>> = HashMap()

        /**
         * Every key read or written goes through this helper with the class-qualified prefix, so
         * keys such as `mIsLastFacingFront` do not collide with the superclass's keys.
         */
        private val HELPER = Injector.Helper(
            "com.velvador.camera.activities.CameraPhotoChooserActivity\$\$Icepick.",
            BUNDLERS,
        )
    }
}
