package com.velvador.stickers.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.velvador.stickers.data.StickerCollectionSource;
import com.velvador.stickers.events.StickLoadProgressEvent;
import com.velvador.stickers.sync.SyncStickerService;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads a sticker group ("load_uris" in the arguments): each sticker and its preview from the
 * sticker cloud into the group's folders. Progress is posted as a sticky
 * {@link StickLoadProgressEvent}. The result names the sticker to select ("selected_uri").
 */
public class RemoteStickerCollectionLoader extends KeptResultLoader<RemoteStickerCollectionLoader.Result> {

    public static class Result {
        public final Uri uri;
        public final Throwable error;

        public Result(Uri uri, Throwable error) {
            this.uri = uri;
            this.error = error;
        }
    }

    private final Bundle args;

    public RemoteStickerCollectionLoader(Context context, Bundle args) {
        super(context);
        this.args = args;
    }

    @Override
    public Result loadInBackground() {
        final ArrayList<Parcelable> uris = args != null ? args.getParcelableArrayList("load_uris") : null;
        final Uri selected = args != null ? (Uri) args.getParcelable("selected_uri") : null;
        if (uris == null || uris.isEmpty()) return new Result(selected, null);
        SyncStickerService.setSyncing(context, true);
        try {
            if (!UtilsCommon.isNetworkAvailable(context)) {
                throw new PrepareImageLoader.NoInternetException();
            }
            final int max = uris.size();
            int done = 0;
            EventBus.getDefault().postSticky(new StickLoadProgressEvent(max, done));
            for (Parcelable p : uris) {
                if (Thread.currentThread().isInterrupted() || isLoadInBackgroundCanceled()) {
                    throw new InterruptedException();
                }
                if (p instanceof Uri) {
                    final Uri uri = (Uri) p;
                    fetch(UriHelper.getCloudUri(uri), UriHelper.getStickerFile(context, uri));
                    fetch(UriHelper.getCloudUri(uri).buildUpon().path(uri.getHost() + "/preview/" + uri.getLastPathSegment() + ".png").build(),
                            UriHelper.getPreviewFile(context, uri));
                }
                EventBus.getDefault().postSticky(new StickLoadProgressEvent(max, ++done));
            }
            context.getContentResolver().notifyChange(StickerCollectionSource.CONTENT_URI, null);
            return new Result(selected, null);
        } catch (Throwable e) {
            return new Result(null, e);
        } finally {
            EventBus.getDefault().removeStickyEvent(StickLoadProgressEvent.class);
            SyncStickerService.setSyncing(context, false);
        }
    }

    private static void fetch(Uri from, File to) throws Exception {
        if (to.exists() && to.length() > 0) return;
        PrepareImageLoader.download(from, to);
    }
}
