package com.jaltatec.instagramhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.browse.BrowseTest;
import com.velvador.photostudio.browse.ScreenTabsTest;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Instagram sign-in as the web tab's page asks for it: its Instagram link starts the sign-in screen
 * on the stand-in's authorize URL with the page's scope. The sign-in runs in a web view, and
 * Robolectric's web view loads nothing; so the test plays the page's part (it opens the authorize
 * URL and takes the redirect), the activity's web view client reads the code from it, and the web
 * tab hands the code to the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class, qualifiers = "w360dp-h800dp")
public class InstagramLoginActivityServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void authorizeRedirectGivesTheCode() throws Exception {
        Activity tab = BrowseTest.openFromDrawer(BrowseTest.startMain(), "Web", "MainTabActivity");
        Uri link = Uri.parse(ScreenTabsTest.tapPageLink(tab, server.baseUrl() + "/pages/web.html?", "nativeInstagramPerms"));
        Intent intent = BrowseTest.awaitIntent(tab, "InstagramLoginActivity");
        String authUrl = intent.getStringExtra(InstagramLoginActivity.EXTRA_AUTH_URL);
        assertTrue(authUrl, authUrl.startsWith(server.baseUrl() + "/oauth/authorize/")
                && authUrl.endsWith("&scope=" + link.getQueryParameter("perms")));

        InstagramLoginActivity activity = PhotoJobs.open(intent);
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
        String code = redirect.getQueryParameter("code");
        assertEquals(code, shadow.getResultIntent().getStringExtra(InstagramLoginActivity.EXTRA_RESULT_TOKEN));

        shadowOf(tab).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        PhotoJobs.idle();
        assertEquals(link.getQueryParameter("func") + "({\"result\":\"" + code + "\"})",
                shadowOf((WebView) tab.findViewById(R.id.web_view)).getLastEvaluatedJavascript());
    }
}
