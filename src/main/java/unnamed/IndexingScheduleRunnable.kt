/*
 * Swaps in a new timer for viewIndexer. It cancels the Timer held in e, sets f to null, then
 * starts a Timer that runs indexingTask at once and every 1000 ms after, and stores it in e.
 */
package unnamed

import android.util.Log
import com.facebook.appevents.codeless.ViewIndexer
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.util.Timer
import java.util.TimerTask

class IndexingScheduleRunnable(private val viewIndexer: ViewIndexer, private val indexingTask: TimerTask) : Runnable{

    override fun run() {
        if (CrashShieldHandler.b(ViewIndexer::class.java)) {
            return
        }
        try {
            try {
                if (viewIndexer.e != null) {
                    viewIndexer.e!!.cancel()
                }

                viewIndexer.f = null

                val timer = Timer()
                // Timer throws IllegalStateException if indexingTask was already scheduled or
                // cancelled; the inner catch logs that.
                timer.scheduleAtFixedRate(indexingTask, 0, 1000L)
                viewIndexer.e = timer
            } catch (e: Exception) {
                Log.e(ViewIndexer.b, "Error scheduling indexing job", e)
            }
        } catch (e: Throwable) {
            // Throwables that are not Exceptions reach the crash shield instead.
            CrashShieldHandler.a(e, ViewIndexer::class.java)
        }
    }
}
