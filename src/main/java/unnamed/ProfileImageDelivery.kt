/*
 * Wraps a finished image load's request, error, cancel flag and bitmap into an ImageResponse and
 * delivers it on the thread that runs this Runnable.
 */
package unnamed

import android.graphics.Bitmap
import com.facebook.internal.ImageRequest
import com.facebook.internal.ImageResponse
import com.facebook.login.widget.ProfilePictureView
import com.facebook.login.widget.`ProfilePictureView$2`

/**
 * The callback must be the profile picture view's own callback class; any other
 * ImageRequest.Callback makes run throw ClassCastException.
 */
class ProfileImageDelivery(
    private val request: ImageRequest,
    private val error: Exception?,
    private val cancelled: Boolean,
    private val bitmap: Bitmap?,
    private val callback: ImageRequest.Callback
) : Runnable {

    override fun run() {
        val response = ImageResponse(request, error, cancelled, bitmap)
        // Hands the response back to the profile picture view that issued the request
        ProfilePictureView.a((callback as `ProfilePictureView$2`).`this$0`, response)
    }
}
