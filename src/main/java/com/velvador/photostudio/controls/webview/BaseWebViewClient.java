/*
 * A WebView client that diverts link navigation away from the page. A URL is first offered to the
 * deep-link handler, then to an external app when its scheme is one of a fixed set of phone,
 * messaging, mail, map or store schemes, and only otherwise to the default handling. Subclasses
 * supply the lifecycle owner that the deep-link handler needs, and error reporting comes from the
 * parent class.
 */
package com.velvador.photostudio.controls.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleOwner;

import com.velvador.photostudio.activities.deeplink.DeepLinksActivity;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

public abstract class BaseWebViewClient extends ErrorWrapperWebViewClient {
    public final Context appContext;

    public BaseWebViewClient(Context context) {
        // The context is kept as given and used both to start activities and to handle deep links.
        appContext = context;
    }

    public BaseWebViewClient(Context context, boolean suppressDefault) {
        super(suppressDefault);
        appContext = context;
    }

    public abstract LifecycleOwner getLifecycleOwner();

    public static boolean launchExternalIntent(
            Context context,
            String urlString) {
        Uri uri = Utils.parseUriOrNull(urlString);
        // A relative string such as "page.html" has no scheme, so it never matches and is never
        // launched.
        final boolean hasScheme = uri != null && uri.getScheme() != null && !TextUtils.isEmpty(uri.getScheme());
        final String scheme = hasScheme ? uri.getScheme() : null;
        boolean launch = "tel".equals(scheme) //
                || "sms".equals(scheme) //
                || "smsto".equals(scheme) //
                || "mms".equals(scheme) //
                || "mmsto".equals(scheme) //
                || "mailto".equals(scheme) //
                || "geo".equals(scheme) //
                || "market".equals(scheme) //
                ;
        if (launch) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                // NEW_TASK is needed because appContext need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.reportException(e, null);
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request == null ? null : request.getUrl();
        String urlString = uri == null ? null : uri.toString();
        // The checks short-circuit in order: the first step that returns true stops the rest, and
        // true keeps the WebView from loading the URL. A "mailto:" URL not taken as a deep link is
        // launched externally and true is returned.
        return //
                uri != null && DeepLinksActivity.handleDeepLink(appContext, getLifecycleOwner(), uri)
                        || urlString != null && launchExternalIntent(appContext, urlString)
                        || super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This is the older string-based callback, and it runs the same three steps in the same
        // order.
        return //
                DeepLinksActivity.handleDeepLink(appContext, getLifecycleOwner(), Uri.parse(url))
                        || launchExternalIntent(appContext, url)
                        || super.shouldOverrideUrlLoading(view, url);
    }
}
