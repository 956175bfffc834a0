/*
 * Completes a Graph request. An error's exception goes to onFailure. Otherwise the response JSON
 * is cached under the access token and then passed to onSuccess. checkNotNull throws if the body
 * is missing.
 */
package unnamed

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.ProfileInformationCache
import com.facebook.internal.Utility

class ProfileCacheCallback(
    val callback: Utility.GraphMeRequestWithCacheCallback,
    val accessToken: String
) : GraphRequest.Callback {
    override fun onCompleted(response: GraphResponse) {
        val error = response.error
        if (error != null) {
            callback.onFailure(error.exception)
        } else {
            val graphObject = response.jsonObject
            checkNotNull(graphObject)
            ProfileInformationCache.putProfileInformation(accessToken, graphObject)
            callback.onSuccess(graphObject)
        }
    }
}
