/*
 * Logs a fragment strict-mode violation at error level, then throws it, crashing whichever thread
 * runs this.
 */
package unnamed

import android.util.Log
import androidx.fragment.app.strictmode.Violation

class DeathPenaltyRunnable(private val tag: String?, private val violation: Violation) : Runnable {
    override fun run() {
        Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $tag", violation)
        throw violation
    }
}
