/*
 * Asks the config server for the current config version and marks the cached config stale when the
 * version differs or the check fails. doWork runs checkNewConfig with the application context and
 * always reports success, so the worker itself never retries a failed check. Staleness is
 * signalled by zeroing SyncConfigService.lastCheckedMillis, the same field SyncConfigWorker
 * clears.
 */
package com.velvador.photostudio.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.stickers.utils.UtilsCommon;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Сервис синхронизации конфигов запускается воркером при необходимости
 */
public class CheckNewConfigService extends Worker {
    public static final String TAG = UtilsCommon.getTag(CheckNewConfigService.class.getSimpleName());

    @NonNull
    @Override
    public Result doWork() {
        checkNewConfig(getApplicationContext());
        return Result.success();
    }

    /**
     * Запрашивает конфиг и сравнивает версию из заголовка ответа с текущей;
     * если версия изменилась или запрос не удался, помечает конфиг устаревшим.
     *
     * @return всегда false
     */
    public static boolean checkNewConfig(Context context) {

        String currentConfigId = SyncConfigService.getConfigVersion(context);
        // A null id, or one starting with an underscore, skips the request entirely and leaves
        // lastCheckedMillis untouched.
        if (Constants.isInvalidConfigId(currentConfigId)) {
            return false;
        }

        String configVersion = null;
        Response response = null;
        try {
            AnalyticsEvent.logConfigRequest(context, true);
            Settings.Timeouts.Timeout timeout = Settings.getConfigTimeouts(context);
            HttpUrl httpUrl = AnalyticsDeviceInfo.getInstanceWithCallback(context, null)
                    .newUrlBuilder(context, Constants.getConfigUrl(context))
                    .build();
            // The client is derived from the shared dispatcher client, with head and get timeouts
            // taken from the config timeout settings.
            OkHttpClient client = OkHttpUtils.withTimeouts(OkHttpUtils.getDispatcherClient(context), timeout.head, timeout.get).build();
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .get()
                    .build();
            response = client.newCall(request).execute();
            configVersion = response.header("config_id", null);

            AnalyticsEvent.logConfigReceived(context, true, configVersion, response.code());

            // A missing config_id header gives null, which never equals the current id, so that
            // case also marks the config expired.
            if (!currentConfigId.equals(configVersion)) {
                // set config expired, if version changed
                SyncConfigService.lastCheckedMillis = 0L;
            }
        } catch (Throwable t) {
            // Any failure, from building the URL to the request itself, forces expiry as well;
            // configVersion in the log is still null if the header was never read.
            AnalyticsUtils.reportException(t, context);
            Log.e(TAG, "Exception: Force setConfigExpired() current = " + currentConfigId + "; new = " + configVersion, t);
            SyncConfigService.lastCheckedMillis = 0L;
        } finally {
            // response is still null when the call failed before returning.
            UtilsCommon.closeQuietly(response);
        }
        return false;
    }

    public CheckNewConfigService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }
}
