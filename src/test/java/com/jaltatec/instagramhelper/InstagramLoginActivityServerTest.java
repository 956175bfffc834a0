package com.jaltatec.instagramhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.utils.network.ServerHosts;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Instagram sign-in against the stand-in. The sign-in runs in a web view, and Robolectric's web
 * view loads nothing; so the test plays the page's part (it opens the authorize URL that
 * WebTabFragment builds and takes the redirect), and the activity's web view client reads the
 * code from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstagramLoginActivityServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void authorizeRedirectGivesTheCode() throws Exception {
        // As WebTabFragment builds them.
        String redirectUrl = ServerHosts.resolve("https://auth.app.example/ig/access_token");
        String authUrl = MessageFormat.format(
                ServerHosts.resolve("https://api.instagram.com/oauth/authorize/?app_id={0}&redirect_uri={1}&response_type=code"),
                "YOUR_INSTAGRAM_APP_ID", InstagramHelper.urlEncode(redirectUrl));
        assertTrue(authUrl, authUrl.startsWith(server.baseUrl() + "/oauth/authorize/"));

        Intent intent = new Intent().putExtra(InstagramLoginActivity.EXTRA_AUTH_URL, authUrl)
                .putExtra(InstagramLoginActivity.EXTRA_REDIRECT_URL, redirectUrl);
        InstagramLoginActivity activity = Robolectric.buildActivity(InstagramLoginActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R$id.insta_login_webview);
        assertEquals(authUrl, shadowOf(webView).getLastLoadedUrl());

        HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        page.disconnect();

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PhotoJobs.webRequest(redirect.toString(), true)));
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(redirect.getQueryParameter("code"),
                shadow.getResultIntent().getStringExtra(InstagramLoginActivity.EXTRA_RESULT_TOKEN));
    }
}
