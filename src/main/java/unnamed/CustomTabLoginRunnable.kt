/*
 * Calls the handler's o and then B with the request and result bundle. A FacebookException from
 * either call instead reaches B with null values and the exception.
 */
package unnamed

import android.os.Bundle
import com.facebook.FacebookException
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient

class CustomTabLoginRunnable(
    private val handler: CustomTabLoginMethodHandler,
    private val request: LoginClient.Request,
    private val values: Bundle
) : Runnable {

    override fun run() {
        try {
            handler.o(request, values)
            handler.B(request, values, null)
        } catch (exc: FacebookException) {
            handler.B(request, null, exc)
        }
    }
}
