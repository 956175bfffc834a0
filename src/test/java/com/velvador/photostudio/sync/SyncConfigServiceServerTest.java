package com.velvador.photostudio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.core.util.Pair;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The config loader against the stand-in's config server: a first GET stores the config and its
 * id; the next check (HEAD with that id) finds it current.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncConfigServiceServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void configIsFetchedThenFoundCurrent() {
        Application app = RuntimeEnvironment.getApplication();
        // The loader queues the banner preload on WorkManager; on a device androidx.startup starts it.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, new Configuration.Builder().build());
        assertTrue(Constants.getConfigUrl(app).startsWith(server.baseUrl() + "/v3/android/studioapp/conf.json"));
        assertTrue(Constants.isInvalidConfigId(SyncConfigService.getConfigVersion(app)));

        Pair<Throwable, Boolean> first = SyncConfigService.fetchConfig(app, null, null);
        assertNull(String.valueOf(first.first), first.first);
        assertEquals(Boolean.TRUE, first.second);
        String configId = SyncConfigService.getConfigVersion(app);
        assertFalse(Constants.isInvalidConfigId(configId));
        assertEquals("US", SyncConfigService.getGeoipCountry(app));

        SyncConfigService.lastCheckedMillis = 0L;
        Pair<Throwable, Boolean> second = SyncConfigService.fetchConfig(app, null, null);
        assertNull(String.valueOf(second.first), second.first);
        assertNull(second.second);
        assertEquals(configId, SyncConfigService.getConfigVersion(app));
    }
}
