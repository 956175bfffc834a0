package com.velvador.photostudio.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.services.OnTerminateAppService;
import com.velvador.photostudio.services.SendAnalyticsEventsService;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudio.utils.web.WebActionUriParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
public class AnalyticsLogServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * From the launcher to the main screen, a tap on a template, back, and back out of the app;
     * then the task is removed, as when the user swipes the app away.
     */
    @Test
    public void aVisitReachesTheAnalyticsLogOnceWithItsParams() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        PhotoJobs.idle();
        // A web page's analytics link, as the web tab hands it on.
        new WebActionUriParser.NativeAnalyticsEventProcessor(app, "Web").process("nativeAnalyticsEvent",
                Uri.parse("callback://nativeAnalyticsEvent?event=tapped&value1=one&value2=two"));

        // A tap on the first template cell, once its preview has loaded (a cell takes taps then).
        assertTrue(PhotoJobs.templateCell(main.get(), server.baseUrl(), 0).imageContainer.performClick());
        Intent chooserIntent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        Class<? extends Activity> chooserClass = Class.forName(chooserIntent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> chooser = Robolectric.buildActivity(chooserClass, chooserIntent).setup();
        main.saveInstanceState(new Bundle()).stop();
        PhotoJobs.idle();

        chooser.get().onBackPressed();
        PhotoJobs.idle();
        assertTrue(chooser.get().isFinishing());
        chooser.pause();
        main.restart().resume();
        chooser.stop().destroy();
        PhotoJobs.idle();

        // Twice: the first press may only ask to confirm the exit.
        main.get().onBackPressed();
        if (!main.get().isFinishing()) main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        removeTask(app);

        String mainName = "MainActivity", chooserName = chooserClass.getSimpleName();
        List<Map<String, String>> events = awaitEvents(Utils.getOrCreatePhotolabId(app));
        Set<String> nums = new HashSet<>();
        List<String> visit = new ArrayList<>();
        String web = null;
        for (Map<String, String> e : events) {
            assertTrue("sent once: " + e, nums.add(e.get("num")));
            assertEquals("2", e.get("app_id"));
            String name = e.get("name");
            if (name.equals("activity")) {
                assertNotNull(e.get("durationString"));
                assertNotNull(e.get("orientation"));
            }
            if (name.equals("photo_chooser_screen_shown")) assertNotNull(e.get("fromTabOrActivity"));
            if (name.equals("check_version")) assertNotNull(e.get("status"));
            if (name.startsWith("web_event_")) web = describe(e, "e_value", "value1", "value2");
            if (Arrays.asList("check_version", "photo_chooser_screen_shown", "activity", "back_button").contains(name)) {
                visit.add(describe(e, "screenName", "nextScreenName", "from"));
            }
        }
        assertEquals(Arrays.asList(
                "check_version",
                "photo_chooser_screen_shown",
                "activity screenName=" + mainName + " nextScreenName=" + chooserName,
                "back_button screenName=" + chooserName + " from=back",
                "activity screenName=" + chooserName + " nextScreenName=" + mainName,
                "back_button screenName=" + mainName + " from=back",
                "activity screenName=" + mainName), visit);
        assertEquals("web_event_web e_value=tapped value1=one value2=two", web);
    }

    private static String describe(Map<String, String> event, String... keys) {
        StringBuilder text = new StringBuilder(event.get("name"));
        for (String key : keys) if (event.containsKey(key)) text.append(' ').append(key).append('=').append(event.get(key));
        return text.toString();
    }

    /**
     * What Android does when the task is removed: onTaskRemoved on the terminate service that the
     * app started, then the send service that it may hand the events to.
     */
    private static void removeTask(Application app) {
        Intent started;
        Intent terminate = null;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && OnTerminateAppService.class.getName().equals(started.getComponent().getClassName())) terminate = started;
        }
        assertNotNull("the app started its terminate service", terminate);
        Robolectric.buildService(OnTerminateAppService.class, terminate).create().startCommand(0, 1).get().onTaskRemoved(terminate);
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && SendAnalyticsEventsService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(SendAnalyticsEventsService.class, started).create().startCommand(0, 2);
            }
        }
    }

    /**
     * This install's logged events (by its plid), one map each: "name", "num", its params, and
     * its request's common params.
     */
    private List<Map<String, String>> awaitEvents(String plid) {
        List<Map<String, String>> events = new ArrayList<>();
        PhotoJobs.await("the visit's three activity events", () -> {
            events.clear();
            events.addAll(parse(server.server.analyticsLog()));
            events.removeIf(e -> !plid.equals(e.get("plid")));
            return count(events, "activity") >= 3;
        });
        return events;
    }

    private static List<Map<String, String>> parse(List<String> log) {
        List<Map<String, String>> events = new ArrayList<>();
        for (String query : log) {
            Map<Integer, Map<String, String>> byIndex = new TreeMap<>();
            Map<String, String> common = new HashMap<>();
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // a common param is sent as it is, not encoded
                }
                int open = key.indexOf('[');
                if (open < 0) {
                    common.put(key, value);
                    continue;
                }
                int index = Integer.parseInt(key.substring(open + 1, key.length() - 1));
                String name = key.substring(0, open);
                name = name.equals("event") ? "name" : name.equals("event_num") ? "num" : name;
                byIndex.computeIfAbsent(index, k -> new HashMap<>()).put(name, value);
            }
            for (Map<String, String> event : byIndex.values()) {
                event.putAll(common);
                events.add(event);
            }
        }
        return events;
    }

    private static int count(List<Map<String, String>> events, String name) {
        int n = 0;
        for (Map<String, String> e : events) if (name.equals(e.get("name"))) n++;
        return n;
    }
}
