/*
 * Handles a Graph response. When response.d is null and response.e has success set to true, it
 * calls InstrumentUtility.a with the b field of each entry in validReports.
 */
package unnamed

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.anrreport.ANRHandler
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import org.json.JSONException

class ReportDeletionCallback(private val validReports: List<InstrumentData>) : GraphRequest.Callback {
    override fun onCompleted(response: GraphResponse) {
        if (CrashShieldHandler.b(ANRHandler::class.java)) {
            return
        }

        try {
            try {
                // A null e skips the loop. A missing or non-boolean success key makes getBoolean
                // throw JSONException; that exception is dropped, so no entry is passed on.
                if (response.d == null && response.e?.getBoolean("success") == true) {
                    for (instrumentData in validReports) {
                        InstrumentUtility.a(instrumentData.b)
                    }
                }
            } catch (e: JSONException) {
            }
        } catch (e: Throwable) {
            CrashShieldHandler.a(e, ANRHandler::class.java)
        }
    }
}
