package com.velvador.analytics.vmanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** On a device that is online, the analytics provider sends a logged event to the log endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VMAnalyticProviderServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void loggedEventReachesTheLog() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);

        // A new process: no events queued by earlier tests in this JVM.
        AnalyticsWrapper.instance = null;
        VMAnalyticProvider provider = AnalyticsWrapper.getInstance(app).provider;
        provider.logEvent(new IVMAnalyticProvider.VMEvent("stub_test_event",
                Collections.singletonList(new VMAnalyticManager.Param("color", "red")),
                Collections.emptyList()), false);

        assertTrue("events left unsent", provider.sendRequestsAsync(true));
        // Earlier tests' providers may still flush their own events to this server.
        List<String> log = new ArrayList<>(server.server.analyticsLog());
        log.removeIf(query -> !query.contains("stub_test_event"));
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).contains("event[0]=stub_test_event&color[0]=red"));
    }
}
