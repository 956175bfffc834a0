/*
 * Writes one key-value pair into UserDataStore's shared preferences, first calling
 * UserDataStore.b() when d.get() is false.
 */
package unnamed

import com.facebook.appevents.UserDataStore
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

class UserDataStoreSetRunnable(
    private val key: String,
    private val value: String
) : Runnable {
    override fun run() {
        if (CrashShieldHandler.b(UserDataStore::class.java)) {
            return
        }
        try {
            if (!UserDataStore.d.get()) {
                UserDataStore.b()
            }
            // apply() updates the in-memory preferences at once and writes to disk asynchronously;
            // throwables go to CrashShieldHandler.a.
            UserDataStore.sharedPreferences.edit().putString(key, value).apply()
        } catch (th: Throwable) {
            CrashShieldHandler.a(th, UserDataStore::class.java)
        }
    }
}
