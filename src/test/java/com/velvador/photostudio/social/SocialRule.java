package com.velvador.photostudio.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.client.ApiHelper;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.db.BlockedUserSource;
import com.velvador.photostudio.fragments.CompositionLoginFragment;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.SocialProvider;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.singleton.SingletonHolder1;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The stand-in server with the app's config synced into its database, as at the app's start, so
 * that the social stand-in's docs find their templates. Helpers for the social screen tests:
 * sign-in as the app does after a provider's answer, opening the screen that another started,
 * and reading what the stand-in stored through the app's client.
 */
public class SocialRule extends StandInServerRule {
    public final Context context = RuntimeEnvironment.getApplication();

    @Override
    protected void before() throws Throwable {
        super.before();
        // The blocked users' singleton outlives a test in this JVM; a new process reads them anew.
        java.lang.reflect.Field instance = SingletonHolder1.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(BlockedUserSource.Companion, new BlockedUserSource(context));
        SyncConfigService.fetchConfig(context, null, null);
    }

    @Override
    protected void after() {
        // The app's sign-out, Facebook's session with it.
        RestClient.logout(context);
        super.after();
    }

    /** What the login screen does with a provider's token: the app's auth, then the token stored. */
    public CompositionAPI.AuthResult signIn(String providerToken) {
        CompositionAPI.AuthResult auth = body(ApiHelper.auth(context, SocialProvider.Facebook, providerToken, false));
        UserToken.setToken(context, SocialProvider.Facebook, auth, null);
        return auth;
    }

    /**
     * Taps the login screen's Facebook button and hands its callbackManager Facebook's answer to
     * the login that the button started: a token for the given user.
     */
    public static void facebookAnswers(FragmentActivity login, String user) {
        CompositionLoginFragment fragment = (CompositionLoginFragment) login.getSupportFragmentManager()
                .findFragmentByTag(CompositionLoginFragment.TAG);
        login.findViewById(R.id.btnLoginWithFb).performClick();
        PhotoJobs.idle();
        Intent facebook = shadowOf(login).getNextStartedActivity();
        LoginClient.Request request = facebook.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fb-token-" + user, FacebookSdk.getApplicationId(), user,
                CompositionLoginFragment.FB_PERMISSIONS, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Intent answer = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        fragment.getCallbackManager().onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                Activity.RESULT_OK, answer);
    }

    public CompositionAPI api() {
        return RestClient.getClient(context);
    }

    public static <T> T body(Call<T> call) {
        try {
            Response<T> response = call.execute();
            assertTrue(response.code() + " " + response.message(), response.isSuccessful());
            return response.body();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The newest doc of the recent feed as the feeds hand it to the screens. */
    public CompositionModel newestDoc() {
        List<CompositionAPI.Doc> docs = body(api().recentFeed(null));
        com.velvador.photostudio.loaders.FeedLoader.joinTemplateModels(context, new java.util.HashMap<>(), docs, false);
        return new CompositionModel(context, docs.get(0), "test");
    }

    /** A doc of the signed-in user's own, posted as the app's post does (one step of effect 101). */
    public CompositionModel postOwnDoc(String description, long parentId) {
        CompositionAPI.NewDoc doc = new CompositionAPI.NewDoc();
        doc.description = description;
        doc.parentId = (int) parentId;
        doc.resultUrl = baseUrl() + "/images/cat.png";
        CompositionAPI.Content content = new CompositionAPI.Content();
        content.url = baseUrl() + "/images/dog.png";
        doc.content = java.util.Collections.singletonList(content);
        CompositionAPI.Step step = new CompositionAPI.Step();
        step.type = CompositionAPI.Step.Type.template;
        step.id = 101;
        doc.steps = java.util.Collections.singletonList(step);
        body(api().createDoc(RestClient.getGson().toJson(doc)));
        return newestDoc();
    }

    /** Opens the activity that the given one started last. */
    public static <T extends Activity> T openNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        return PhotoJobs.open(next);
    }

    /**
     * Lets the fake clock run past the screens' click guard (ToolbarFragment.isRecentlyPaused: 5 s
     * since the last pause), as time passes on a device before a user taps.
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
    }
}
