package com.velvador.photostudio.observers

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import androidx.annotation.CallSuper

/**
 * A wrapper around a standard [ContentObserver], which allows to register it for several [Uri]s
 * with a single call and to unregister it again with a single call.
 *
 * @see CompatCursorObserverWrapper
 */
open class ContentObserverWrapper(uriList: List<Uri>, contentObserver: ContentObserver) {
    private val uris: List<Uri> = uriList
    val observer: ContentObserver = contentObserver
    /**
     * Stops repeated register calls from adding the observer twice, and stops unregister from
     * running when nothing is registered.
     */
    var registered = false

    constructor(uri: Uri, contentObserver: ContentObserver) : this(listOf(uri), contentObserver)

    @CallSuper open fun register(context: Context) {
        if (!registered) {
            registered = true

            val resolver = context.contentResolver
            // An empty list registers nothing, yet the wrapper is still marked registered.
            for (uri in uris) {
                // Also observe changes of descendant URIs
                resolver.registerContentObserver(uri, true, observer)
            }
        }
    }

    @CallSuper open fun unregister(context: Context) {
        if (registered) {
            registered = false

            // A single call removes the observer from every URI it was registered for.
            context.contentResolver.unregisterContentObserver(observer)
        }
    }
}
