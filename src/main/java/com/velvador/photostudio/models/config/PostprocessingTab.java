/*
 * Holds one post-processing tab from the config: a title, a default list of effect ids and
 * optional per-brand lists that replace it, keyed by brand ids joined with '|'.
 * correctPostprocessingTabs is the step that builds each tab's EffectListProps: it runs every id
 * list through correctContent and keeps the props, which getEffectListProps and the filtering step
 * read later. filterPostprocessingTabs then picks, for a brand, the matching id list and props,
 * and marks tabs to drop based on those props, the call kind and a flag mask. The survivors are
 * compacted into a new array in their original order.
 */
package com.velvador.photostudio.models.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class PostprocessingTab {
    public static final String TAG = UtilsCommon.getTag(PostprocessingTab.class.getSimpleName());
    public static final String EXTRA = PostprocessingTab.class.getName();

    public LocalizedString title;
    public String legacyId;
    /**
     * Default effect ids; correctPostprocessingTab replaces them with the list returned by
     * correctContent.
     */
    public int[] content;
    /**
     * Keys are brand ids joined by '|', so "3|7" applies to brands 3 and 7; each value lists the
     * effect ids those brands see instead of content.
     */
    public HashMap<String, int[]> forceContent;

    /**
     * Null until correctPostprocessingTab has run on this tab.
     */
    public EffectListProps mContentProps;
    /**
     * Has an entry only for forceContent keys that are non-empty and have ids; stays null when
     * forceContent is empty.
     */
    public HashMap<String, EffectListProps> mForceContentProps;

    @NonNull
    public static PostprocessingTab[] correctPostprocessingTabs(final Context context,
                                                                @NonNull final PostprocessingTab[] tabs,
                                                                @NonNull final SparseArray<Effect> allEffects) {
        if (UtilsCommon.isEmptyArray(tabs)) return tabs;

        for (final PostprocessingTab tab : tabs) {
            PostprocessingTab.correctPostprocessingTab(context, tab, allEffects);
        }

        // flags: 1 | 2
        return filterPostprocessingTabs(tabs, null, -1, 3, false);
    }

    private static void correctPostprocessingTab(final Context context,
                                                 @Nullable final PostprocessingTab tab,
                                                 @NonNull final SparseArray<Effect> allEffects) {
        if (tab == null) return;
        tab.mContentProps = new EffectListProps();
        // The same props object that correctContent worked on is kept, so later lookups see what
        // it recorded about these ids.
        tab.content = tab.mContentProps.correctContent(context, tab.content, allEffects);
        if (UtilsCommon.isEmptyMap(tab.forceContent)) return;
        final Set<String> keys = tab.forceContent.keySet();
        tab.mForceContentProps = new HashMap<>(tab.forceContent.size());
        for (final String key : keys) {
            final int[] forceIds = tab.forceContent.get(key);
            // Such entries stay in forceContent unchanged and get no props entry.
            if (TextUtils.isEmpty(key) || UtilsCommon.isEmptyIntArray(forceIds)) continue;
            final EffectListProps props = new EffectListProps();
            // Replacing the value of a key that already exists is not a structural change to the
            // HashMap, so iterating its keySet can go on.
            tab.forceContent.put(key, props.correctContent(context, forceIds, allEffects));
            tab.mForceContentProps.put(key, props);
        }
    }

    @NonNull
    public static EffectListProps getEffectListProps(PostprocessingTab tab, int brandId) {
        if (brandId <= 0 || tab == null || UtilsCommon.isEmptyMap(tab.mForceContentProps)) {
            return tab.mContentProps != null ? tab.mContentProps : new EffectListProps();
        }

        EffectListProps result = tab.mContentProps;

        final String sBrandId = Integer.toString(brandId);
        Set<String> keys = tab.mForceContentProps.keySet();
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) continue;
            // Splitting "3|12" gives ["3", "12"]; matching whole parts keeps brand 1 from matching
            // this key.
            final String[] keyParts = key.split("\\|");
            if (!Arrays.asList(keyParts).contains(sBrandId)) continue;
            result = tab.mForceContentProps.get(key);
            break;
        }
        return result == null ? new EffectListProps() : result;
    }

    /**
     * Uses the same key matching as getEffectListProps, over forceContent instead; with brand <=
     * 0, no overrides or no matching key it returns content.
     */
    public int[] getContent(int brandId) {
        if (brandId <= 0 || UtilsCommon.isEmptyMap(forceContent)) return content;
        String sBrandId = Integer.toString(brandId);
        Set<String> keys = forceContent.keySet();
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) continue;
            String[] strings = key.split("\\|");
            if (!Arrays.asList(strings).contains(sBrandId)) continue;
            return forceContent.get(key);
        }
        return content;
    }

    @NonNull
    public static PostprocessingTab[] filterPostprocessingTabs(@NonNull final PostprocessingTab[] tabs,
                                                               @Nullable final Postprocessing.Kind callKind,
                                                               final int brandId,
                                                               final int filterFlags,
                                                               final boolean filterOnlyBeforeAfter) {
        if (UtilsCommon.isEmptyArray(tabs)) return tabs;

        final ArrayList<Integer> positionsToRemove = new ArrayList<>();
        // A tab is dropped when its content for the brand is empty, or it is face-detection-only
        // and no enabled flag matches (1 needs hasV4, 2 needs hasV3). It is also dropped when
        // constructor effects are requested and its props are animatedOnly, or when only
        // before/after is requested and it has no other effect.
        for (int i = 0; i < tabs.length; i++) {
            PostprocessingTab tab = tabs[i];
            EffectListProps tabEffectsProp = getEffectListProps(tab, brandId);
            // face-detection-only tabs are kept only when an enabled flag matches their effects
            if (UtilsCommon.isEmptyIntArray(tab.getContent(brandId))
                    || (((filterFlags & 1) == 0 || !tabEffectsProp.hasV4)
                        && ((filterFlags & 2) == 0 || !tabEffectsProp.hasV3)
                        && tabEffectsProp.faceDetectionOnly)
                    || (callKind == Postprocessing.Kind.CONSTRUCTOR_EFFECTS && tabEffectsProp.animatedOnly)
                    || (filterOnlyBeforeAfter && !tabEffectsProp.hasNonBeforeAfter)) {
                // Indices are added in ascending order, which the compaction helper relies on.
                positionsToRemove.add(i);
            }
        }

        return filterPostprocessingTabs(tabs, positionsToRemove);
    }

    /**
     * Copies the runs of kept elements between removed indices, so positionsToRemove must be
     * ascending with no duplicates. Example: length 5, remove [1, 3]; the sentinel 5 is appended,
     * and runs data[0], data[2] and data[4] are copied into a 3-element array.
     */
    @NonNull
    private static PostprocessingTab[] filterPostprocessingTabs(@NonNull final PostprocessingTab[] data,
                                                               @NonNull final ArrayList<Integer> positionsToRemove) {
        if (UtilsCommon.isEmptyArray(data) || UtilsCommon.isEmptyCollection(positionsToRemove)) return data;
        final PostprocessingTab[] filteredData = new PostprocessingTab[data.length - positionsToRemove.size()];
        int currentPosition = -1;
        int lastAddedPosition = 0;
        // The data.length sentinel makes the loop copy the tail after the last removed index; it
        // is appended to the caller's list itself.
        positionsToRemove.add(data.length);

        for (Integer positionToRemove : positionsToRemove) {
            // The removed index directly follows the previous one, so nothing lies between them to
            // copy.
            if (currentPosition + 1 == positionToRemove) {
                currentPosition = positionToRemove;
                continue;
            }
            final int lastElementToSkip = positionToRemove - 1;
            final int elementsCount = lastElementToSkip - currentPosition;
            System.arraycopy(data, currentPosition + 1, filteredData, lastAddedPosition, elementsCount);
            currentPosition = positionToRemove;
            lastAddedPosition += elementsCount;
        }

        return filteredData;
    }
}
