package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.UserProfileActivity;
import com.velvador.photostudio.activities.deeplink.DeepLinkJob;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;

import java.util.concurrent.CountDownLatch;

/**
 * Callback run once the target intent for a deep link is built. It starts the activity launch,
 * then passes the link data to AnalyticsEvent.logDeeplinkReceived, then releases a waiting thread through the latch.
 */
public final class DeepLinkLaunchCallback implements UserProfileActivity.BuildMeCallback {

    @NonNull
    public final Context context;
    public final boolean launchFlag;
    @NonNull
    public final MutableLiveData liveData;
    @NonNull
    public final Uri uri;
    @NonNull
    public final AnalyticsEvent.DeeplinkType deeplinkType;
    @NonNull
    public final CountDownLatch latch;

    public DeepLinkLaunchCallback(@NonNull Context context, boolean launchFlag,
                                  @NonNull MutableLiveData liveData, @NonNull Uri uri,
                                  @NonNull AnalyticsEvent.DeeplinkType deeplinkType, @NonNull CountDownLatch latch) {
        this.context = context;
        this.launchFlag = launchFlag;
        this.liveData = liveData;
        this.uri = uri;
        this.deeplinkType = deeplinkType;
        this.latch = latch;
    }

    @Override
    public void onIntentBuilt(@Nullable Intent intent) {
        final Context context = this.context;
        final boolean launchFlag = this.launchFlag;
        final MutableLiveData liveData = this.liveData;
        final Uri uri = this.uri;
        final AnalyticsEvent.DeeplinkType deeplinkType = this.deeplinkType;
        final CountDownLatch latch = this.latch;

        try {
            // MainActivity's intent always comes first, so a built intent is stacked on top of it.
            // A null intent launches MainActivity alone.
            DeepLinkJob.openDeepLink(
                    context,
                    intent != null
                            ? new Intent[]{MainActivity.createMainIntent(context), intent}
                            : new Intent[]{MainActivity.createMainIntent(context)},
                    launchFlag,
                    liveData
            );
            AnalyticsEvent.logDeeplinkReceived(context, uri, true, deeplinkType, null);
            // Reached only if the launch and the AnalyticsEvent.logDeeplinkReceived call both return normally. Any Throwable
            // is printed, and the latch keeps its count.
            latch.countDown();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
