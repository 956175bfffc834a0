/*
 * Reports a web-combo error to a server with a GET request to the given URL, carrying the message
 * in an error_message query parameter, through OkHttp's blocking execute. Because the call blocks,
 * run it off the main thread, for example on an executor.
 */
package com.velvador.photostudio.utils.web;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.stickers.utils.UtilsCommon;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebComboErrorSender implements Runnable {
    public final String url;
    public final String errorMessage;
    public final Context context;

    public WebComboErrorSender(String url, String errorMessage, Context context) {
        this.url = url;
        this.errorMessage = errorMessage;
        this.context = context;
    }

    @Override
    public void run() {
        Response response = null;

        try {
            // appendQueryParameter encodes the message and keeps any query already on url; "bad
            // input" becomes error_message=bad%20input.
            Uri uri = Uri.parse(this.url).buildUpon().appendQueryParameter("error_message", this.errorMessage).build();
            Request.Builder builder = new Request.Builder();
            builder.url(uri.toString());
            builder.header("Accept", "application/json");
            Request request = builder.build();
            OkHttpClient okHttpClient = OkHttpUtils.getDispatcherClient(this.context);
            response = okHttpClient.newCall(request).execute();
            // A non-2xx reply is only logged and is not retried.
            if (!response.isSuccessful()) {
                Log.e(WebComboBuilderUtils.TAG, "Http code: " + response.code());
            }
        } catch (Throwable e) {
            Log.e(WebComboBuilderUtils.TAG, "send error: " + this.errorMessage, e);
            AnalyticsUtils.reportException(e, this.context);
            return;
        } finally {
            // Closing in finally releases the connection on success, on an HTTP error or on an
            // exception; response stays null if execute never returned.
            UtilsCommon.closeQuietly(response);
        }

    }
}
