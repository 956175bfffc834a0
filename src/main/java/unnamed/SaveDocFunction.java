package unnamed;

import android.content.Context;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.db.DbHelper;

import kotlin.jvm.functions.Function0;

/**
 * Saves a doc to the local database and returns the outcome as a value instead of throwing.
 */
public final class SaveDocFunction implements Function0 {
    public final Context context;
    public final CompositionAPI.Doc doc;

    public SaveDocFunction(Context context, CompositionAPI.Doc doc) {
        this.context = context;
        this.doc = doc;
    }

    @Override
    public final Object invoke() {
        Context context = this.context;
        CompositionAPI.Doc doc = this.doc;
        // Returns the error, or null on success
        Throwable error;
        try {
            DbHelper.getInstance(context).save(doc, false);
            error = null;
        } catch (Throwable e) {
            error = e;
            error.printStackTrace();
        }
        return error;
    }
}
