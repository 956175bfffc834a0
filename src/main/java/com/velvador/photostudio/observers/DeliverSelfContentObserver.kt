/*
 * Observer whose callbacks run on the main thread and which also receives changes it caused
 * itself.
 */
package com.velvador.photostudio.observers

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper

abstract class DeliverSelfContentObserver : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun deliverSelfNotifications() = true
}
