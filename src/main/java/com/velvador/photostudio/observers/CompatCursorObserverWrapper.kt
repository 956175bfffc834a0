package com.velvador.photostudio.observers

import android.database.ContentObserver
import com.velvador.photostudio.db.CompatCursor

/**
 * A [ContentObserverWrapper] that observes all notification URIs of a [CompatCursor].
 *
 * @see ContentObserverWrapper
 */
class CompatCursorObserverWrapper(compatCursor: CompatCursor, observer: ContentObserver) :
    ContentObserverWrapper(compatCursor.notificationUris, observer)
