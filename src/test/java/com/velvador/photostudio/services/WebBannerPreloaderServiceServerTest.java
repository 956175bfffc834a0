package com.velvador.photostudio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.core.util.Pair;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The banner preload against the stand-in: the config names the stand-in's banner server, whose
 * HEAD answers 204 (no banner), so the placement is turned off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebBannerPreloaderServiceServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void noBannerAnswerHidesPlacement() {
        Application app = RuntimeEnvironment.getApplication();
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, new Configuration.Builder().build());
        Pair<Throwable, Boolean> fetched = SyncConfigService.fetchConfig(app, null, null);
        assertNull(String.valueOf(fetched.first), fetched.first);
        assertEquals(Boolean.TRUE, fetched.second);

        String placement = "highload";
        String headUrl = new Banner(placement, app).buildHeadRequestUrl(app);
        assertTrue(headUrl, headUrl.startsWith(server.baseUrl() + "/banners/placement?placement=" + placement));
        assertTrue(Banner.isActiveToShow(app, placement));

        WebBannerPreloaderService.preloadPlacement(app, placement);
        assertFalse(Banner.isActiveToShow(app, placement));
    }
}
