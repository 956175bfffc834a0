/*
 * Routes an activity result to the processor from getShareResultProcessor. A pending AppCall is
 * taken only when its a() equals what NativeProtocol.i reads from data and its b() equals
 * requestCode. For a taken call, the File from NativeAppCallAttachmentStore.d is deleted, the
 * intent becomes a FacebookException or a result Bundle, and exactly one of the processor's a, b
 * or c runs. True means the result matched the pending call.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.internal.AppCall
import com.facebook.internal.CallbackManagerImpl
import com.facebook.internal.NativeAppCallAttachmentStore
import com.facebook.internal.NativeProtocol
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import com.facebook.share.internal.ShareInternalUtility

/**
 * Activity result callback that will be executed when share operation completes
 */
class ShareActivityResultCallback(private val requestCode: Int) : CallbackManagerImpl.Callback {
    override fun onActivityResult(resultCode: Int, data: Intent?): Boolean {
        val resultProcessor = ShareInternalUtility.getShareResultProcessor(null)
        val callId = NativeProtocol.i(data)
        var appCall: AppCall? = null
        if (callId != null) {
            // Take the pending call only if it belongs to this result
            appCall = synchronized(AppCall.a) {
                val pendingCall = AppCall.a.a()
                if (pendingCall != null && pendingCall.a() == callId && pendingCall.b() == requestCode) {
                    AppCall.a.b(null)
                    pendingCall
                } else {
                    null
                }
            }
        }
        var resultBundle: Bundle? = null
        if (appCall != null) {
            // Clean up the attachment directory of the call
            NativeAppCallAttachmentStore.d(appCall.a(), false)?.deleteRecursively()
            // A null data counts as no error. Otherwise, when NativeProtocol.o(data) holds,
            // errorData is the error bundle from h(data), or data's extras if h returns null. A
            // shield flag or throwable leaves it null before NativeProtocol.j runs.
            val e: FacebookException? = if (data != null) {
                var errorData: Bundle? = null
                if (!CrashShieldHandler.b(NativeProtocol::class.java)) {
                    try {
                        if (NativeProtocol.o(data)) {
                            val bridgeArgs = NativeProtocol.h(data)
                            errorData = if (bridgeArgs != null) bridgeArgs.getBundle("error") else data.extras
                        }
                    } catch (t: Throwable) {
                        CrashShieldHandler.a(t, NativeProtocol::class.java)
                        errorData = null
                    }
                }
                NativeProtocol.j(errorData)
            } else null

            if (e != null) {
                // A FacebookOperationCanceledException goes to a; any other exception goes to b.
                if (e is FacebookOperationCanceledException) {
                    resultProcessor.a(appCall)
                } else {
                    resultProcessor.b(appCall, e)
                }
            } else {
                if (data != null ) {
                    if (!CrashShieldHandler.b(NativeProtocol::class.java)) {
                        try {
                            val protocolVersion = NativeProtocol.n(data)
                            val intentBundle = data.extras
                            // When NativeProtocol.p accepts the version, the result is the
                            // RESULT_ARGS sub-bundle, otherwise the whole extras. A throwable
                            // leaves resultBundle null, and c still runs.
                            resultBundle = if (NativeProtocol.p(protocolVersion) && intentBundle != null) {
                                intentBundle.getBundle("com.facebook.platform.protocol.RESULT_ARGS")
                            } else {
                                intentBundle
                            }
                        } catch (t: Throwable) {
                            CrashShieldHandler.a(t, NativeProtocol::class.java)
                        }
                    }
                }
                resultProcessor.c(appCall, resultBundle)
            }
            return true
        }
        return false
    }
}
