/*
 * Calls InAppPurchaseActivityLifecycleTracker.a twice. The first call gets the list from
 * InAppPurchaseEventManager.f and false. The second gets a subs list read through
 * InAppPurchaseEventManager.e and a, and true. That second list stays null when the crash shield
 * flags InAppPurchaseEventManager or a throwable occurs, and it is forwarded anyway.
 */
package unnamed

import com.facebook.FacebookSdk
import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker
import com.facebook.appevents.iap.InAppPurchaseEventManager
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

object PurchaseHistoryLoader: Runnable {

    override fun run() {
        val context = FacebookSdk.a();
        val skuList = InAppPurchaseEventManager.f(context, InAppPurchaseActivityLifecycleTracker.h)
        InAppPurchaseActivityLifecycleTracker.a(InAppPurchaseActivityLifecycleTracker.a, context, skuList, false)
        // get subscription purchase history
        var historyList: ArrayList<String>? = null
        if (!CrashShieldHandler.b(InAppPurchaseEventManager::class.java)) {
            try {
                historyList = InAppPurchaseEventManager.a(
                    InAppPurchaseEventManager.e(context,
                        InAppPurchaseActivityLifecycleTracker.h, "subs"))
            } catch (e: Throwable) {
                CrashShieldHandler.a(e, InAppPurchaseEventManager::class.java)
            }
        }
        InAppPurchaseActivityLifecycleTracker.a(InAppPurchaseActivityLifecycleTracker.a, context, historyList, true)
    }
}
