package unnamed;

import android.content.Context;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.loaders.FeedLoader;
import com.velvador.photostudio.models.TemplateModel;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.functions.Function0;

/**
 * Joins the template models of a doc from the local database and returns the outcome as a value
 * instead of throwing.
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
            ArrayList<CompositionAPI.Doc> docs = new ArrayList<>(1);
            docs.add(doc);
            FeedLoader.joinTemplateModels(context, new HashMap<Integer, TemplateModel>(), docs, false);
            error = null;
        } catch (Throwable e) {
            error = e;
            error.printStackTrace();
        }
        return error;
    }
}
