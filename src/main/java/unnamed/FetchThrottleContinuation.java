/*
 * Continuation that produces one of three results for a Remote Config fetch from stored fetch
 * times and the minimum interval. If task.n() is true and the last stored fetch time plus
 * minimumFetchIntervalSeconds is still ahead of now, it returns zzb.U of a FetchResponse with
 * status 2 and null data. Otherwise, if the Date in the metadata's a().b lies after now, it
 * returns zzb.T of a FirebaseRemoteConfigFetchThrottledException. If not, it joins the
 * installation id and token tasks and continues with InstallationFetchContinuation. The last two
 * results are both chained through FetchResultContinuation on the handler's executor e.
 */
package unnamed;

import android.text.format.DateUtils;

import com.velvador.photostudio.utils.zzb;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.google.firebase.remoteconfig.internal.ConfigMetadataClient;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class FetchThrottleContinuation
        implements Continuation {

    public final ConfigFetchHandler configFetchHandler;
    public final long minimumFetchIntervalSeconds;

    public FetchThrottleContinuation(ConfigFetchHandler configFetchHandler, long minimumFetchIntervalSeconds) {
        this.configFetchHandler = configFetchHandler;
        this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
    }

    @Override
    public Object a(Task task) {
        ConfigFetchHandler fetchHandler =
                configFetchHandler;
        long intervalSeconds =
                minimumFetchIntervalSeconds;
        // A continuation built with a null handler throws NullPointerException here, before any
        // time is read.
        Objects.requireNonNull(
                fetchHandler
        );
        // The clock is read once and reused: the interval test, the throttle check, the wait
        // message and both continuations all compare against this same instant.
        long millis =
                System
                        .currentTimeMillis();
        Date date =
                new Date(millis);
        boolean complete =
                task.n();
        boolean isWithinMinimumInterval = false;
        if (complete) {
            ConfigMetadataClient metadataClient =
                    fetchHandler.i;
            Objects.requireNonNull(
                    metadataClient
            );
            // -1 is returned when no fetch time has been stored.
            long longValue =
                    metadataClient.c
                            .getLong(
                                    "last_fetch_time_in_millis",
                                    -1L);

            Date lastFetchedTime =
                    new Date(longValue);

            // no previous fetch means the interval cannot apply
            if (!lastFetchedTime.equals(ConfigMetadataClient.a)) {
                TimeUnit timeUnit =
                        TimeUnit.SECONDS;
                // Example: last fetch at 1,000,000 ms with a 3600 s interval gives 1,000,000 +
                // 3,600,000 = 4,600,000 ms; a call at 2,000,000 ms is before that, so
                // isWithinMinimumInterval becomes true.
                long lastFetchedTimeMillis =
                        lastFetchedTime.getTime()
                                + timeUnit.toMillis(intervalSeconds);
                Date nextAllowedFetchTime =
                        new Date(lastFetchedTimeMillis);
                isWithinMinimumInterval =
                        date
                                .before(
                                        nextAllowedFetchTime);
            }
            // This early return skips both the throttle check and the installation requests.
            if (isWithinMinimumInterval) {
                Task taskUTaskCompletionSource =
                        zzb.U(
                                new ConfigFetchHandler.FetchResponse(
                                        date,
                                        2,
                                        null,
                                        null));
                return taskUTaskCompletionSource;
            }
        }
        Date throttledEndTime = null;
        ConfigMetadataClient metadataClient2 =
                fetchHandler.i;
        Date date2 =
                metadataClient2.a().b;
        Date date3 =
                new Date(millis);
        // before is strict, so an end time equal to or earlier than now leaves throttledEndTime
        // null and lets a new fetch start.
        boolean isSuccessful =
                date3.before(date2);
        if (isSuccessful) {
            throttledEndTime = date2;
        }
        Task fetchTask;
        if (throttledEndTime != null) {
            // Remaining wait, e.g. an end time 90,500 ms after now gives 90 s after toSeconds
            // truncates, which formatElapsedTime shows as "01:30".
            long time =
                    throttledEndTime.getTime()
                            - date.getTime();
            TimeUnit timeUnit2 =
                    TimeUnit.MILLISECONDS;
            long seconds =
                    timeUnit2
                            .toSeconds(time);
            // The exception also carries the end time in milliseconds alongside the readable
            // message.
            FirebaseRemoteConfigFetchThrottledException exception =
                    new FirebaseRemoteConfigFetchThrottledException(
                            String
                                    .format(
                                            "Fetch is throttled. Please wait before calling fetch again: %s",
                                            DateUtils
                                                    .formatElapsedTime(
                                                            seconds)),
                            throttledEndTime.getTime());
            fetchTask = zzb.T(exception);
        } else {
            // Both installation tasks are started before either is waited on; zzb.H1 combines
            // them, and InstallationFetchContinuation receives each task together with date.
            Task<String> installationIdTask =
                    fetchHandler.c
                            .getId();
            Task<InstallationTokenResult> installationTokenTask =
                    fetchHandler.c
                            .a(false);

            Task allCompleteTask =
                    zzb.H1(installationIdTask, installationTokenTask);
            Executor eventExecutor =
                    fetchHandler.e;
            InstallationFetchContinuation fetchContinuation =
                    new InstallationFetchContinuation(
                            fetchHandler,
                            installationIdTask,
                            installationTokenTask,
                            date);

            fetchTask =
                    allCompleteTask
                            .h(eventExecutor, fetchContinuation);
        }
        // Same executor e as the installation step; FetchResultContinuation also receives date, so
        // it sees the instant used by the checks above.
        Executor fetchHandlerExecutor =
                fetchHandler.e;
        Task resultTask =
                fetchTask.h(
                        fetchHandlerExecutor,
                        new FetchResultContinuation(
                                fetchHandler,
                                date));
        return resultTask;
    }
}
