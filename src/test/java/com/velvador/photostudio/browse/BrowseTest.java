package com.velvador.photostudio.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.AboutActivity;
import com.velvador.photostudio.activities.BlockedVersionActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.ShortcutActivity;
import com.velvador.photostudio.activities.WebBannerActivity;
import com.velvador.photostudio.client.PurchaseAPI;
import com.velvador.photostudio.client.PurchaseClient;
import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.services.WebBannerPreloaderService;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.RemoteResources;
import com.velvador.stickers.utils.UtilsCommon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Browsing and navigation, started as a user taps or as another app or the system starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
public class BrowseTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    MainActivity startMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(MainActivity.class, launch);
    }

    /** The next activity that the given one started, opened as Android opens it. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the shown view with this text (or its clickable parent). */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        idle();
    }

    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void drawerOpensAboutWhichShowsTheVersionAndSendsFeedbackByMail() {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        tap(main.findViewById(R.id.navigation_view), "About");

        Activity about = follow(main);
        assertTrue(about instanceof AboutActivity);
        assertEquals("Version 3.12.29 (8051)", ((TextView) about.findViewById(R.id.version)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        about.findViewById(R.id.leave_feedback).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void shortcutsOpenTheirTabs() {
        String[][] cases = {{"tab_best", "1000"}, {"my_profile", "1100"}};
        for (String[] c : cases) {
            Intent shortcut = new Intent("com.velvador.photostudio.action." + c[0]).setClass(app, ShortcutActivity.class);
            ShortcutActivity activity = start(ShortcutActivity.class, shortcut);
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(Integer.parseInt(c[1]), next.getIntExtra("content_id", -1));
            assertFalse(start(MainActivity.class, next).isFinishing());
        }
        ShortcutActivity lucky = start(ShortcutActivity.class,
                new Intent("com.velvador.photostudio.action.feeling_lucky").setClass(app, ShortcutActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNotNull(shadowOf(lucky).getNextStartedActivity());

        ShortcutActivity none = start(ShortcutActivity.class, new Intent(app, ShortcutActivity.class));
        assertTrue(none.isFinishing());
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void webBannerIsShownForAServedPlacementAndFallsBackWithout() {
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        WebBannerPreloaderService.preloadPlacement(app, "keyboard");
        assertTrue(Banner.isActiveToShow(app, "keyboard"));
        WebBannerActivity shown = start(WebBannerActivity.class,
                WebBannerActivity.createIntentWithoutParams(app, new Banner("keyboard", app), false));
        WebView web = shown.findViewById(R.id.web_view);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:/"));
        assertTrue(new String(Files.readAllBytes(Paths.get(URI.create(url)))).contains("Keyboard banner"));
        assertFalse(shown.isFinishing());

        WebBannerPreloaderService.preloadPlacement(app, "highload");
        assertFalse(Banner.isActiveToShow(app, "highload"));
        WebBannerActivity none = start(WebBannerActivity.class,
                WebBannerActivity.createIntentWithoutParams(app, new Banner("highload", app), false));
        await(none::isFinishing);
    }

    @Test
    public void proStaysLockedOnTheUnpaidAnswer() throws Exception {
        PurchaseAPI.PurchaseInfo info = PurchaseClient.getClient(app).subscriptions(app.getPackageName(), "sku", "token").execute().body();
        assertEquals(Integer.valueOf(0), info.paymentState);
        assertFalse(UtilsCommon.isPro(app));
        assertFalse(RemoteResources.isProVersion(app));
    }

    @Test
    public void aConfigBlockingThisVersionOpensTheBlockedScreen() throws Exception {
        System.setProperty("stubserver.data", new File(getClass().getResource("/blocked/conf.json").toURI()).getParent());
        StubServer blocking = StubServer.start();
        try {
            assertNull(SyncConfigService.fetchConfig(app, null, null).first);
            Activity blocked = follow(startMain());
            assertTrue(blocked instanceof BlockedVersionActivity);
        } finally {
            System.clearProperty("stubserver.data");
            blocking.stop();
        }
    }
}
