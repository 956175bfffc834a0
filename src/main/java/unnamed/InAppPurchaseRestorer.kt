/*
 * Builds a list of strings and passes it to InAppPurchaseActivityLifecycleTracker.a with false as
 * the last argument. The list first comes from InAppPurchaseEventManager.f with the tracker's h
 * object. When that list is empty, a fallback runs: if both lookups, for the billing service name
 * and for getPurchaseHistory, return non-null, the list is rebuilt from an inapp read.
 */
package unnamed

import com.facebook.FacebookSdk
import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker
import com.facebook.appevents.iap.InAppPurchaseEventManager
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

object InAppPurchaseRestorer : Runnable {

    override fun run() {
        val context = FacebookSdk.a()
        var purchaseHistory: ArrayList<String>? =
            InAppPurchaseEventManager.f(context, InAppPurchaseActivityLifecycleTracker.h)
        // Fall back to the in-app purchase history when nothing was found
        if (purchaseHistory.isEmpty()) {
            val inAppBillingObj = InAppPurchaseActivityLifecycleTracker.h
            // When the crash shield flags InAppPurchaseEventManager, the fallback is skipped and
            // null is passed on.
            if (!CrashShieldHandler.b(InAppPurchaseEventManager::class.java)) {
                try {
                    // Starting empty means a null h or a failed lookup forwards an empty list, not
                    // null.
                    purchaseHistory = ArrayList()
                    if (inAppBillingObj != null) {
                        val serviceClass = InAppPurchaseEventManager.b(
                            context, "com.android.vending.billing.IInAppBillingService")
                        if (serviceClass != null &&
                            InAppPurchaseEventManager.c(serviceClass, "getPurchaseHistory") != null) {
                            purchaseHistory = InAppPurchaseEventManager.a(
                                InAppPurchaseEventManager.d(context, inAppBillingObj, "inapp"))
                        }
                    }
                } catch (e: Throwable) {
                    CrashShieldHandler.a(e, InAppPurchaseEventManager::class.java)
                    // The throwable goes to the crash shield, and null is forwarded instead of a
                    // partial list.
                    purchaseHistory = null
                }
            } else {
                purchaseHistory = null
            }
        }
        InAppPurchaseActivityLifecycleTracker.a(InAppPurchaseActivityLifecycleTracker.a, context, purchaseHistory, false)
    }
}
