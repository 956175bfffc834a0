/*
 * Orders InstrumentData by its own compareTo under the crash shield for ANRHandler. A flagged
 * class or any throwable makes the two items compare as equal, returning 0.
 */
package unnamed

import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.anrreport.ANRHandler
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.util.Comparator

object InstrumentDataComparator: Comparator<InstrumentData> {
    override fun compare(o1: InstrumentData, o2: InstrumentData): Int {
        if (CrashShieldHandler.isObjectCrashing(ANRHandler::class.java)) {
            return 0
        }
        try {
            return o1.compareTo(o2)
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, ANRHandler::class.java)
        }
        return 0
    }

}
