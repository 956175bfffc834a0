package com.velvador.photostudio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velvador.photostudio.events.HackathonShareEvent;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Web share against the stand-in: the share gets a link, and the link shows what was shared. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HackathonShareServiceServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();
    private HackathonShareEvent shared;

    @Subscribe
    public void onShared(HackathonShareEvent event) {
        shared = event;
    }

    @Before
    public void subscribe() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unsubscribe() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void shareIsAnsweredWithALinkToIt() throws Exception {
        String json = "{\"template_id\":7}";
        HackathonShareService.Companion.getInstance(RuntimeEnvironment.getApplication()).share(json);

        assertNotNull("no HackathonShareEvent posted", shared);
        assertTrue(shared.shareUri, shared.shareUri.startsWith(server.baseUrl() + "/share/"));
        assertTrue(shared.shareUri.endsWith(shared.postUuid));
        try (InputStream in = new URL(shared.shareUri).openStream()) {
            assertEquals(json, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
