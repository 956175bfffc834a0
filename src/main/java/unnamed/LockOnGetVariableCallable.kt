/*
 * Runs the inner callable, stores its result in variable.a and always returns null.
 */
package unnamed

import com.facebook.internal.LockOnGetVariable
import java.util.concurrent.Callable

class LockOnGetVariableCallable(
    private val variable: LockOnGetVariable,
    private val callable: Callable<Any>
) : Callable<Any> {

    override fun call(): Any? {
        var tasks = variable
        try {
            variable.a = callable.call()
        } finally {
            val latch = tasks.b
            latch?.countDown()
        }

        return null
    }
}
