/*
 * Loads a list of templates for a tab and filter. It looks up the content ids, then queries those
 * ids from the database in the given sort order, and keeps the ids in contentIds.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;

import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.TypedContent;

import java.util.List;

public abstract class TemplatesListCursorLoader<TC extends TypedContent> extends BasicCursorDataLoader<List<TC>> {
    /**
     * Overwritten on each openCursor run with the ids that query used.
     */
    public int[] contentIds;
    public final int sortOrder;

    public TemplatesListCursorLoader(Context context, int sortOrder) {
        super(context);
        this.sortOrder = sortOrder;
    }

    @Override
    public CompatCursor openCursor() {
        // Content ids come from the postprocessing loader's content source
        PostprocessingCursorLoader loader = (PostprocessingCursorLoader) this;
        // The cast requires this instance to be a PostprocessingCursorLoader; any other subclass
        // throws ClassCastException here.
        contentIds = loader.tab.getContent(loader.filterId);
        return DbHelper.getInstance(context).queryTemplatesByIds(contentIds, null, sortOrder);
    }
}
