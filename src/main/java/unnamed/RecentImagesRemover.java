/*
 * Runnable that hides the recent-table rows whose ids are listed, then sends one recent_removed
 * analytics event for each row it changed. If any row changed, it notifies observers of
 * RecentImageSource.recentUri once. It does nothing when the toolbar fragment is inactive or the
 * list is empty. All updates run in one transaction while holding the RecentImageSource instance's
 * monitor, so other code that locks the same instance is serialized with this work.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class RecentImagesRemover implements Runnable {
    public final ToolbarFragment toolbar;
    public final String legacyId;
    public final ArrayList imageIds;

    public RecentImagesRemover(ToolbarFragment toolbarFragment, String legacyId, ArrayList imageIds) {
        this.toolbar = toolbarFragment;
        this.legacyId = legacyId;
        this.imageIds = imageIds;
    }

    @Override
    public final void run() {
        ToolbarFragment toolbarFragment = toolbar;
        String legacyId = this.legacyId;
        List list = imageIds;
        String chooserTag = PhotoChooserImageFragment.TAG;
        Objects.requireNonNull(toolbarFragment);
        if (!UtilsCommon.isFragmentInactive(toolbarFragment)) {
            RecentImageSource recentImageSource = RecentImageSource.getInstance((toolbarFragment.getContext()));
            if (!UtilsCommon.isEmpty(list)) {
                // Entries are marked hidden rather than deleted.
                ContentValues contentValues = new ContentValues(2);
                contentValues.put("is_hidden", 1);
                // Along with the hidden flag, the iws column is set to null.
                contentValues.putNull("iws");
                SQLiteDatabase writableDatabase = recentImageSource.database.getWritableDatabase();
                // The lock keeps the begin, update and end steps of the transaction together for
                // code that locks the same instance.
                synchronized (recentImageSource) {
                    writableDatabase.beginTransaction();
                    int size = 0;
                    try {
                        try {
                            Iterator it = list.iterator();
                            while (it.hasNext()) {
                                String imageId = (String) it.next();
                                try {
                                    // Empty ids are skipped, and a row counts only when the update
                                    // reports exactly one changed row. For example, with the ids
                                    // "a", "" and "b", where only "a" exists, size ends at 1, one
                                    // event is sent, and the transaction commits.
                                    if (!TextUtils.isEmpty(imageId) && 1 == writableDatabase.update("recent", contentValues, "_id=?", new String[]{imageId})) {
                                        size++;
                                        String localIdentifier = null;
                                        try {
                                            // If hashing throws, the event is still sent, with a
                                            // null localIdentifier.
                                            localIdentifier = Utils.md5Hash(imageId);
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                        Context context = recentImageSource.context;
                                        String eventTag = AnalyticsEvent.TAG;
                                        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                                        EventParams.Builder builder = EventParams.builder();
                                        builder.putObject("legacyId", AnalyticsEvent.toAnalyticsValue(legacyId));
                                        builder.putObject("localIdentifier", localIdentifier);
                                        manager.sendEvent("recent_removed", builder.getParams(), false);
                                    }
                                } catch (Throwable th2) {
                                    // A failure for one id is printed and reported, and the loop
                                    // goes on to the next id, so a single bad id does not abort
                                    // the batch.
                                    th2.printStackTrace();
                                    AnalyticsUtils.reportException(th2, recentImageSource.context);
                                }
                            }
                        } catch (Throwable th3) {
                            // Reached only when iteration itself throws. Rows already updated
                            // remain in the transaction and are committed below when size is
                            // positive.
                            th3.printStackTrace();
                            AnalyticsUtils.reportException(th3, recentImageSource.context);
                        }
                    } catch (Throwable th4) {
                        if (size > 0) {
                            writableDatabase.setTransactionSuccessful();
                        }
                        writableDatabase.endTransaction();
                        if (size > 0) {
                            recentImageSource.context.getContentResolver().notifyChange(RecentImageSource.recentUri, null);
                        }
                        throw th4;
                    }
                    // The transaction is marked successful only when at least one row changed.
                    // Otherwise endTransaction rolls it back.
                    if (size > 0) {
                        writableDatabase.setTransactionSuccessful();
                    }
                    writableDatabase.endTransaction();
                    // The notification is sent after endTransaction, so observers re-query after
                    // the commit, and it is sent only if something changed.
                    if (size > 0) {
                        recentImageSource.context.getContentResolver().notifyChange(RecentImageSource.recentUri, null);
                    }
                }
            }
        }
    }
}
