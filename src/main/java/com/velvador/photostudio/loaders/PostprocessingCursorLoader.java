/*
 * Loads the templates shown for one post-processing kind and tab, keeping only those that pass the
 * kind filter. parseCursor either reorders the database rows to follow the inherited contentIds
 * or, for NEURO_PORTRAIT, takes Settings' neuro styles. It then drops the models matchesKind
 * rejects and hands the list to Sorter. matchesKind is static and is also used by
 * PostprocessingCheckerLoader.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.Cursor;

import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.models.config.PostprocessingTab;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Sorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PostprocessingCursorLoader extends TemplatesListCursorLoader {
    public final int filterId;
    public final PostprocessingTab tab;
    public final Postprocessing.Kind kind;
    public final boolean beforeAfterAllowed;

    public PostprocessingCursorLoader(Context context, Postprocessing.Kind kind, PostprocessingTab tab, int filterId, int pageIndex, boolean beforeAfterAllowed) {
        super(context, pageIndex);
        this.filterId = filterId;
        this.tab = tab;
        this.kind = kind;
        this.beforeAfterAllowed = beforeAfterAllowed;
    }

    /**
     * Returns false for a null model, for an animated result when the kind is CONSTRUCTOR_EFFECTS,
     * and for a before/after template when beforeAfterAllowed is true. Any other model passes.
     */
    public static boolean matchesKind(TemplateModel model, Postprocessing.Kind kind, boolean beforeAfterAllowed) {

        if (model == null) {
            return false;
        } else if (kind == Postprocessing.Kind.CONSTRUCTOR_EFFECTS && model.isAnimatedResult()) {
            return false;
        } else if (model.flags.beforeAfter && beforeAfterAllowed) {
            // remove another before/after
            return false;
        }
        return true;
    }

    @Override
    public List<TemplateModel> parseCursor(Cursor cursor) {
        List<TemplateModel> list;
        // For NEURO_PORTRAIT the cursor is not read at all.
        if (kind == Postprocessing.Kind.NEURO_PORTRAIT) {
            list = Settings.getNeuroStyles(context);
        } else {
            List<TemplateModel> loaded = DbHelper.readTemplates(context, cursor);
            int size = loaded.size();
            // Ids in contentIds with no loaded model are skipped, loaded models not listed are
            // dropped, and a repeated id adds its model again. For example, contentIds 7,3,9 with
            // loaded ids 3 and 7 gives the list 7,3.
            if (size > 0 && contentIds != null && contentIds.length > 0) {
                List<TemplateModel> templates = new ArrayList<>(size);

                // keep the order given by contentIds
                for (int templateId : contentIds) {
                    for (TemplateModel model : loaded) {
                        // The model id is narrowed to int before the comparison.
                        if (model != null && templateId == (int) model.id) {
                            templates.add(model);
                            break;
                        }
                    }
                }
                list = templates;
            } else {
                list = Collections.emptyList();
            }
        }
        // Filtering removes through the iterator, so the list reaching here must allow removal.
        // The empty list is never touched because it has nothing to iterate.
        for (Iterator<TemplateModel> iterator = list.iterator(); iterator.hasNext(); ) {
            if (!matchesKind(iterator.next(), kind, beforeAfterAllowed)) {
                iterator.remove();
            }
        }

        Sorter.moveNewTemplatesFirst(context, list);

        return list;
    }

}
