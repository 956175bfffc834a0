/*
 * Builds the sticker configuration from settings and returns null if it is invalid. Each effect is
 * wrapped as a TemplateModel keyed by id, and those models are joined into the combo docs. One
 * CompositionModel is then built per combo. Each sticker, its custom combo map and the internal
 * pre-combo are then linked to those models. openCursor only supplies a tab cursor, which
 * parseCursor does not read.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudio.wastickers.config.WASticker;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;

public class WAConfigLoader extends BasicCursorDataLoader {
    public WAConfigLoader(Context context) {
        super(context);
    }

    @Override
    public CompatCursor openCursor() {
        return Utils.createCompatCursor(context.getContentResolver(), DbHelper.tabUri);
    }

    @Override
    public Object parseCursor(Cursor cursor) {
        Context context = this.context;
        WAConfig waConfig = Settings.getStickers(context);
        if (!WAConfig.isValid(waConfig)) waConfig = null;
        else {
            ArrayList<CompositionAPI.Doc> combos = waConfig.combos;
            // Map capacity is sized to the effect count, one TemplateModel per effect id; a
            // repeated id keeps the last effect.
            HashMap<Integer, TemplateModel> templateModelHashMap = new HashMap<>(waConfig.effects.size());
            for (Effect e : waConfig.effects)
                templateModelHashMap.put(e.id, new TemplateModel(context, e));
            // The pre-combo is appended to waConfig.combos itself, so the list is changed in place
            // and the pre-combo is joined and modelled like the other combos.
            if (waConfig.internalPreCombo != null)
                combos.add(waConfig.internalPreCombo);
            // Runs before the CompositionModels are created from the same docs.
            FeedLoader.joinTemplateModels(context, templateModelHashMap, combos, true);
            SparseArray<CompositionModel> compositionModels = new SparseArray<>(combos.size());
            for (CompositionAPI.Doc c : combos)
                compositionModels.put((int) c.id, new CompositionModel(context, c, "wa"));
            for (WASticker s : waConfig.stickers) {
                // A comboId with no matching combo leaves compositionModel null.
                s.compositionModel = compositionModels.get(s.comboId);
                if (!UtilsCommon.isEmpty(s.customComboIdMap)) {
                    s.customCompositionModelMap = new HashMap<>(s.customComboIdMap.size());
                    for (String k : s.customComboIdMap.keySet()) {
                        Integer comboId = s.customComboIdMap.get(k);
                        // Entries whose id is null or matches no combo are left out of the map
                        // instead of being stored as null.
                        CompositionModel model = comboId != null ? compositionModels.get(comboId) : null;
                        if (model != null)
                            s.customCompositionModelMap.put(k, model);
                    }
                }
            }
            if (waConfig.internalPreCombo != null)
                waConfig.internalPreCompositionModel = compositionModels.get((int) waConfig.internalPreCombo.id);
        }
        return waConfig;
    }
}
