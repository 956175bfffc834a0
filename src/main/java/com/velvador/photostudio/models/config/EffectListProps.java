/*
 * Cleans a list of effect ids and sums up the effects it names in a set of public fields.
 * correctContent first drops repeated ids, keeping the first occurrence. It then walks the
 * remaining ids against the effect map, drops ids with no matching effect, and recomputes counts
 * of new effects and flags saying whether all effects are pro, face-detecting or animated. Callers
 * read those fields after the call, so they hold the figures from the last call that got past the
 * dedup step.
 */
package com.velvador.photostudio.models.config;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.velvador.photostudio.models.TemplateModel;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

public class EffectListProps {
    public static final String TAG = UtilsCommon.createTag(EffectListProps.class.getSimpleName());

    /**
     * Counters of new effects, split by whether they need face detection and by version; reset on
     * every call that reaches the scan.
     */
    public int newNoFacesCount;
    public int newV3FacesCount;
    public int newV4FacesCount;
    public boolean faceDetectionOnly;
    public boolean proOnly;
    public boolean animatedOnly;
    public boolean hasV3;
    public boolean hasV4;
    public boolean hasNonBeforeAfter;

    public int[] correctContent(Context context, int[] effectIds, SparseArray<Effect> effects) {
        // Убираем повторяющиеся id, оставляя первое вхождение
        if (UtilsCommon.isEmptyIntArray(effectIds)) {
            effectIds = null;
        } else {
            ArrayList<Integer> duplicates = null;
            int i = 0;
            while (i < effectIds.length) {
                int id = effectIds[i];
                i++;
                for (int j = i; j < effectIds.length; j++) {
                    if (id == effectIds[j]) {
                        if (duplicates == null) {
                            duplicates = new ArrayList<>();
                        }
                        duplicates.add(j);
                        break;
                    }
                }
            }
            if (!UtilsCommon.isEmptyCollection(duplicates)) {
                Collections.sort(duplicates);
                // Copies the runs between the sorted duplicate positions, with effectIds.length
                // appended as a closing bound. For example, [4,7,4,9,7] gives duplicates [2,4,5]
                // and copies [4,7] and then [9], so the result is [4,7,9].
                int[] uniqueIds = new int[effectIds.length - duplicates.size()];
                duplicates.add(effectIds.length);
                int prevIndex = -1;
                int pos = 0;
                for (Integer duplicate : duplicates) {
                    int index = duplicate;
                    int start = prevIndex + 1;
                    if (start != index) {
                        int count = index - prevIndex - 1;
                        System.arraycopy(effectIds, start, uniqueIds, pos, count);
                        pos += count;
                    }
                    prevIndex = index;
                }
                effectIds = uniqueIds;
            }
        }
        // An empty or null input comes back as null; the fields keep the values from any earlier
        // call.
        if (UtilsCommon.isEmptyIntArray(effectIds)) {
            return effectIds;
        }

        // Извлекаем информацию об эффектах
        {
            this.newNoFacesCount = 0;
            this.newV3FacesCount = 0;
            this.newV4FacesCount = 0;
            // The "only" flags start true and are cleared by the first effect that breaks them;
            // the "has" flags start false.
            this.faceDetectionOnly = true;
            this.proOnly = true;
            this.animatedOnly = true;
            this.hasV3 = false;
            this.hasV4 = false;
            this.hasNonBeforeAfter = false;

            // Walks backwards so that removing index i leaves the unvisited lower indices where
            // they were.
            for (int i = effectIds.length - 1; i >= 0; i--) {
                int id = effectIds[i];
                Effect effect = effects.get(id);
                if (effect == null) {
                    Log.w(TAG, "Missing postprocessing effect! (effectId=" + id + ")");
                    // When the missing id is the last one left, the list is unusable. The method
                    // sets permissive flags and returns null, while the new-effect counters keep
                    // whatever was tallied before.
                    if (effectIds.length <= 1) {
                        this.faceDetectionOnly = false;
                        this.proOnly = false;
                        this.animatedOnly = false;
                        this.hasV3 = true;
                        this.hasV4 = true;
                        return null;
                    } else {
                        // Убираем эффект из массива
                        int[] correctedIds = new int[effectIds.length - 1];
                        if (i > 0) {
                            System.arraycopy(effectIds, 0, correctedIds, 0, i);
                        }
                        // Number of ids after i; for example, length 5 and i 2 copies two ids into
                        // positions 2 and 3.
                        int lenParts2 = effectIds.length - 1 - i;
                        if (lenParts2 > 0) {
                            System.arraycopy(effectIds, i + 1, correctedIds, i, lenParts2);
                        }
                        effectIds = correctedIds;
                    }
                } else {
                    if (effect.isNew) {
                        // A new effect is counted once: under no-faces when faceDetection is 0,
                        // else under V3 when version is at most 3, else under V4.
                        if (effect.faceDetection == 0) {
                            this.newNoFacesCount++;
                        } else if (effect.version <= 3) {
                            this.newV3FacesCount++;
                        } else {
                            this.newV4FacesCount++;
                        }
                    }
                    // proOnly stays true only while TemplateModel.isNotFree holds for every
                    // effect's type.
                    if (this.proOnly && !TemplateModel.isNotFree(effect.type)) {
                        this.proOnly = false;
                    }
                    if (this.faceDetectionOnly && effect.faceDetection == 0) {
                        this.faceDetectionOnly = false;
                    }
                    if (this.animatedOnly && !effect.isAnimatedResult()) {
                        this.animatedOnly = false;
                    }

                    if (effect.version <= 3) {
                        this.hasV3 = true;
                    } else {
                        this.hasV4 = true;
                    }

                    // Set as soon as one effect's beforeAfter flag is false under
                    // UtilsCommon.toBoolean.
                    if (!UtilsCommon.toBoolean(effect.beforeAfter)) {
                        this.hasNonBeforeAfter = true;
                    }
                }
            }
        }
        return effectIds;
    }
}
