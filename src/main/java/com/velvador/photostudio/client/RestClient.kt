/*
 * Builds and caches the Retrofit CompositionAPI for the social API, along with one shared Gson for
 * snake_case fields and space-separated timestamps. getClient creates the client lazily, with
 * double-checked locking on the RestClient class. tokenChanged and setUseTestServer clear that
 * cache, so the next getClient rebuilds it. Each request passes through an interceptor that sets a
 * JSON Accept header, the stored access token and device query parameters and resolves the host.
 * An authenticator re-sends a challenged request at most once with the current token.
 */
package com.velvador.photostudio.client

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.facebook.login.LoginManager
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.models.SocialProvider
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.network.OkHttpUtils
import com.velvador.photostudio.utils.network.ServerHosts
import okhttp3.Authenticator
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RestClient {

    const val PREF_NAME: String = "composition_client"
    const val BASE_URL = "https://photolabsocialapi.pho.to/api/v1/"
    const val KEY_USE_TEST_URL: String = "use_test_url"

    @Volatile
    private var sGsonInstance: Gson? = null

    /**
     * Null means no client is built yet; it is written only under the class lock.
     */
    @Volatile
    private var sApiInterface: CompositionAPI? = null

    @JvmStatic
    fun tokenChanged() {
        synchronized(RestClient::class.java) {
            sApiInterface = null
        }
    }

    /**
     * Adds the hooks to the caller's builder and returns a new, uncached API. The lambdas keep the
     * context, so getClient passes the application context.
     */
    @JvmStatic
    fun createNewClient(context: Context, builder: OkHttpClient.Builder): CompositionAPI {
        builder.authenticator(object : Authenticator {
            override fun authenticate(route: Route?, response: Response): Request? {
                // give up once the request has already been retried
                if (responseCount(response) >= 2) {
                    return null
                }

                val token: String? = UserToken.getToken(context)
                val request: Request = response.request
                val headers: Headers.Builder = request.headers.newBuilder()
                // With no stored token, the retry goes out with the same headers.
                if (token != null) {
                    headers.removeAll("Access-Token")
                    headers.add("Access-Token", token)
                }
                return request.newBuilder()
                    .headers(headers.build())
                    .build()
            }

            // Counts this response and every prior one. A first 401 gives 1 and is retried; a 401
            // after that retry gives 2, so authenticate returns null and OkHttp returns that
            // response.
            private fun responseCount(response: Response?): Int {
                var response: Response? = response
                var result = 1
                // The assignment inside the condition walks the chain, and the loop stops at the
                // first null priorResponse.
                while ((response!!.priorResponse.also { response = it }) != null) {
                    result++
                }
                return result
            }
        })
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val original: Request = chain.request()
                val builder = original.newBuilder()
                builder.header("Accept", "application/json")
                builder.method(original.method, original.body)
                val token: String? = UserToken.getToken(context)
                // Empty tokens are skipped here, while the authenticator skips only null.
                if (!TextUtils.isEmpty(token)) {
                    builder.header("Access-Token", token!!)
                }
                // The !! throws if ServerHosts.resolve returns null for this URL; the device
                // parameters are added to every call's query.
                val urlBuilder: HttpUrl.Builder = ServerHosts.resolve(original.url)!!.newBuilder()
                AnalyticsDeviceInfo.getInstance(context).addParams(context, urlBuilder)
                builder.url(urlBuilder.build())
                return chain.proceed(builder.build())
            }
        })

        // The base URL depends on the test-server flag read now, so changing the flag needs a
        // rebuilt client.
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(Utils.rewriteUrlString(context, BASE_URL, isUseTestServer(context)))
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create(getGson()))
            .build()
        return retrofit.create(CompositionAPI::class.java)
    }

    @JvmStatic
    fun getClient(context: Context): CompositionAPI {
        // The fast path reads the volatile field once. The second read under the lock stops two
        // threads from each building a client.
        var api: CompositionAPI? = sApiInterface
        if (api == null) {
            synchronized(RestClient::class.java) {
                api = sApiInterface
                if (api == null) {
                    val builder: OkHttpClient.Builder = OkHttpUtils.getDispatcherClient(context).newBuilder()
                    api = createNewClient(context.getApplicationContext(), builder)
                    sApiInterface = api
                }
            }
        }
        return api!!
    }

    @JvmStatic
    fun getGson(): Gson {
        if (sGsonInstance == null) {
            synchronized(RestClient::class.java) {
                if (sGsonInstance == null) {
                    val builder: GsonBuilder = GsonBuilder()
                    // A field named apiKey maps to JSON api_key.
                    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    // Dates are read and written with a space, not 'T', between the date and time
                    // parts.
                    builder.setDateFormat("yyyy-MM-dd' 'HH:mm:ss")
                    sGsonInstance = builder.create()
                }
            }
        }
        return sGsonInstance!!
    }

    @JvmStatic
    fun isUseTestServer(context: Context): Boolean {
        // Defaults to the production host when the flag has never been written.
        val pref: SharedPreferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        return pref.getBoolean(KEY_USE_TEST_URL, false)
    }

    @JvmStatic
    fun setUseTestServer(context: Context, useTest: Boolean) {
        val pref: SharedPreferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        pref.edit().putBoolean(KEY_USE_TEST_URL, useTest).apply()
        // Logging out and dropping the cached client make the next getClient use the chosen server
        // with no token from the old one.
        logout(context)
        tokenChanged()
    }

    /**
     * Leaves the cached client in place, since the interceptor reads the token on each request and
     * sees the cleared value.
     */
    @JvmStatic
    fun logout(context: Context) {
        // Any failure is printed and swallowed, so the steps after it are skipped and the caller
        // gets no signal.
        try {
            if (SocialProvider.Huawei == UserToken.getSocialProvider(context)) {
            }
            UserToken.clear(context)
            LoginManager.getInstance().logOut()
            context.getSharedPreferences("com.jaltatec.instagramhelper.SharedPrefUtils", Context.MODE_PRIVATE).edit().clear().apply()

            // Feed listeners are notified only after the token and login state are cleared.
            FeedLoader.notifyFeedChanged(context)

            //clear cookies
            CookieSyncManager.createInstance(context)
            CookieManager.getInstance().removeAllCookie()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
