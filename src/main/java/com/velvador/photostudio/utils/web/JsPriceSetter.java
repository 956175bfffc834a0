/*
 * Turns each price string delivered through the LiveData Observer callback into a set_price
 * JavaScript call and evaluates it in the attached WebView. The last script is kept in
 * priceScript, so executeJs can run it again once webView is assigned.
 */
package com.velvador.photostudio.utils.web;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

import java.util.Locale;

public class JsPriceSetter implements Observer<String> {

    @Nullable
    public WebView webView;
    public String priceScript;
    public final String logTag;

    public JsPriceSetter(LifecycleOwner lifecycleOwner, String logTag) {
        this.logTag = logTag;
        final LiveData<String> subscriptionPriceLD = new MutableLiveData<>();
        subscriptionPriceLD.observe(lifecycleOwner, this);
    }

    @Override
    public void onChanged(String price) {
        // Locale.US keeps the formatting independent of the device locale; a price of "4.99"
        // yields set_price('4.99');.
        priceScript = String.format(Locale.US, "set_price('%s');", price);
        executeJs();
    }

    public final void executeJs() {
        // Nothing runs until a WebView is set and at least one price has arrived.
        if (webView != null && !TextUtils.isEmpty(priceScript)) {
            try {
                Log.i(logTag, "Execute JS: " + priceScript);
                Utils.evaluateJavascript(webView, priceScript, null);
            } catch (Throwable throwable) {
                AnalyticsUtils.reportException(throwable, webView.getContext());
                throwable.printStackTrace();
            }
        }
    }
}
