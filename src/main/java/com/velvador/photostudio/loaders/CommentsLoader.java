/*
 * Loads one page of comments for a document through the Retrofit API and keeps the growing list
 * across load-more requests. The caller sets offset before a load-more; fetch takes it and resets
 * it to zero, so a plain reload starts from the first page. With a positive offset the earlier
 * comments are put in front of the new page, unless the end was already reached. The first
 * successful fetch also reads the document's comment total and posts a sticky event when it
 * differs.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.events.CommentsCountChangedEvent;
import com.velvador.photostudio.exceptions.ErrorServerResponse;
import com.velvador.photostudio.exceptions.IllegalServerAnswer;
import com.velvador.photostudio.exceptions.UnauthorizedResponse;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class CommentsLoader extends RetrofitLoader {

    public final static Uri commentsUri = Utils.buildContentUri("comments");

    public final long docId;
    public int commentsCount;
    public boolean needsCountRefresh = true;

    public int offset = 0;
    public boolean endReached;
    public final Pattern newlinePattern = Pattern.compile("\n+");

    public CommentsLoader(Context context, CompositionAPI API, long docId, int commentsCount) {
        super(context, API, commentsUri);
        this.docId = docId;
        this.commentsCount = commentsCount;
    }

    @Override
    public Object fetch(Object api) throws IOException {
        CompositionAPI API = (CompositionAPI) api;

        // The offset is used only once: it is cleared here so the next reload fetches the first
        // page again.
        int offset = this.offset;
        this.offset = 0;
        CompositionAPI.CommentFeed oldFeed = (CompositionAPI.CommentFeed) getData();
        ArrayList<CompositionAPI.Comment> oldComments = null;
        // Merging happens only for a load-more over a non-empty list. Once the end is reached, the
        // old feed is returned without a request.
        if (oldFeed != null && !UtilsCommon.isEmptyCollection(oldFeed.comments) && offset > 0) {
            if (endReached) return oldFeed;
            oldComments = new ArrayList<>(oldFeed.comments);
        }
        endReached = false;

        retrofit2.Response<CompositionAPI.CommentFeed> response = (offset == 0 ?
                API.comments(docId) : API.comments(docId, offset)).execute();
        if (!response.isSuccessful()) {
            if (response.code() == 401) throw new UnauthorizedResponse(response);
            throw new ErrorServerResponse(response);
        }

        CompositionAPI.CommentFeed feed = response.body();
        if (feed == null) throw new IllegalServerAnswer();
        // The count check runs until it succeeds once. Any failure is only printed, so the
        // comments are still returned and the check is tried again on the next fetch.
        if (needsCountRefresh) try {
            retrofit2.Response<CompositionAPI.Doc> docResponse = API.fetchDoc(docId).execute();
            int commentsAmount = docResponse.body().amountComments;
            if (commentsAmount != commentsCount)
                EventBus.getDefault().postSticky(new CommentsCountChangedEvent(docId, commentsCount = commentsAmount));
            needsCountRefresh = false;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        boolean empty = UtilsCommon.isEmptyCollection(feed.comments);
        for (CompositionAPI.Comment comment : feed.comments) {
            // Collapses runs of line breaks, so "a\n\n\nb" becomes "a\nb".
            comment.text = newlinePattern.matcher(comment.text).replaceAll("\n");
        }
        if (!UtilsCommon.isEmptyCollection(oldComments)) {
            if (empty) feed.comments = oldComments;
            else feed.comments.addAll(0, oldComments);
        }
        // For example, with commentsCount 25 and feed.getCount() returning 25, no further page is
        // requested.
        endReached = empty || feed.getCount() == commentsCount;

        return feed;
    }
}
