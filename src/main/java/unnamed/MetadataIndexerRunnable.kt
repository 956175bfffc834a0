/*
 * Calls MetadataIndexer.a() and sets MetadataIndexer.b to true. It stops early if
 * CrashShieldHandler.b reports true for MetadataIndexer or the attribution identifiers have f set.
 */
package unnamed

import com.facebook.FacebookSdk
import com.facebook.appevents.aam.MetadataIndexer
import com.facebook.internal.AttributionIdentifiers
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

object MetadataIndexerRunnable : Runnable {
    override fun run() {
        if (CrashShieldHandler.b(MetadataIndexer::class.java)) {
            return
        }
        try {
            val attributionIdentifiers =
                AttributionIdentifiers.Companion.b(FacebookSdk.a())
            if (attributionIdentifiers != null && attributionIdentifiers.f) {
                return
            }
            MetadataIndexer.a()
            MetadataIndexer.b = true
        } catch (th: Throwable) {
            // Any throwable is handed to CrashShieldHandler.a rather than escaping run().
            CrashShieldHandler.a(th, MetadataIndexer::class.java)
        }
    }
}
