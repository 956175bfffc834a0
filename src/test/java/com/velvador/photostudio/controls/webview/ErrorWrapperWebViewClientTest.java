package com.velvador.photostudio.controls.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.velvador.photostudio.activities.PhotoJobs;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Web screens learn of a failed page through one callback, once, with the code and reason. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorWrapperWebViewClientTest {

    private static class Recorder extends ErrorWrapperWebViewClient {
        final List<List<Object>> errors = new ArrayList<>();

        Recorder() {
            super(true);
        }

        @Override
        public void onPageError(String url, boolean isMainFrame, Integer errorCode, String errorMessage) {
            errors.add(Arrays.<Object>asList(url, isMainFrame, errorCode, errorMessage));
        }
    }

    @Test
    public void loadAndHttpErrorsAreReportedOnceWithTheirDetails() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        Recorder client = new Recorder();
        client.onReceivedError(view, PhotoJobs.webRequest("https://x/page", true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // The old form of the callback fires too; it must not report the failure again.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://x/page");
        client.onReceivedHttpError(view, PhotoJobs.webRequest("https://x/style.css", false),
                new WebResourceResponse("text/css", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])));
        assertEquals(Arrays.asList(
                Arrays.<Object>asList("https://x/page", true, -2, "net::ERR_NAME_NOT_RESOLVED"),
                Arrays.<Object>asList("https://x/style.css", false, 404, "Not Found")), client.errors);
    }

    @Test
    public void faviconIsServedFromTheAppForSubresourcesOnly() throws Exception {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        Recorder client = new Recorder();
        WebResourceResponse favicon = client.shouldInterceptRequest(view, PhotoJobs.webRequest("https://x/favicon.ico?v=2", false));
        assertEquals("image/png", favicon.getMimeType());
        favicon.getData().close();
        assertNull(client.shouldInterceptRequest(view, PhotoJobs.webRequest("https://x/favicon.ico", true)));
        assertNull(client.shouldInterceptRequest(view, PhotoJobs.webRequest("https://x/logo.png", false)));
    }
}
