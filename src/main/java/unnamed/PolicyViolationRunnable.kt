/*
 * When run, hands the violation to policy.c.a, so that call happens on whichever thread runs this
 * task.
 */
package unnamed

import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation

class PolicyViolationRunnable(private val policy: FragmentStrictMode.Policy, private val violation: Violation) : Runnable {
    override fun run() {
        policy.c.a(violation)
    }
}
