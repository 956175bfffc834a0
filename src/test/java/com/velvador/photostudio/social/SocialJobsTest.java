package com.velvador.photostudio.social;

import static com.velvador.photostudio.activities.PhotoJobs.await;
import static com.velvador.photostudio.activities.PhotoJobs.idle;
import static com.velvador.photostudio.activities.PhotoJobs.open;
import static com.velvador.photostudio.activities.PhotoJobs.screenshot;
import static com.velvador.photostudio.social.SocialRule.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.browse.BrowseTest;
import com.velvador.photostudio.adapters.groups.PhotoChooserImageAdapter;
import com.velvador.photostudio.adapters.groups.LayoutAdapter;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.ShareListFragment;
import com.velvador.photostudio.adapters.groups.ShareBaseAdapter;
import com.velvador.photostudio.activities.CompositionCommentsActivity;
import com.velvador.photostudio.activities.CompositionEditActivity;
import com.velvador.photostudio.activities.CompositionLoginActivity;
import com.velvador.photostudio.activities.CompositionInfoActivity;
import com.velvador.photostudio.activities.CompositionTagActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.UserProfileActivity;
import com.velvador.photostudio.db.BlockedUserSource;
import com.velvador.photostudio.activities.CompositionEffectActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.fragments.CompositionCommentFragment;
import com.velvador.photostudio.fragments.CompositionFragment;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.fragments.InstagramMigrateDialogFragment;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudiopro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The compositions' social jobs as a user runs them, on the stand-in's in-memory social API: each
 * screen is opened by its caller's intent or a click, and what the stand-in stored is read back
 * through the app's client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialJobsTest {
    @Rule
    public final SocialRule social = new SocialRule();

    /** The intent of the photo chooser that a tap on effect 101's one composition opens. */
    private Intent compositionChooser() {
        TemplateModel negative = DbHelper.getInstance(social.context).findTemplate(101);
        FragmentActivity effect = open(CompositionEffectActivity.createIntent(social.context, negative));
        List<View> items = new ArrayList<>();
        await("the effect's compositions", () -> {
            items.clear();
            collect(effect.getWindow().getDecorView(), R.id.image_container, items);
            return items.size() == 1 && loadedImages(effect.getWindow().getDecorView(), new ArrayList<>()) == 1;
        });
        screenshot(effect, "effect");
        SocialRule.settle();
        items.get(0).performClick();
        return shadowOf(effect).getNextStartedActivity();
    }

    /**
     * Job 4 from the main screen as a user taps: the first template, one's own photo, the result's
     * share, Create, sign-in (Facebook's answer), the post screen; the new doc leads the Feed tab
     * and opens one's own composition screen.
     */
    @Test
    public void aResultIsPostedFromItsShareScreenAndLeadsTheFeed() throws Exception {
        int color = 0xFF204080;
        ActivityController<MainActivity> launched = launch();
        MainActivity main = launched.get();
        assertTrue(PhotoJobs.templateCell(main, social.baseUrl(), 0).imageContainer.performClick());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The main screen stops under the screens it starts, and starts again when they are left.
        launched.pause().stop();
        NewPhotoChooserActivity photoChooser = open(chooser);
        // The chooser is titled with the template's name.
        assertEquals("Negative", photoChooser.getTitleView().getText().toString());
        FragmentActivity share = shareScreen(resultOfOwnPhoto(photoChooser, color));
        tapCreate(share);
        // Without a token, Create signs in first and goes on once the login screen is done.
        Intent loginIntent = PhotoJobs.startedBy(share);
        FragmentActivity login = open(loginIntent);
        SocialRule.facebookAnswers(login, "fb-creator");
        await("the login screen finishes", login::isFinishing);
        shadowOf(share).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        CompositionModel posted = post(share, "#my own", 0);
        assertEquals(body(social.api().me()).user.uid, posted.userUid);

        launched.restart().resume();
        List<ImageView> images = feedTab(main);
        screenshot(main, "feed-posted");
        Bitmap shown = ((BitmapDrawable) images.get(0).getDrawable()).getBitmap();
        assertTrue(PhotoJobs.near(0xFF000000 | ~color, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));

        // One's own doc opens its composition screen, with the owner's menu.
        SocialRule.settle();
        assertTrue(((View) images.get(0).getParent()).performClick());
        NewPhotoChooserActivity own = SocialRule.openNext(main);
        assertEquals(posted.id, ((CompositionModel) own.templateModel).id);
        screenshot(own, "composition_own");
    }

    /**
     * A repost of a seeded doc: its cell on the Feed tab opens its composition screen, one's own
     * photo goes through it to a result that is posted from the share screen, and the composition
     * screen's repost button lists the post.
     */
    @Test
    public void aRepostFromACompositionScreenIsListedByItsReposts() throws Exception {
        social.signIn("fb-reposter");
        CompositionModel seeded = social.newestDoc();
        ActivityController<MainActivity> launched = launch();
        List<ImageView> docs = feedTab(launched.get());
        SocialRule.settle();
        assertTrue(((View) docs.get(0).getParent()).performClick());
        Intent intent = PhotoJobs.startedBy(launched.get());
        launched.pause().stop();
        NewPhotoChooserActivity composition = open(intent);
        assertEquals(seeded.id, ((CompositionModel) composition.templateModel).id);
        FragmentActivity share = shareScreen(resultOfOwnPhoto(composition, 0xFF204080));
        tapCreate(share);
        CompositionModel repost = post(share, "#repost", 0);

        SocialRule.settle();
        composition.findViewById(R.id.btn_repost).performClick();
        FragmentActivity reposts = open(PhotoJobs.startedBy(composition));
        List<ImageView> images = new ArrayList<>();
        await("the reposts", () -> loadedImages(reposts.getWindow().getDecorView(), images) == 1);
        screenshot(reposts, "reposts");
        assertEquals(repost.id, body(social.api().childrenFeed((int) seeded.id, null)).feed.get(0).id);
    }

    /** The app as the launcher starts it. */
    private ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class,
                social.context.getPackageManager().getLaunchIntentForPackage(social.context.getPackageName())).setup();
    }

    /** The main screen's Feed tab, tapped; the doc images that its shown feed has loaded. */
    private static List<ImageView> feedTab(MainActivity main) throws Exception {
        SocialRule.settle();
        BrowseTest.tap(main.findViewById(R.id.bottom_navigation), "Feed");
        List<ImageView> images = new ArrayList<>();
        PhotoJobs.idleUntil("the feed's docs", () -> {
            Fragment feed = find(main.getSupportFragmentManager(), CompositionFragment.class);
            return feed != null && loadedImages(feed.getView(), images) > 0;
        });
        return images;
    }

    /**
     * Picks one's own photos (one colour each) in the chooser, newest first as the gallery lists
     * them, through to the result: the first picked, the last colour, inverted.
     */
    private Activity resultOfOwnPhoto(NewPhotoChooserActivity chooser, int... colors) throws Exception {
        PhotoJobs.installMediaStore();
        for (int color : colors) PhotoJobs.putPhoto(social.context, "own" + color + ".png", 64, 48, color, color, color, color);
        PhotoJobs.idleUntil("the gallery pager", () -> chooser.findPagerFragment() != null && chooser.findPagerFragment().getPageAdapter() != null);
        PhotoChooserImageFragment gallery = PhotoJobs.gallery(chooser.findPagerFragment());
        PhotoJobs.idleUntil("the photos in the gallery", () -> gallery.groupAdapter != null
                && PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).size() == colors.length);
        SocialRule.settle();
        for (View photo : PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class)) {
            photo.performClick();
            idle();
        }
        screenshot(chooser, "composition-chooser");
        return PhotoJobs.processToResult(PhotoJobs.startedBy(chooser), 0xFF000000 | ~colors[colors.length - 1]);
    }

    /** The result's share item, then the share screen it opens. */
    private static FragmentActivity shareScreen(Activity result) throws Exception {
        ToolbarActivity screen = (ToolbarActivity) result;
        await("the share item", () -> screen.getToolbarMenu().findItem(R.id.menu_share) != null
                && screen.getToolbarMenu().findItem(R.id.menu_share).isVisible());
        SocialRule.settle();
        assertTrue(screen.getToolbarMenu().performIdentifierAction(R.id.menu_share, 0));
        return open(PhotoJobs.startedBy(result));
    }

    /** The share list's first item, Create, once the list shows it. */
    private static void tapCreate(FragmentActivity share) {
        ShareListFragment list = (ShareListFragment) share.getSupportFragmentManager().findFragmentById(R.id.share_list);
        await("the Create item", () -> list.rv.findViewHolderForAdapterPosition(0) instanceof ShareBaseAdapter.ShareItemViewHolder);
        TextView label = ((ShareBaseAdapter.ShareItemViewHolder) list.rv.findViewHolderForAdapterPosition(0)).labelView;
        assertEquals(share.getString(R.string.mixes_create_option), label.getText().toString());
        screenshot(share, "share");
        SocialRule.settle();
        list.rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    /**
     * The post screen that the share screen opens, given a description and posted (a result of
     * several photos through the setup screen's case); the new doc.
     */
    private CompositionModel post(FragmentActivity share, String description, int setupCase) throws Exception {
        Intent postIntent = PhotoJobs.startedBy(share);
        FragmentActivity post = open(postIntent);
        screenshot(post, "post-from-share");
        ((EditText) post.findViewById(android.R.id.edit)).setText(description);
        post.findViewById(android.R.id.button1).performClick();
        if (setupCase != 0) {
            Intent setupIntent = PhotoJobs.startedBy(post);
            FragmentActivity setup = open(setupIntent);
            ImageView kept = setup.findViewById(setupCase).findViewById(android.R.id.icon1);
            await("the setup's thumbnail", () -> kept.getDrawable() instanceof BitmapDrawable);
            screenshot(setup, "multiphoto");
            setup.findViewById(setupCase).performClick();
            shadowOf(post).receiveResult(setupIntent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        }
        await("the post is created", post::isFinishing);
        shadowOf(share).receiveResult(postIntent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        idle();
        CompositionModel created = shadowOf(post).getResultIntent().getParcelableExtra("created_mix");
        CompositionModel newest = social.newestDoc();
        assertEquals(created.id, newest.id);
        assertEquals(description, newest.description);
        return newest;
    }

    @Test
    public void aCompositionIsLiked() {
        social.signIn("fb-liker");
        Intent intent = compositionChooser();
        long id = ((CompositionModel) intent.getParcelableExtra(TemplateModel.EXTRA)).id;
        NewPhotoChooserActivity chooser = open(intent);
        screenshot(chooser, "composition");
        chooser.findViewById(R.id.btn_like).performClick();
        await("the like is stored", () -> body(social.api().fetchDoc(id)).isMeLiked());
        assertEquals(1, body(social.api().fetchDoc(id)).likes);
    }

    @Test
    public void commentsAreAddedAndAnEmptyOneIsIgnored() {
        social.signIn("fb-commenter");
        CompositionModel doc = social.newestDoc();
        FragmentActivity comments = open(CompositionCommentsActivity.createIntent(social.context, doc));
        EditText input = comments.findViewById(android.R.id.edit);
        View send = comments.findViewById(android.R.id.button1);
        for (String text : new String[]{"First!", "   ", "Second"}) {
            input.setText(text);
            send.performClick();
            await("the comment is sent", () -> input.isEnabled() && input.getText().toString().trim().isEmpty());
        }
        screenshot(comments, "comments");
        List<CompositionAPI.Comment> stored = body(social.api().comments(doc.id)).comments;
        assertEquals(2, stored.size());
        assertEquals("First!", stored.get(0).text);
        assertEquals("Second", stored.get(1).text);
    }

    /** The move of a signed-in account to Facebook: its login screen takes Facebook's answer to the merge. */
    @Test
    public void aSignedInUserLogsInWithFacebookToMigrate() {
        social.signIn("fb-migrant");
        FragmentActivity login = open(CompositionLoginActivity.createLoginIntentWithMigration(social.context,
                CompositionLoginActivity.From.Migrate, -1L, false, true));
        SocialRule.facebookAnswers(login, "fb-migrant");
        await("the merge dialog", () -> InstagramMigrateDialogFragment.findExisting(login) != null);
    }

    /** A comment's deep link shows that comment alone; its load-more row loads all of them. */
    @Test
    public void aDeepLinkedCommentsLoadMoreRowLoadsAllComments() {
        social.signIn("fb-reader");
        CompositionModel doc = social.newestDoc();
        body(social.api().comment(doc.id, "First!"));
        body(social.api().comment(doc.id, "Second"));
        CompositionAPI.Comment linked = body(social.api().comments(doc.id)).comments.get(1);
        FragmentActivity comments = open(CompositionCommentsActivity.createDeepLinkIntent(social.context, doc, linked));
        CompositionCommentFragment fragment = (CompositionCommentFragment) find(comments.getSupportFragmentManager(), CompositionCommentFragment.class);
        assertEquals(1, fragment.commentsAdapter.getItemCount());
        for (int i = 0; i < fragment.commentsList.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = fragment.commentsList.getChildViewHolder(fragment.commentsList.getChildAt(i));
            if (holder instanceof LayoutAdapter.LayoutAdapterHolder && ((LayoutAdapter.LayoutAdapterHolder) holder).clickListener == fragment.loadMoreAdapter.clickListener)
                ((LayoutAdapter.LayoutAdapterHolder) holder).contentView.performClick();
        }
        await("all comments", () -> fragment.commentsAdapter.getItemCount() == 2);
    }

    /**
     * A template with two photos, from its cell on the main screen: two own photos, the result's
     * share, Create; the post goes through CompositionMultiphotoSetupActivity, whose first case
     * keeps the first photo fixed in the doc.
     */
    @Test
    public void aTwoPhotoResultIsPostedThroughTheMultiphotoSetup() throws Exception {
        CompositionAPI.AuthResult me = social.signIn("fb-poster");
        ActivityController<MainActivity> launched = launch();
        TypedContentAdapter.FxDocItemHolder cell = PhotoJobs.templateCell(launched.get(), social.baseUrl(), 4);
        assertEquals(106L, cell.contentId);
        assertTrue(cell.imageContainer.performClick());
        Intent chooser = shadowOf(launched.get()).getNextStartedActivity();
        launched.pause().stop();
        FragmentActivity share = shareScreen(resultOfOwnPhoto(open(chooser), 0xFF204080, 0xFFE0C040));
        tapCreate(share);
        CompositionModel posted = post(share, "#two photos", R.id.mix_create_case1);

        assertEquals(me.me.uid, posted.userUid);
        assertEquals(106L, posted.templateModels.get(0).id);
        assertEquals(2, posted.templateModels.get(0).contents.size());
        assertTrue(posted.templateModels.get(0).contents.get(0).isFixed());
        assertFalse(posted.templateModels.get(0).contents.get(1).isFixed());
    }

    @Test
    public void ownDocIsEditedAndShowsItsTags() {
        social.signIn("fb-author");
        CompositionModel doc = social.postOwnDoc("#first post", 0);
        FragmentActivity edit = open(CompositionEditActivity.createIntent(social.context, doc, doc.description));
        screenshot(edit, "edit");
        ((EditText) edit.findViewById(android.R.id.edit)).setText("#edited caption");
        edit.findViewById(android.R.id.button1).performClick();
        await("the edit is saved", edit::isFinishing);
        assertEquals("#edited caption", shadowOf(edit).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("#edited caption", body(social.api().fetchDoc(doc.id)).description);

        FragmentActivity tag = open(CompositionTagActivity.newIntent(social.context, "edited"));
        await("the tag's feed", () -> {
            FeedFragment feed = (FeedFragment) find(tag.getSupportFragmentManager(), FeedFragment.class);
            return feed != null && feed.typedContentAdapter != null && feed.typedContentAdapter.getItemCount() == 1;
        });
        screenshot(tag, "tag");
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void anotherUsersCompositionShowsItsInfoItsAuthorIsFollowedAndBlocked() throws Exception {
        CompositionAPI.AuthResult me = social.signIn("fb-follower");
        FragmentActivity main = open(social.context.getPackageManager().getLaunchIntentForPackage(social.context.getPackageName()));
        BrowseTest.tap(main.findViewById(R.id.bottom_navigation), "Feed");
        List<View> docs = new ArrayList<>();
        // The docs of the shown page: the tab's and the feed's pagers scroll to it as the screen is drawn.
        PhotoJobs.idleUntil("the feed's docs", () -> {
            screenshot(main, "feed_tab");
            docs.clear();
            Fragment feed = find(main.getSupportFragmentManager(), CompositionFragment.class);
            if (feed == null || loadedImages(feed.getView(), new ArrayList<>()) <= 0) return false;
            collect(feed.getView(), R.id.image_container, docs);
            docs.removeIf(doc -> !doc.getGlobalVisibleRect(new android.graphics.Rect()));
            return !docs.isEmpty();
        });
        SocialRule.settle();
        docs.get(0).performClick();
        NewPhotoChooserActivity composition = SocialRule.openNext(main);
        screenshot(composition, "composition_other");
        int author = ((CompositionModel) composition.templateModel).userUid;
        assertTrue(author != me.me.uid);

        // Its menu's info opens the composition's info.
        SocialRule.settle();
        composition.getToolbarMenu().performIdentifierAction(R.id.info, 0);
        FragmentActivity info = SocialRule.openNext(composition);
        assertTrue(info instanceof CompositionInfoActivity);
        assertEquals(1, ((RecyclerView) info.findViewById(R.id.stepsList)).getAdapter().getItemCount());

        // The author's name in the toolbar opens the author's profile.
        SocialRule.settle();
        composition.getTitleView().performClick();
        FragmentActivity profile = SocialRule.openNext(composition);
        await("the author's profile", () -> profile.findViewById(R.id.btn_follow).isShown());
        screenshot(profile, "profile");
        profile.findViewById(R.id.btn_follow).performClick();
        await("the follow is stored", () -> body(social.api().following(me.me.uid)).size() == 1);
        assertEquals(author, body(social.api().following(me.me.uid)).get(0).uid);

        SocialRule.settle();
        profile.findViewById(R.id.followers_counter).performClick();
        FragmentActivity followers = SocialRule.openNext(profile);
        List<TextView> names = new ArrayList<>();
        await("the followers", () -> {
            names.clear();
            collect(followers.getWindow().getDecorView(), android.R.id.text1, names);
            return !names.isEmpty();
        });
        screenshot(followers, "followers");

        // Block user, from the composition's menu, is kept on the device.
        composition.getToolbarMenu().performIdentifierAction(R.id.block_user, 0);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the composition closes", composition::isFinishing);
        assertTrue(BlockedUserSource.isUserBlocked(social.context, author));
        SharedPreferences kept = social.context.getSharedPreferences("blocked_user_source", Context.MODE_PRIVATE);
        await("the block is kept", () -> String.valueOf(author).equals(kept.getString("users", null)));

        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        UserProfileActivity.launchProfile(host, host, me.me, true, null);
        FragmentActivity own = SocialRule.openNext(host);
        await("one's own profile", () -> own.findViewById(R.id.followers_counter).isShown());
        assertFalse(own.findViewById(R.id.btn_follow).isShown() || own.findViewById(R.id.btn_unfollow).isShown());
    }

    private static <T extends View> void collect(View view, int id, List<T> out) {
        if (view.getId() == id && view.isShown()) out.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private static Fragment find(FragmentManager fm, Class<?> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return f;
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** How many doc images under root show a loaded bitmap; they are put in images. */
    private static int loadedImages(View root, List<ImageView> images) {
        images.clear();
        if (root != null) collect(root, R.id.image_collage, images);
        for (ImageView image : images) {
            if (!(image.getDrawable() instanceof BitmapDrawable)) return -1;
        }
        return images.size();
    }
}
