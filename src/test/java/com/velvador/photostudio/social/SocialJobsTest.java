package com.velvador.photostudio.social;

import static com.velvador.photostudio.social.SocialRule.await;
import static com.velvador.photostudio.social.SocialRule.body;
import static com.velvador.photostudio.social.SocialRule.open;
import static com.velvador.photostudio.social.SocialRule.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.CompositionCommentsActivity;
import com.velvador.photostudio.activities.CompositionEffectActivity;
import com.velvador.photostudio.activities.CompositionLoginActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.fragments.CompositionFragment;
import com.velvador.photostudio.fragments.CompositionLoginFragment;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudiopro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashSet;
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

    @Test
    public void facebookSignInStoresTheTokenAndHandsOn() {
        Intent intent = CompositionLoginActivity.createLoginIntent(social.context, CompositionLoginActivity.From.Like, 7L, false);
        FragmentActivity login = open(intent);
        CompositionLoginFragment fragment = (CompositionLoginFragment) login.getSupportFragmentManager()
                .findFragmentByTag(CompositionLoginFragment.TAG);
        screenshot(login, "login");
        login.findViewById(R.id.btnLoginWithFb).performClick();

        // Facebook's answer to the login it was asked for, through the fragment's callbackManager.
        List<String> permissions = CompositionLoginFragment.FB_PERMISSIONS;
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(permissions), DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth");
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1", permissions,
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Intent answer = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        fragment.getCallbackManager().onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                Activity.RESULT_OK, answer);

        await("the login screen finishes", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(7L, shadowOf(login).getResultIntent().getLongExtra(Intent.EXTRA_UID, -1));
        assertTrue(UserToken.hasToken(social.context));
        CompositionAPI.UserResult me = body(social.api().me());
        assertTrue(me.user.isValid());
    }

    @Test
    public void feedTabShowsTheStandInDocs() {
        social.signIn("fb-reader");
        FragmentActivity main = open(MainActivity.createContentIntent(social.context, 1000, FeedFragment.FeedType.RECENT, null));
        List<TextView> titles = new ArrayList<>();
        await("the feed's docs", () -> {
            titles.clear();
            Fragment feed = find(main.getSupportFragmentManager(), CompositionFragment.class);
            dump(main.getSupportFragmentManager(), "");
            if (feed != null && feed.getView() != null) collect(feed.getView(), android.R.id.title, titles);
            return titles.size() >= 2 && loadedImage(feed.getView());
        });
        screenshot(main, "feed");
        assertEquals("Sample User", titles.get(0).getText().toString());
    }

    @Test
    public void compositionsOfAnEffectOpenOnOnesOwnPhoto() {
        TemplateModel negative = DbHelper.getInstance(social.context).findTemplate(101);
        FragmentActivity effect = open(CompositionEffectActivity.createIntent(social.context, negative));
        List<View> items = new ArrayList<>();
        await("the effect's compositions", () -> {
            items.clear();
            collect(effect.getWindow().getDecorView(), R.id.image_container, items);
            return items.size() == 1 && loadedImage(effect.getWindow().getDecorView());
        });
        screenshot(effect, "effect");
        items.get(0).performClick();
        Intent chooser = shadowOf(effect).getNextStartedActivity();
        CompositionModel model = chooser.getParcelableExtra(TemplateModel.EXTRA);
        assertEquals(101L, model.templateModels.get(0).id);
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

    private static <T extends View> void collect(View view, int id, List<T> out) {
        if (view.getId() == id && view.isShown()) out.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private static void dump(FragmentManager fm, String indent) {
        for (Fragment f : fm.getFragments()) {
            System.out.println("DUMP " + indent + f + " added=" + f.isAdded() + " view=" + (f.getView() != null)
                    + (f instanceof FeedFragment && ((FeedFragment) f).typedContentAdapter != null ? " items=" + ((FeedFragment) f).typedContentAdapter.getItemCount() + " type=" + ((FeedFragment) f).feedType : "")
                    + (f.getView() != null ? " size=" + f.getView().getWidth() + "x" + f.getView().getHeight() : ""));
            if (f.isAdded()) dump(f.getChildFragmentManager(), indent + "  ");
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

    private static boolean loadedImage(View root) {
        List<ImageView> images = new ArrayList<>();
        collect(root, R.id.image_collage, images);
        return !images.isEmpty() && images.get(0).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
    }
}
