/*
 * Wraps a composition document as typed content of type "combo", built either from a document
 * object or from a database row whose extras column holds the document as JSON. A row whose JSON
 * is missing or fails to parse still yields a model holding an empty document, so doc is never
 * null. docListToModels maps a list one to one and returns null for a null list.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.database.Cursor;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.db.ColumnIndex$Combo;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class DocModel extends TypedContent {

    public static final String TAG = UtilsCommon.getTag(DocModel.class.getSimpleName());
    private static final String TYPE = "combo";
    public final CompositionAPI.Doc doc;

    public DocModel(CompositionAPI.Doc doc) {
        // doc.id is dereferenced here, so a null document throws at once.
        super(doc.id, TYPE);
        this.doc = doc;
    }

    public DocModel(Context context, Cursor cursor, ColumnIndex$Combo comboColumnIndex) {
        // The row's virtual id becomes the content id; it is read before parsing, so it is kept
        // even when the JSON is bad.
        super(cursor.getLong(comboColumnIndex.virtualIdIndex), TYPE);
        CompositionAPI.Doc doc = null;

        try {
            String extras = cursor.getString(comboColumnIndex.extrasIndex);
            doc = Helper.getConfigGson().fromJson(extras, CompositionAPI.Doc.class);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        this.doc = doc != null ? doc : new CompositionAPI.Doc();
    }

    public static List<TypedContent> docListToModels(List<CompositionAPI.Doc> docs) {
        if (docs == null)
            return null;

        ArrayList<TypedContent> models = new ArrayList<>(docs.size());
        for (CompositionAPI.Doc doc : docs) {
            models.add(new DocModel(doc));
        }
        return models;
    }

}
