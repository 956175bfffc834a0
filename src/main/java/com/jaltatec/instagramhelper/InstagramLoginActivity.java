package com.jaltatec.instagramhelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Instagram sign-in in a web view. Opens "insta_auth_url"; when the page redirects to
 * "insta_redirect_url" the authorization code (or, in the implicit flow, the access token) is
 * returned under "insta_result_token" with RESULT_OK. Back, or a redirect carrying an error,
 * ends with RESULT_CANCELED.
 */
public class InstagramLoginActivity extends AppCompatActivity {
    public static final String EXTRA_AUTH_URL = "insta_auth_url";
    public static final String EXTRA_REDIRECT_URL = "insta_redirect_url";
    public static final String EXTRA_RESULT_TOKEN = "insta_result_token";

    private String redirectUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String authUrl = intent != null ? intent.getStringExtra(EXTRA_AUTH_URL) : null;
        redirectUrl = intent != null ? intent.getStringExtra(EXTRA_REDIRECT_URL) : null;
        if (TextUtils.isEmpty(authUrl) || TextUtils.isEmpty(redirectUrl)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        final WebView webView = new WebView(this);
        webView.setId(R$id.insta_login_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }
        });
        setContentView(webView);
        if (savedInstanceState == null) {
            webView.loadUrl(authUrl);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    /** Ends the sign-in when the page goes to the redirect url; true when it did. */
    private boolean handleUrl(Uri uri) {
        if (uri == null || !uri.toString().startsWith(redirectUrl)) {
            return false;
        }
        String token = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(token) && uri.getFragment() != null) {
            token = Uri.parse("?" + uri.getFragment()).getQueryParameter("access_token");
        }
        if (TextUtils.isEmpty(token)) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESULT_TOKEN, token));
        }
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final WebView webView = findViewById(R$id.insta_login_webview);
        if (webView != null) webView.saveState(outState);
    }
}
