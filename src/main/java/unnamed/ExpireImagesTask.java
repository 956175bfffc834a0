package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velvador.photostudio.db.RecentImageSource;

import kotlin.jvm.functions.Function0;

/**
 * Background part of the easter egg "expire images" button: clears the upload date of every
 * recent image, so each remote link counts as dead and is uploaded again on next use.
 * Returns the error, or null on success.
 */
public final class ExpireImagesTask implements Function0<Throwable> {
    public final Context context;

    public ExpireImagesTask(Context context) {
        this.context = context;
    }

    @Override
    public Throwable invoke() {
        try {
            RecentImageSource source = RecentImageSource.getInstance(context);
            ContentValues values = new ContentValues(1);
            values.putNull("upload_date");
            SQLiteDatabase db = source.database.getWritableDatabase();
            synchronized (source) {
                db.update("recent", values, null, null);
            }
            return null;
        } catch (Throwable e) {
            return e;
        }
    }
}
