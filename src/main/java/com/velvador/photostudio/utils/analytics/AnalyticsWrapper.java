/*
 * Connects the app to the analytics manager through one process-wide instance. That instance
 * registers the vmanalytics and firebase providers, loads event configuration from the
 * analytics.json asset and adds device values as common parameters. The manager calls back into it
 * to ask whether sending is allowed, whether the network is up, and to perform each HTTP request.
 * Activity callbacks track the front screen and its duration and send an "activity" event on each
 * switch and when the last screen stops, sharing currentScreenName, startTimeMillis, screenStack
 * and lastEventTimeMillis. A static registry also hands out one shared ContentUniqueFetcher per
 * key.
 */
package com.velvador.photostudio.utils.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.app.Activity;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.velvador.analytics.vmanalytics.AnalyticsLimitPolicy;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.FirebaseAnalyticsProvider;
import com.velvador.analytics.vmanalytics.IFirebaseAnalyticsProvider;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.analytics.vmanalytics.VMAnalyticProvider;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.services.OnTerminateAppService;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.Job;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.IdfaReceiver;
import unnamed.StringUtils;

@SuppressWarnings("SameParameterValue")
public class AnalyticsWrapper implements VMAnalyticProvider.IVMAnalyticsUtils, VMAnalyticManager.IInitializeResolver {
    public static final String logTag = UtilsCommon.toLogTag(AnalyticsWrapper.class.getSimpleName());

    public final VMAnalyticManager analyticManager;
    public final VMAnalyticProvider provider;
    public final Context appContext;

    /**
     * Uptime in ms when the current screen came to the front; -1 until the first
     * onActivityStarted.
     */
    public volatile long startTimeMillis = -1;
    /**
     * Uptime of the last state save; -1 means none yet, which canSendEvent treats as allowed and
     * isSendDelayElapsed as not elapsed.
     */
    public volatile long lastEventTimeMillis = -1;
    /**
     * Screens started and not yet stopped, in start order; the same name can appear twice, and
     * remove drops only its first occurrence.
     */
    public final Stack<String> screenStack = new Stack<>();
    /**
     * Any positive value blocks both send checks.
     */
    public final AtomicInteger pendingRequestCount = new AtomicInteger(0);
    public final AtomicReference<Job> pendingJob = new AtomicReference<>();
    public volatile int retryCount = 0;
    public volatile String lastEventName;
    public volatile boolean sessionActive;
    public volatile String currentScreenName;

    @SuppressLint("StaticFieldLeak")
    public static volatile AnalyticsWrapper instance;

    /**
     * Lazy double-checked singleton; only the first caller's context is used, reduced to the
     * application context by the constructor.
     */
    public static AnalyticsWrapper getInstance(Context ctx) {
        AnalyticsWrapper analytics = instance;
        if (analytics == null) {
            synchronized (AnalyticsWrapper.class) {
                analytics = instance;
                if (analytics == null) {
                    instance = analytics = new AnalyticsWrapper(ctx);
                }
            }
        }

        return analytics;
    }

    /**
     * Returns the fetcher for key, creating and storing it once under the ContentUniqueFetcher
     * class lock; a later call with the same key gets the same object.
     */
    public static <E, T> ContentUniqueFetcher<E, T>  getFetcher(String key) {
        ContentUniqueFetcher<E, T> fetcher;
        //noinspection unchecked
        if ((fetcher = (ContentUniqueFetcher<E, T>) fetchers.get(key)) == null) {
            synchronized (ContentUniqueFetcher.class) {
                //noinspection unchecked
                if ((fetcher = (ContentUniqueFetcher<E, T>) fetchers.get(key)) == null) {
                    fetcher = new ContentUniqueFetcher<>();
                    fetchers.put(key, fetcher);
                }
            }
        }
        return fetcher;
    }

    /**
     * Entries are only added here, never removed.
     */
    public static final Map<String, ContentUniqueFetcher> fetchers = new HashMap<>();

    public static VMAnalyticManager getAnalyticManager(Context ctx) {
        return getInstance(ctx).analyticManager;
    }

    public AnalyticsDeviceInfo deviceInfo;

    /**
     * The manager is created before the device info because the IDFA receiver is built around it.
     * The providers are registered before the JSON config is parsed, and device parameters are
     * added last.
     */
    public AnalyticsWrapper(Context ctx) {
        appContext = ctx.getApplicationContext();
        analyticManager = new VMAnalyticManager(this);
        deviceInfo = AnalyticsDeviceInfo.getInstanceWithCallback(appContext, new IdfaReceiver(analyticManager));
        String jsonString = null;

        InputStream inputStream = null;
        try {
            inputStream = appContext.getAssets().open("analytics.json");
            // available() is taken as the asset's full size and filled with one read. On any error
            // jsonString stays null and the config is not parsed, but construction goes on.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            jsonString = new String(buffer, "UTF-8");
        } catch (Throwable e) {
            AnalyticsUtils.reportException(e, appContext);
            Log.e(logTag, "error reading param tree", e);
        } finally {
            UtilsCommon.closeQuietly(inputStream);
        }

        provider = new VMAnalyticProvider(appContext, this);


        analyticManager.providers.put("vmanalytics", provider);
        IFirebaseAnalyticsProvider firebaseStub = FirebaseAnalyticsProvider.getInstance(appContext);
        analyticManager.providers.put("firebase", firebaseStub);

        if (jsonString != null) {
            analyticManager.parseJson(jsonString);
        }

        Map<String, String> deviceParams = deviceInfo.buildParams(appContext);

        // Each device parameter is copied into the manager's common params, replacing any entry
        // with the same key.
        for (Map.Entry<String, String> entry : deviceParams.entrySet()) {
            analyticManager.commonParams.put(entry.getKey(), entry.getValue());
        }

    }

