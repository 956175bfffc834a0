/*
 * Queues JavaScript snippets and runs them in the WebView only while the observed lifecycle is
 * resumed and the optional WebViewController reports ready. Lifecycle callbacks flip the pageReady
 * flag, onResume flushes the queue by calling enqueueScript with null, and onDestroy detaches the
 * observer. A script that throws stays queued for the next flush.
 */
package com.velvador.photostudio.utils.web;

import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class JsController implements LifecycleObserver, DefaultLifecycleObserver {

    /**
     * Scripts waiting to run, in insertion order; each is removed only after evaluateJavascript
     * returns without throwing.
     */
    public final ArrayList<String> pendingScripts = new ArrayList<>();
    public final WebViewController webViewController;

    @Nullable
    public final WebView webView;

    public Lifecycle lifecycle;

    /**
     * Set by onResume and cleared by onPause, so it stays false until the first resume.
     */
    public boolean pageReady = false;

    public JsController(LifecycleOwner lifecycleOwner, String logTag, WebViewController webViewController, WebView webView) {
        this.webViewController = webViewController;
        this.webView = webView;
        observeLifecycle(lifecycleOwner);
    }

    /**
     * A null script only flushes the queue; for example, with two queued scripts and pageReady
     * true, both run in order and the list ends empty.
     */
    public void enqueueScript(String script) {
        if (script == null && pendingScripts.isEmpty()) {
            return;
        }
        if (script != null) {
            pendingScripts.add(script);
        }
        // Queued scripts run only while resumed and once the controller reports ready
        if (pageReady && (webViewController == null || webViewController.isReady())) {
            final Iterator<String> iterator = pendingScripts.iterator();
            while (iterator.hasNext()) {
                final String pScript = iterator.next();
                try {
                    Utils.evaluateJavascript(webView, pScript, null);
                    // Removing through the iterator avoids a ConcurrentModificationException; a
                    // failing script is left in place and retried on the next flush.
                    iterator.remove();
                } catch (Throwable e) {
                    AnalyticsUtils.reportException(e, webView.getContext());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Detaches from any previously observed lifecycle first, so the controller is never registered
     * with two owners; passing null only detaches.
     */
    public void observeLifecycle(LifecycleOwner lifecycleOwner) {
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
        if (lifecycleOwner != null) {
            this.lifecycle = lifecycleOwner.getLifecycle();
            lifecycle.addObserver(this);
        } else {
            this.lifecycle = null;
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        pageReady = true;
        enqueueScript(null);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        pageReady = false;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        observeLifecycle(null);
    }
}
