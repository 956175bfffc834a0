/*
 * Funnels the WebView's load error callbacks into one abstract onPageError call. This covers
 * network errors in both old and new forms, HTTP status errors and SSL errors, each reported with
 * a URL, a main-frame flag, an optional code and a message. suppressDefault decides whether the
 * network and HTTP callbacks also run the base WebViewClient behaviour. Separately, subresource
 * requests for a favicon are answered from the app's assets when that file can be opened.
 */
package com.velvador.photostudio.controls.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.velvador.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;

public abstract class ErrorWrapperWebViewClient extends WebViewClient {
    /**
     * When this is true, the network and HTTP error callbacks skip the base implementation. The
     * SSL callback calls the base implementation regardless.
     */
    public final boolean suppressDefault;

    public ErrorWrapperWebViewClient() {
        suppressDefault = false;
    }

    public ErrorWrapperWebViewClient(boolean suppressDefault) {
        this.suppressDefault = suppressDefault;
    }

    /**
     * This is the single sink for every reported error, and errorCode is null whenever no code is
     * known.
     */
    public abstract void onPageError(
            String url,
            boolean isMainFrame,
            Integer errorCode,
            String errorMessage);

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!suppressDefault)
            super.onReceivedError(view, errorCode, description, failingUrl);

        if (UtilsCommon.supportsResourceErrors())
            return; // Processed by the new variant of method.

        // The legacy form always reports the error as a main-frame error.
        onPageError(failingUrl, true, errorCode, description);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!suppressDefault)
            super.onReceivedError(view, request, error);

        String urlString;
        Integer errorCode;
        String errorMessage;

        // Without a usable error object the code is left null and the fixed message "WebError" is
        // reported.
        if (error == null || !UtilsCommon.supportsResourceErrors()) {
            urlString = null;
            errorCode = null;
            errorMessage = "WebError";
        } else {
            errorCode = error.getErrorCode();
            CharSequence desc = error.getDescription();
            errorMessage = desc == null ? null : String.valueOf(desc);
        }

        if (request != null) {
            Uri uri = request.getUrl();
            urlString = uri == null ? null : uri.toString();
        } else
            urlString = null;

        onPageError(urlString, request.isForMainFrame(), errorCode, errorMessage);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(
            WebView view,
            WebResourceRequest request,
            WebResourceResponse errorResponse) {
        if (!suppressDefault)
            super.onReceivedHttpError(view, request, errorResponse);

        String urlString;
        Integer errorCode;
        String reason;

        if (errorResponse != null) {
            // The HTTP status, for example 404, becomes the error code, and the reason phrase
            // becomes the message.
            errorCode = errorResponse.getStatusCode();
            reason = errorResponse.getReasonPhrase();
        } else {
            reason = "HttpError";
            errorCode = null;
        }

        if (request != null) {
            Uri uri = request.getUrl();
            urlString = uri == null ? null : uri.toString();
        } else
            urlString = null;

        onPageError(urlString, request.isForMainFrame(), errorCode, reason);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base WebViewClient cancels the load on SSL errors, and that happens here whatever
        // suppressDefault says.
        super.onReceivedSslError(view, handler, error);

        String urlString;
        String errorMessage;

        errorMessage = error != null ? error.toString() : "SslError";
        if (error != null) {
            urlString = error.getUrl();
        } else
            urlString = null;

        // SSL failures carry no numeric code and are always reported as main-frame errors, with
        // the SslError text as the message.
        onPageError(urlString, true, null, errorMessage);
    }

    /**
     * Builds a response from the bundled favicon.ico asset, or returns null when the asset cannot
     * be opened. The opened stream is handed to the response for the WebView to read.
     */
    public final WebResourceResponse loadFaviconResponse(@NonNull Context context) {
        BufferedInputStream inputStream;
        WebResourceResponse response = null;

        try {
            inputStream = new BufferedInputStream(context.getAssets().open("favicon.ico"));
        } catch (Throwable e) {
            // No bundled favicon: let the request go through normally.
            return response;
        }
        response = new WebResourceResponse("image/png", null, inputStream);
        return response;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Main-frame loads are never intercepted, so only subresource requests are checked.
        if (request != null && !request.isForMainFrame()) {
            Uri uri = request.getUrl();
            String path = uri == null ? null : uri.getPath();
            // Only the path is tested, so "/static/favicon.ico?v=2" matches because the query is
            // not part of the path.
            if (!TextUtils.isEmpty(path) && path
                    .endsWith("/favicon.ico")) {
                if (view != null) {
                    WebResourceResponse response = loadFaviconResponse(view.getContext());
                    if (response != null) {
                        return response;
                    }
                }
            }
        }

        // Returning null tells the WebView to fetch the resource itself.
        return null;
    }
}
