package com.velvador.photostudio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.velvador.photostudio.models.SocialProvider;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Response;

/**
 * The compositions social API client (RestClient) against the stand-in: sign-in, a like and a
 * comment that show when the doc is read again; and the similar search, which the client sends
 * to its own host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompositionApiServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        UserToken.setToken(context, null, null, null);
    }

    private static <T> T body(Response<T> response) {
        assertTrue(response.code() + " " + response.message(), response.isSuccessful());
        return response.body();
    }

    @Test
    public void signedInLikeAndCommentShowInTheDoc() throws Exception {
        CompositionAPI api = RestClient.createNewClient(context, new OkHttpClient.Builder());
        CompositionAPI.AuthResult auth = body(api.auth("facebook", "fb-token", null).execute());
        assertNotNull(auth.token);
        assertTrue(auth.me.isValid());
        UserToken.setToken(context, SocialProvider.Facebook, auth, null);

        List<CompositionAPI.Doc> feed = body(api.recentFeed(null).execute());
        assertFalse(feed.isEmpty());
        long docId = feed.get(0).id;
        assertFalse(feed.get(0).me.liked);

        assertEquals(200, api.like(docId).execute().code());
        assertEquals(200, api.comment(docId, "Nice").execute().code());

        CompositionAPI.Doc doc = body(api.fetchDoc(docId).execute());
        assertTrue(doc.me.liked);
        CompositionAPI.CommentFeed comments = body(api.comments(docId).execute());
        assertEquals(1, comments.getCount());
        assertEquals("Nice", comments.comments.get(0).text);
        assertEquals(auth.me.uid, comments.comments.get(0).user.uid);
    }

    @Test
    public void similarSearchReachesTheStandIn() throws Exception {
        CompositionAPI api = RestClient.createNewClient(context, new OkHttpClient.Builder());
        List<CompositionAPI.Doc> similar = body(api.searchSimilar(
                "[\"" + server.baseUrl() + "/images/cat.png\"]", null, 0, 0).execute());
        assertFalse(similar.isEmpty());
        assertTrue(similar.get(0).id > 0);
    }
}
