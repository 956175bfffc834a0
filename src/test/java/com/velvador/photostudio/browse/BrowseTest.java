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
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.ShortcutActivity;
import com.velvador.photostudio.activities.WebBannerActivity;
import com.velvador.photostudio.db.DbHelper;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubserver.StubServer;

/** Browsing and navigation, started as a user taps or as another app or the system starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class, qualifiers = "w360dp-h800dp")
public class BrowseTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen as the launcher opens it, on the stand-in's config (synced as at the app's start). */
    public static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        return PhotoJobs.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The drawer's item of the given title, tapped as a user does, and the screen it starts. */
    public static Activity openFromDrawer(MainActivity main, String title, String screen) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        PhotoJobs.idle();
        tap(main.findViewById(R.id.navigation_view), title);
        return awaitStarted(main, screen);
    }

    /** Taps the shown view with this text (or its clickable parent). */
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        PhotoJobs.idle();
    }

    public static View find(View root, String text) {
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
    public static Activity awaitStarted(Activity from, String name) {
        return PhotoJobs.open(awaitIntent(from, name));
    }

    public static Intent awaitIntent(Activity from, String name) {
        Intent[] found = new Intent[1];
        PhotoJobs.await(name + " started", () -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().contains(name)) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A VIEW intent as another app sends it, resolved by the system and opened. */
    Activity openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull(link, target);
        return PhotoJobs.open(view.setClassName(app, target.activityInfo.name));
    }

    @Test
    public void categoriesTabOpensACategory() {
        MainActivity main = startMain();
        tap(main.findViewById(R.id.bottom_navigation), "Categories");
        PhotoJobs.await("the categories", () -> find(main.findViewById(R.id.content_frame), "Summer") != null
                && find(main.findViewById(R.id.content_frame), "Summer").isEnabled());
        tap(main.findViewById(R.id.content_frame), "Summer");
        Activity category = awaitStarted(main, "CategoryActivity");
        PhotoJobs.await("the category's effects", () -> find(category.getWindow().getDecorView(), "Seaside") != null);
        assertNull(find(category.getWindow().getDecorView(), "Night sky"));
        assertEquals("Summer", ((TextView) category.findViewById(R.id.toolbar_title)).getText().toString());
        View back = category.findViewById(android.R.id.button1);
        assertTrue(back.isShown());
        back.performClick();
        assertTrue(category.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(category).getNextStartedActivity().getComponent().getClassName());
    }

    /** A category whose sort pins an effect past the end of its list still shows all its effects. */
    @Test
    public void categoryWithAPinPastItsEndShowsAllItsEffects() {
        MainActivity main = startMain();
        DbHelper.getInstance(app).dbImpl.getWritableDatabase().execSQL("UPDATE groups SET sort=? WHERE _id=202",
                new Object[]{"{\"pos\":{\"country\":{\"other\":{\"5\":101}}}}"});
        tap(main.findViewById(R.id.bottom_navigation), "Categories");
        PhotoJobs.await("the categories", () -> find(main.findViewById(R.id.content_frame), "Summer") != null
                && find(main.findViewById(R.id.content_frame), "Summer").isEnabled());
        tap(main.findViewById(R.id.content_frame), "Summer");
        Activity category = awaitStarted(main, "CategoryActivity");
        PhotoJobs.await("the category's effects", () -> find(category.getWindow().getDecorView(), "Seaside") != null
                && find(category.getWindow().getDecorView(), "Negative") != null);
    }

    @Test
    public void searchFromTheToolbarFindsEffectsByTheirTitlesAndOnTheFeedTabTags() {
        MainActivity main = startMain();
        search(main, new String[][] {{"night", "Night sky", "Seaside"}, {"sea", "Seaside", "Night sky"}});
        main.findViewById(R.id.search_back_button).performClick();
        tap(main.findViewById(R.id.bottom_navigation), "Feed");
        search(main, new String[][] {{"nig", "#night", "#negative"}, {"neg", "#negative", "#night"}});
    }

    /** Opens the search from the toolbar and types each query, waiting for its result to show without the other. */
    static void search(MainActivity main, String[][] cases) {
        assertTrue(main.getToolbarMenu().performIdentifierAction(R.id.search, 0));
        PhotoJobs.idle();
        View results = main.findViewById(R.id.search_container);
        for (String[] c : cases) {
            ((EditText) main.findViewById(R.id.search_edit_text)).setText(c[0]);
            PhotoJobs.await("the search for " + c[0], () -> find(results, c[1]) != null && find(results, c[2]) == null);
        }
    }

    @Test
    public void aTabLinkOpensItsOwnTabScreen() {
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        Activity tab = awaitStarted(openLink("https://photostudio.example/tab/4"), "MainTabActivity");
        assertEquals("Editor's picks", ((TextView) tab.findViewById(R.id.toolbar_title)).getText().toString());
        PhotoJobs.await("the tab's effects", () -> find(tab.findViewById(R.id.content_frame), "Bloom") != null);
        assertNull(find(tab.findViewById(R.id.content_frame), "Negative"));
    }

    @Test
    public void effectAndCategoryLinksOpenTheirScreensAndACorruptLinkTheMainScreen() {
        // Sent before the config is loaded, the app's own link waits for the config sync it starts.
        Activity category = awaitStarted(openLink("photostudio://navigate/group?id=201"), "CategoryActivity");
        PhotoJobs.await("the category's effects", () -> find(category.getWindow().getDecorView(), "Night sky") != null);
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        Intent chooser = awaitIntent(openLink("https://photostudio.example/fx/102"), "PhotoChooserActivity");
        assertEquals(102, ((TemplateModel) chooser.getParcelableExtra(TemplateModel.EXTRA)).id);
        awaitStarted(openLink("photostudio://navigate/fx?id=oops"), "MainActivity");
    }

    @Test
    public void aUrlLinkOpensItsTargetAddressAsSent() {
        String target = "https://photostudio.example/fx/102?title=Black%2BWhite";
        Activity link = openLink("photostudio://navigate/url?url=" + Uri.encode(target));
        assertEquals(target, shadowOf(link).getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerOpensAboutWithTheVersionAndFeedbackMail() {
        Activity about = openFromDrawer(startMain(), "About", "AboutActivity");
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
            ShortcutActivity activity = PhotoJobs.open(shortcut);
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(Integer.parseInt(c[1]), next.getIntExtra("content_id", -1));
            assertFalse(PhotoJobs.open(next).isFinishing());
        }
        ShortcutActivity lucky = PhotoJobs.open(
                new Intent("com.velvador.photostudio.action.feeling_lucky").setClass(app, ShortcutActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNotNull(shadowOf(lucky).getNextStartedActivity());
        while (shadowOf(lucky).getNextStartedActivity() != null) PhotoJobs.idle();

        ShortcutActivity none = PhotoJobs.open(new Intent(app, ShortcutActivity.class));
        assertTrue(none.isFinishing());
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void webBannerIsShownForAServedPlacement() throws Exception {
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        WebBannerPreloaderService.preloadPlacement(app, "keyboard");
        assertTrue(Banner.isActiveToShow(app, "keyboard"));
        WebBannerActivity shown = PhotoJobs.open(WebBannerActivity.createIntentWithoutParams(app, new Banner("keyboard", app), false));
        WebView web = shown.findViewById(R.id.web_view);
        PhotoJobs.await("the banner's page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:/"));
        assertTrue(new String(Files.readAllBytes(Paths.get(URI.create(url)))).contains("Keyboard banner"));
        assertFalse(shown.isFinishing());
        // The loaded page is told which placement it shows.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals("before_shown(\"keyboard\");", shadowOf(web).getLastEvaluatedJavascript());
        // The page's close ends the screen and leaves no on-launch banner marked pending.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PhotoJobs.webRequest("callback://close", true)));
        assertTrue(shown.isFinishing());
        assertFalse(WebBannerActivity.showOnLaunchPending);
    }

    @Test
    public void buyStartsTheProBannerAndProStaysLockedOnTheUnpaidAnswer() {
        MainActivity main = startMain();
        assertTrue(main.getToolbarMenu().performIdentifierAction(R.id.buy, 0));
        Intent bannerIntent = awaitIntent(main, "WebBannerActivity");
        assertEquals("navbarbut", ((Banner) bannerIntent.getParcelableExtra(Banner.EXTRA)).getPlacement());
        // This is the pro app: its banner screen shows no pro placement and closes.
        assertTrue(PhotoJobs.open(bannerIntent).isFinishing());
        assertFalse(UtilsCommon.isPro(app));
    }

    @Test
    public void aConfigBlockingThisVersionOpensTheBlockedScreen() throws Exception {
        System.setProperty("stubserver.data", new File(getClass().getResource("/blocked/conf.json").toURI()).getParent());
        StubServer blocking = null;
        try {
            blocking = StubServer.start();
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
