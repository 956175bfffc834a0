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
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.AboutActivity;
import com.velvador.photostudio.activities.BlockedVersionActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.ShortcutActivity;
import com.velvador.photostudio.activities.WebBannerActivity;
import com.velvador.photostudio.activities.deeplink.DeepLinksActivity;
import com.velvador.photostudio.client.PurchaseAPI;
import com.velvador.photostudio.client.PurchaseClient;
import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.WebBannerPreloaderService;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Browsing and navigation, started as a user taps or as another app or the system starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class, qualifiers = "w360dp-h800dp")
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
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        idle();
    }

    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the activity to start one whose class name holds the given name, and opens it. */
    static Activity awaitStarted(Activity from, String name) {
        Intent next = awaitIntent(from, name);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Intent awaitIntent(Activity from, String name) {
        Intent[] found = new Intent[1];
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 100 && found[0] == null; i++) {
            idle();
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                String started = next.getComponent() != null ? next.getComponent().getClassName() : next.toString();
                seen.add(started);
                if (started.contains(name)) found[0] = next;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull(name + " not among " + seen, found[0]);
        return found[0];
    }

    /** A VIEW intent as another app sends it, resolved by the system and opened. */
    Activity openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull(link, target);
        view.setClassName(app, target.activityInfo.name);
        return start(DeepLinksActivity.class, view);
    }

    @Test
    public void categoriesTabOpensACategoryAndTheFeedTabShowsTheFeed() {
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        MainActivity main = startMain();
        View decor = main.getWindow().getDecorView();
        tap(main.findViewById(R.id.bottom_navigation), "Categories");
        await(() -> find(main.findViewById(R.id.content_frame), "Summer") != null);
        await(() -> find(main.findViewById(R.id.content_frame), "Summer").isEnabled());
        tap(main.findViewById(R.id.content_frame), "Summer");
        Activity category = awaitStarted(main, "CategoryActivity");
        await(() -> find(category.getWindow().getDecorView(), "Seaside") != null);
        assertNull(find(category.getWindow().getDecorView(), "Night sky"));

        tap(main.findViewById(R.id.bottom_navigation), "Feed");
        await(() -> find(decor, "Trending") != null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void searchFromTheToolbarFindsEffectsByTheirTitlesAndOnTheFeedTabTags() {
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        MainActivity main = startMain();
        search(main, new String[][] {{"night", "Night sky", "Seaside"}, {"sea", "Seaside", "Night sky"}});
        main.findViewById(R.id.search_back_button).performClick();
        tap(main.findViewById(R.id.bottom_navigation), "Feed");
        search(main, new String[][] {{"nig", "#night", "#negative"}, {"neg", "#negative", "#night"}});
    }

    /** Opens the search from the toolbar and types each query, waiting for its result to show without the other. */
    static void search(MainActivity main, String[][] cases) {
        assertTrue(main.getToolbarMenu().performIdentifierAction(R.id.search, 0));
        idle();
        View results = main.findViewById(R.id.search_container);
        for (String[] c : cases) {
            ((EditText) main.findViewById(R.id.search_edit_text)).setText(c[0]);
            await(() -> find(results, c[1]) != null && find(results, c[2]) == null);
        }
    }

    @Test
    public void aTabLinkOpensItsOwnTabScreen() {
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        Activity tab = awaitStarted(openLink("https://photostudio.example/tab/1200"), "MainTabActivity");
        assertEquals("Editor's picks", ((TextView) tab.findViewById(R.id.toolbar_title)).getText().toString());
        await(() -> find(tab.findViewById(R.id.content_frame), "Bloom") != null);
        assertNull(find(tab.findViewById(R.id.content_frame), "Negative"));
    }

    @Test
    public void effectAndCategoryLinksOpenTheirScreensAndACorruptLinkTheMainScreen() {
        // Sent before the config is loaded, the app's own link waits for the config sync it starts.
        Activity category = awaitStarted(openLink("photostudio://navigate/group?id=201"), "CategoryActivity");
        await(() -> find(category.getWindow().getDecorView(), "Night sky") != null);
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        Intent chooser = awaitIntent(openLink("https://photostudio.example/fx/102"), "PhotoChooserActivity");
        assertEquals(102, ((TemplateModel) chooser.getParcelableExtra(TemplateModel.EXTRA)).id);
        awaitStarted(openLink("photostudio://navigate/fx?id=oops"), "MainActivity");
    }

    @Test
    public void drawerOpensAboutWithTheVersionAndFeedbackMailAndASidebarTab() {
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        tap(main.findViewById(R.id.navigation_view), "About");

        Activity about = awaitStarted(main, "AboutActivity");
        assertTrue(about instanceof AboutActivity);
        assertEquals("Version 3.12.29 (8051)", ((TextView) about.findViewById(R.id.version)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        about.findViewById(R.id.leave_feedback).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());

        tap(main.findViewById(R.id.navigation_view), "Editor's picks");
        Activity tab = awaitStarted(main, "MainTabActivity");
        assertEquals("Editor's picks", ((TextView) tab.findViewById(R.id.toolbar_title)).getText().toString());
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
        while (shadowOf(lucky).getNextStartedActivity() != null) idle();

        ShortcutActivity none = start(ShortcutActivity.class, new Intent(app, ShortcutActivity.class));
        assertTrue(none.isFinishing());
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void webBannerIsShownForAServedPlacementAndFallsBackWithout() throws Exception {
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
        assertFalse(UtilsCommon.isPro(app));
    }

    @Test
    public void aConfigBlockingThisVersionOpensTheBlockedScreen() throws Exception {
        System.setProperty("stubserver.data", new File(getClass().getResource("/blocked/conf.json").toURI()).getParent());
        StubServer blocking = null;
        try {
            blocking = StubServer.start();
            assertNull(SyncConfigService.fetchConfig(app, null, null).first);
            Activity blocked = awaitStarted(startMain(), "BlockedVersionActivity");
            assertTrue(blocked instanceof BlockedVersionActivity);
        } finally {
            System.clearProperty("stubserver.data");
            if (blocking != null) blocking.stop();
            System.setProperty(StubServer.CLIENT_PROPERTY, server.baseUrl());
            SyncConfigService.fetchConfig(app, null, null); // the settings are kept statically
        }
    }
}
