package com.velvador.photostudio.utils.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the servers' stand-in (stubs/server) for one test and points ServerHosts at it; stops it
 * and clears the setting afterwards. It also records the app's installer, as a device does:
 * without it AnalyticsDeviceInfo's lookup fails under Robolectric, and its error report builds
 * AnalyticsDeviceInfo again, over and over.
 */
public class StandInServerRule extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
        server = StubServer.start();
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(StubServer.CLIENT_PROPERTY);
    }

    public String baseUrl() {
        return server.baseUrl();
    }
}
