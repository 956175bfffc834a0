/*
 * Works out which of four post-processing kinds (effects, GIF, constructor-all and
 * constructor-effects) have at least one usable template for the given tab and page. openCursor
 * does all the work up front: for each kind it gets the tabs from Settings, queries DbHelper for
 * their templates and packs the four yes/no answers into a single-row cursor. parseCursor turns
 * that row back into a set of kinds, so the column order written in openCursor and the order read
 * in parseCursor must match. Templates are filtered by the shared
 * PostprocessingCursorLoader.matchesKind.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.models.config.PostprocessingTab;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.HashSet;
import java.util.Set;

public class PostprocessingCheckerLoader extends BasicCursorDataLoader<Set<Postprocessing.Kind>> {
    /**
     * Both indexes go to Settings.getPostprocessingTabs and are used again inside
     * hasMatchingTemplate, where tabIndex also selects each tab's content ids.
     */
    public final int tabIndex;
    public final int pageIndex;
    public final boolean beforeAfterAllowed;

    public PostprocessingCheckerLoader(Context context, int tabIndex, int pageIndex, boolean beforeAfterAllowed) {
        super(context);
        this.tabIndex = tabIndex;
        this.pageIndex = pageIndex;
        this.beforeAfterAllowed = beforeAfterAllowed;
    }

    @Override
    public CompatCursor openCursor() {
        Context ctx = context;
        DbHelper dbHelper = DbHelper.getInstance(ctx);

        // The four checks below differ only in the kind, and each answer fills one column, c0 to
        // c3, in this order.
        final Postprocessing.Kind main = Postprocessing.Kind.EFFECTS;
        boolean hasMain = hasMatchingTemplate(ctx, dbHelper, main, Settings.getPostprocessingTabs(ctx, main, tabIndex, pageIndex, beforeAfterAllowed));

        final Postprocessing.Kind gif = Postprocessing.Kind.GIF;
        boolean hasGif = hasMatchingTemplate(ctx, dbHelper, gif, Settings.getPostprocessingTabs(ctx, gif, tabIndex, pageIndex, beforeAfterAllowed));

        final Postprocessing.Kind constructorAll = Postprocessing.Kind.CONSTRUCTOR_ALL;
        boolean hasConstructorAll = hasMatchingTemplate(ctx, dbHelper, constructorAll, Settings.getPostprocessingTabs(ctx, constructorAll, tabIndex, pageIndex, beforeAfterAllowed));

        final Postprocessing.Kind effectsConstructor = Postprocessing.Kind.CONSTRUCTOR_EFFECTS;
        boolean hasEffectsConstructor = hasMatchingTemplate(ctx, dbHelper, effectsConstructor, Settings.getPostprocessingTabs(ctx, effectsConstructor, tabIndex, pageIndex, beforeAfterAllowed));

        // The value is 1 for present and 0 for absent, so finding only GIF gives the row 0,1,0,0.
        MatrixCursor cursor = new MatrixCursor(new String[]{"c0", "c1", "c2", "c3"}, 1);

        cursor.addRow(new Object[] {
                hasMain ? 1 : 0,
                hasGif ? 1 : 0,
                hasConstructorAll ? 1 : 0,
                hasEffectsConstructor ? 1 : 0,
        });
        return new CompatCursor(cursor, ctx.getContentResolver(), DbHelper.templateUri);
    }

    @Override
    public Set<Postprocessing.Kind> parseCursor(Cursor cursor) {

        // openCursor always writes exactly one row, so the first row carries all four flags, and
        // only the value 1 counts as present.
        cursor.moveToFirst();
        HashSet<Postprocessing.Kind> hashSet = new HashSet<>(3);
        if (cursor.getInt(0) == 1) {
            hashSet.add(Postprocessing.Kind.EFFECTS);
        }
        if (cursor.getInt(1) == 1) {
            hashSet.add(Postprocessing.Kind.GIF);
        }
        if (cursor.getInt(2) == 1) {
            hashSet.add(Postprocessing.Kind.CONSTRUCTOR_ALL);
        }
        if (cursor.getInt(3) == 1) {
            hashSet.add(Postprocessing.Kind.CONSTRUCTOR_EFFECTS);
        }

        return hashSet;
    }

    /**
     * Returns true as soon as any non-null tab yields a template that passes matchesKind for this
     * kind. An array that isEmptyArray reports as empty gives false without any query.
     */
    public final boolean hasMatchingTemplate(Context context, DbHelper helper, Postprocessing.Kind kind, PostprocessingTab[] tabs) {
        if (UtilsCommon.isEmptyArray(tabs)) {
            return false;
        }
        for (PostprocessingTab tab : tabs) {
            if (tab == null) {
                continue;
            }
            // The tab's content ids are picked with the loader's tabIndex field, not a parameter,
            // and each tab gets its own query and cursor.
            CursorWrapper cursor = helper.queryTemplatesByIds(tab.getContent(tabIndex), 1, pageIndex);
            try {
                // An empty cursor skips readTemplates and moves on to the next tab.
                if (cursor.moveToFirst()) {
                    for (TemplateModel item : DbHelper.readTemplates(context, cursor)) {
                        if (PostprocessingCursorLoader.matchesKind(item, kind, beforeAfterAllowed)) {
                            return true;
                        }
                    }
                }
            } finally {
                // This also runs on the early return at a match, so every opened cursor is closed.
                UtilsCommon.closeSilently(cursor);
            }
        }
        return false;
    }
}
