/*
 * Lifecycle observer that reacts only to destruction, where onDestroy throws a
 * NullPointerException.
 */
package com.velvador.photostudio.utils.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class ActivitySenderResultLauncherObserver : DefaultLifecycleObserver {

    override fun onDestroy(owner: LifecycleOwner) {

        throw NullPointerException()
    }

}
