package com.velvador.photostudio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import retrofit2.Response;

/** The image search client, pointed at the stand-in by server.base.url: search and tags. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageSearchClientServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void searchAndTagsAreAnsweredByTheStandIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageSearchAPI api = ImageSearchClient.createNewClient(context, new OkHttpClient.Builder());

        Response<ImageSearchAPI.SearchResult> search = api.search(null, "animal", 5L, null, null).execute();
        assertTrue(search.isSuccessful());
        ArrayList<ImageSearchAPI.SearchItem> found = search.body().value;
        assertEquals(2, found.size());
        assertEquals(server.baseUrl() + "/images/cat.png", found.get(0).contentUrl);
        assertEquals(2, search.body().nextOffset);

        Response<ArrayList<ImageSearchAPI.Tag>> tags = api.tags(null).execute();
        assertTrue(tags.isSuccessful());
        assertFalse(tags.body().isEmpty());
        assertEquals("cat", tags.body().get(0).tag);
    }
}
