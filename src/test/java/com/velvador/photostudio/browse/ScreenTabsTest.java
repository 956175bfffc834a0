package com.velvador.photostudio.browse;

import static com.velvador.photostudio.activities.PhotoJobs.await;
import static com.velvador.photostudio.activities.PhotoJobs.idle;
import static com.velvador.photostudio.browse.BrowseTest.awaitIntent;
import static com.velvador.photostudio.browse.BrowseTest.find;
import static com.velvador.photostudio.browse.BrowseTest.openFromDrawer;
import static com.velvador.photostudio.browse.BrowseTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.WebShareActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.ShareBaseAdapter;
import com.velvador.photostudio.adapters.groups.WebShareAppsAdapter;
import com.velvador.photostudio.events.HackathonShareEvent;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.fragments.HackathonShareDialogFragment;
import com.velvador.photostudio.fragments.ProgressDialogFragment;
import com.velvador.photostudio.fragments.ShareToInstagramDialogFragment;
import com.velvador.photostudio.models.DocModel;
import com.velvador.photostudio.models.WebShareData;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The config's screen tabs (web, hackathon, promo, feed link), opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class, qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTabsTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each case is a launch of its own: the share lists' one-tap-a-second window is the process's. */
    @Before
    public void newLaunch() {
        ShareBaseAdapter.ShareItemViewHolder.lastClickTime = 0;
    }

    /**
     * The page's share link gives the page and an image: WhatsApp (a text app here) gets the page's
     * link, Instagram (an image app, as on a device) the image, through its hashtag dialog.
     */
    @Test
    public void webTabShowsTheStandInsPageWhoseShareLinkHandsItsLinkToTheChosenApp() throws Exception {
        ComponentName instagram = PhotoJobs.installSendTarget(app, "com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity", "image/*");
        ComponentName whatsApp = PhotoJobs.installSendTarget(app, "com.whatsapp", "com.whatsapp.ContactPicker", "text/plain");
        Activity tab = openFromDrawer(startMain(), "Web", "MainTabActivity");
        tapPageLink(tab, server.baseUrl() + "/pages/web.html?", "nativeShare");

        Intent started = awaitIntent(tab, "WebShareActivity");
        WebShareData data = started.getParcelableExtra(WebShareData.Companion.getEXTRA());
        assertEquals(server.baseUrl() + "/pages/web.html", data.getShareUrl().toString());
        WebShareActivity share = PhotoJobs.open(started);
        RecyclerView list = share.findViewById(R.id.recyclerView);
        await("the two apps", () -> item(list, instagram.getPackageName()) != null && item(list, whatsApp.getPackageName()) != null);
        PhotoJobs.screenshot(share, "web_share");

        item(list, whatsApp.getPackageName()).performClick();
        Intent sent = PhotoJobs.startedBy(share);
        assertEquals(whatsApp, sent.getComponent());
        assertEquals(data.getShareUrl() + " #photolab", sent.getStringExtra(Intent.EXTRA_TEXT));

        Thread.sleep(1100); // the list takes one tap a second
        item(list, instagram.getPackageName()).performClick();
        DialogFragment[] dialog = new DialogFragment[1];
        await("the hashtag dialog", () -> (dialog[0] = (DialogFragment) share.getSupportFragmentManager()
                .findFragmentByTag(ShareToInstagramDialogFragment.fragmentTag)) != null && dialog[0].getDialog() != null);
        dialog[0].getDialog().findViewById(android.R.id.button1).performClick();
        sent = PhotoJobs.startedBy(share);
        assertEquals(instagram, sent.getComponent());
        try (InputStream in = app.getContentResolver().openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertTrue(PhotoJobs.near(0xF0DCA0, BitmapFactory.decodeStream(in).getPixel(0, 0)));
        }
    }

    @Test
    public void hackathonTabSharesTheTeamsLinkThatTheStandInGenerates() throws Exception {
        ComponentName telegram = PhotoJobs.installSendTarget(app, "org.telegram.messenger", "org.telegram.ui.LaunchActivity", "text/plain");
        FragmentActivity tab = (FragmentActivity) openFromDrawer(startMain(), "Hackathon", "MainTabActivity");
        tapPageLink(tab, server.baseUrl() + "/pages/hackathon.html?team=red", "nativeShare");

        HackathonShareDialogFragment[] dialog = new HackathonShareDialogFragment[1];
        await("the share dialog with its link", () -> (dialog[0] = (HackathonShareDialogFragment) tab.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getChildFragmentManager()
                .findFragmentByTag(HackathonShareDialogFragment.TAG)) != null && dialog[0].mUrl != null);
        String link = dialog[0].mUrl;
        assertTrue(link, link.startsWith(server.baseUrl() + "/share/"));
        String shared = read(link);
        assertTrue(shared, shared.contains("\"team\":\"red\"") && shared.contains("\"og_title\":\"Team red\""));

        View item = item(recycler(dialog[0].getDialog().getWindow().getDecorView()), telegram.getPackageName());
        assertNotNull(item);
        item.performClick();
        Intent sent = PhotoJobs.startedBy(tab);
        assertEquals(telegram, sent.getComponent());
        assertEquals("Vote for team red\n" + link, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An app tapped while the link is still being made waits for it, then gets it. */
    @Test
    public void hackathonTabSharesToTheAppTappedBeforeTheLinkIsMade() throws Exception {
        ComponentName telegram = PhotoJobs.installSendTarget(app, "org.telegram.messenger", "org.telegram.ui.LaunchActivity", "text/plain");
        LinkHold hold = new LinkHold();
        EventBus.getDefault().register(hold);
        try {
            FragmentActivity tab = (FragmentActivity) openFromDrawer(startMain(), "Hackathon", "MainTabActivity");
            tapPageLink(tab, server.baseUrl() + "/pages/hackathon.html?team=red", "nativeShare");
            HackathonShareDialogFragment[] dialog = new HackathonShareDialogFragment[1];
            View[] item = new View[1];
            await("the share dialog's list", () -> (dialog[0] = (HackathonShareDialogFragment) tab.getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame).getChildFragmentManager()
                    .findFragmentByTag(HackathonShareDialogFragment.TAG)) != null && dialog[0].getDialog() != null
                    && (item[0] = item(recycler(dialog[0].getDialog().getWindow().getDecorView()), telegram.getPackageName())) != null);
            item[0].performClick();
            idle();
            assertNull(dialog[0].mUrl);
            assertNotNull(dialog[0].getChildFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
            hold.link.countDown();
            Intent sent = PhotoJobs.startedBy(tab);
            assertEquals(telegram, sent.getComponent());
            assertEquals("Vote for team red\n" + dialog[0].mUrl, sent.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            hold.link.countDown();
            EventBus.getDefault().unregister(hold);
        }
    }

    /** Holds the made link back, on the thread that posts it, until the test lets it go. */
    public static class LinkHold {
        final CountDownLatch link = new CountDownLatch(1);

        @Subscribe(priority = 1)
        public void on(HackathonShareEvent event) throws InterruptedException {
            link.await();
        }
    }

    @Test
    public void promoTabShowsItsImageAndOpensItsLinkAndTheFeedLinkTabShowsItsFeed() throws Exception {
        Activity promo = openFromDrawer(startMain(), "Seaside effect", "MainTabActivity");
        PhotoJobs.idleUntil("the promo's image", () -> promo.findViewById(R.id.primary_image) instanceof ImageView
                && ((ImageView) promo.findViewById(R.id.primary_image)).getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) ((ImageView) promo.findViewById(R.id.primary_image)).getDrawable()).getBitmap();
        PhotoJobs.screenshot(promo, "promo_tab");
        assertTrue(PhotoJobs.near(0xF0DCA0, shown.getPixel(0, 0)));
        promo.findViewById(android.R.id.button1).performClick();
        Intent view = PhotoJobs.startedBy(promo);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://photostudio.example/fx/104", view.getDataString());

        Activity feed = openFromDrawer(startMain(), "Night feed", "MainTabActivity");
        FeedFragment list = (FeedFragment) ((FragmentActivity) feed).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        PhotoJobs.idleUntil("the feed", () -> list.typedContentAdapter != null && list.typedContentAdapter.getItemCount() > 0);
        assertEquals(1, list.typedContentAdapter.getItemCount());
        assertEquals("#sample Night sky", ((DocModel) list.typedContentAdapter.getItem(0)).doc.description);
        PhotoJobs.idleUntil("the feed's tags", () -> find(feed.findViewById(R.id.feed_tags_container), "#night") != null);
        PhotoJobs.screenshot(feed, "feed_link_tab");
    }

    /**
     * Waits for the tab's web view to load the stand-in's page (its url starts with page), tells the
     * web view's client that it has, as the web view does, reads that page as the web view would,
     * and taps its link to the action: the web view hands the link to its client. Gives the link.
     */
    public static String tapPageLink(Activity tab, String page, String action) throws Exception {
        WebView web = tab.findViewById(R.id.web_view);
        await("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(page));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        String html = read(url);
        PhotoJobs.screenshot(tab, "tab_" + Uri.parse(url).getLastPathSegment());
        Matcher href = Pattern.compile("href=\"(callback://" + action + "\\b[^\"]*)\"").matcher(html);
        assertTrue(html, href.find());
        String link = href.group(1).replace("&amp;", "&");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PhotoJobs.webRequest(link, true)));
        idle();
        return link;
    }

    /** The list's item view for the app of the given package, once the list shows it. */
    private static View item(RecyclerView list, String pkg) {
        GroupRecyclerViewAdapter adapter = (GroupRecyclerViewAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            GroupRecyclerViewAdapter.PositionInfo info = adapter.findPositionInfo(list.getChildAdapterPosition(child));
            if (info != null && info.adapter instanceof WebShareAppsAdapter
                    && pkg.equals(((WebShareAppsAdapter) info.adapter).getItem(info.localPosition).getPackageName())) {
                return child;
            }
        }
        return null;
    }

    /** The first list in the view tree. */
    private static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