    /**
     * True only after a state save, at least 2 s of uptime since it and no pending request; a save
     * at 10000 ms gives true from 12000 ms on.
     */
    public boolean isSendDelayElapsed() {
        long time = SystemClock.uptimeMillis();
        return pendingRequestCount.get() <= 0 && (lastEventTimeMillis != -1 &&
                lastEventTimeMillis + 2000L <= time);
    }

    @Override
    public boolean canSendEvent() {
        long time = SystemClock.uptimeMillis();
        // Same rule as isSendDelayElapsed, except that sending is also allowed before any state
        // save.
        return pendingRequestCount.get() <= 0 && (lastEventTimeMillis == -1 ||
                lastEventTimeMillis + 2000L <= time);
    }

    @Override
    public boolean isOnline() {
        return UtilsCommon.isNetworkAvailable(appContext);
    }

    @Override
    public boolean sendRequest(String url) throws IOException {
        Response response = null;
        try {
            OkHttpClient client = OkHttpUtils.getDispatcherClient(appContext);
            Request.Builder builder = new Request.Builder();

            builder.url(url);
            Request request = builder.build();
            Call call = client.newCall(request);

            response = call.execute();

            if (response.isSuccessful()) {
                return true;
            } else {
                int responseCode = response.code();
                String responseMessage = response.message();

                Log.e(logTag, "responseCode: " + responseCode +
                        ", responseMessage: " + responseMessage);

                if (responseCode == HttpURLConnection.HTTP_REQ_TOO_LONG) {
                    // The 414 is reported with the URL length, then the limit policy is asked to
                    // shrink; success leads to a false return so the event can be rebuilt smaller.
                    AnalyticsUtils.reportException(new HttpException(responseCode, "414 URI Too Long: " + url.length()), null);
                    if (!AnalyticsLimitPolicy.decreaseLimits()) {
                        Log.e(logTag, "URITooLong: skip event request - minimal limits");
                        return true;
                    }
                }
            }
        } finally {
            // The response is closed on every path, including when an exception leaves the try.
            UtilsCommon.closeQuietly(response);
        }
        return false;
    }

    @Override
    public void stopTerminateService() {
        Context ctx = appContext;
        // The stop is sent only while the service reports it is running.
        if (OnTerminateAppService.isRunning(ctx)) {
            Intent intent = new Intent(ctx, OnTerminateAppService.class);
            ctx.stopService(intent);
        }
    }

    /**
     * A screen (named by its component) comes to the front: the time on the previous screen is
     * reported, and this one is timed from now.
     */
    public void onActivityStarted(String screenName, Activity activity) {
        String previous = currentScreenName;
        // The previous screen's event goes out only when the screen actually changes and timing
        // has begun; restarting the same screen just resets its timer.
        if (previous != null && !previous.equals(screenName) && startTimeMillis >= 0) {
            trackActivityEvent(previous, screenName, true);
        }
        currentScreenName = screenName;
        startTimeMillis = SystemClock.uptimeMillis();
        sessionActive = true;
        // Pushed on every start, so a screen started twice appears twice.
        screenStack.push(screenName);
    }

    /**
     * A screen leaves; when it was the last one shown, the visit to the app ends with it, and its
     * event names no next screen (an empty name, which is sent as no value).
     */
    public void onActivityStopped(Activity activity) {
        // Stopped screens are named by their component string, so only stack entries pushed with
        // that same string are removed.
        String screenName = activity.getComponentName().flattenToShortString();
        screenStack.remove(screenName);
        // The closing event is sent only when no started screen remains and the stopped one is the
        // current screen.
        if (screenStack.isEmpty() && screenName.equals(currentScreenName)) {
            trackActivityEvent(screenName, "", false);
            currentScreenName = null;
            sessionActive = false;
        }
    }

    /** A screen saves its state, the last thing it does that counts as activity in the app. */
    public void onActivitySaveInstanceState(String screenName) {
        lastEventTimeMillis = SystemClock.uptimeMillis();
    }

    public final void trackActivityEvent(String screenName, String nextScreenName, boolean eachPage) {
        // Duration runs from startTimeMillis and is truncated to whole seconds below: 4500 ms
        // gives "4".
        long activeTime = SystemClock.uptimeMillis() - startTimeMillis;
        Context ctx = appContext;
        screenName = AnalyticsUtils.resolveScreenName(ctx, screenName);
        // An empty next name resolves to itself: it has no table entry and no '/' or '.', so ""
        // comes back.
        nextScreenName = AnalyticsUtils.resolveScreenName(ctx, nextScreenName);
        String durationStr = Long.toString(activeTime / 1000);
        // "phone" when the app holds portrait; otherwise "v" for portrait and "h" for any other
        // orientation.
        String orientationStr = Utils.shouldHoldPortrait(ctx) ? "phone" :
                ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                        "v" : "h";
        VMAnalyticManager manager = getAnalyticManager(ctx);
        EventParams.Builder paramsBuilder = StringUtils
                .buildParams("screenName", screenName,
                        "nextScreenName", nextScreenName);
        paramsBuilder.putString("durationString", durationStr);
        paramsBuilder.putString("orientation", orientationStr);

        // Reads the system setting that finishes activities as soon as they leave, defaulting to 0
        // when it is unset.
        boolean neverKeepActivitiesEnabled = Settings.Global
                .getInt(ctx.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0
        ;

        // The key gets 1 when that setting is on and a null value otherwise.
        paramsBuilder.putObject("dontKeep", neverKeepActivitiesEnabled ? Integer.valueOf(1) : null);
        manager.sendEvent("activity", paramsBuilder.getParams(), false);
    }
}
