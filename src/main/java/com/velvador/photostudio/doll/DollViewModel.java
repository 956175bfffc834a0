/*
 * Keeps the doll screen's state across configuration changes and saved-state restores. This covers
 * the styles loaded for dollKey, the selected style, variant and layout, and caches of processing
 * results. The constructor restores selections and caches from the SavedStateHandle, falls back to
 * the first style and layout, and publishes lists straight from the cache when nothing is left to
 * process; otherwise it starts loadStyles. Background work runs on at most one tracked thread:
 * loadThread is cancelled before each new load and when the view model is cleared. saveCache and
 * restoreCache convert each cache to and from a SparseArray under a saved-state key.
 */
package com.velvador.photostudio.doll;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.DollLayoutTask;
import unnamed.DollResourcesLoader;

public class DollViewModel extends AndroidViewModel {
    public static final String TAG = UtilsCommon.getTag(DollViewModel.class.getSimpleName());
    public final SavedStateHandle savedState;
    public final Context appContext;
    /**
     * A single-element array holding the crop model read from saved state, which may be null.
     */
    public final CropNRotateModel[] cropModels;
    /**
     * A plain field rather than LiveData, so changing it notifies no observer.
     */
    public Settings.Doll.StyleVariant selectedVariant;
    public final MutableLiveData<Settings.Doll.Style> selectedStyle;
    public final MutableLiveData<DollResourcesState<List<DollStyleResources>>> styleListState;
    public final MutableLiveData<DollResourcesState<List<DollStyleResources>>> variantListState;
    public final MutableLiveData<State> state;

    public final String dollKey;
    public final String tabId;
    public final List<Settings.Doll.Style> styles;
    public final MutableLiveData<Settings.Doll.Layout> selectedLayout;
    public final MutableLiveData<DollResourcesState<DollLayoutResources>> layoutState;
    public final ConcurrentHashMap<Integer, ProcessingResultEvent> styleCache = new ConcurrentHashMap<>();
    /**
     * Outer key is a variant id, as used by getLayoutCache; the inner map is looked up by a
     * layout's resultComboId.
     */
    public final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, ProcessingResultEvent>> layoutCache = new ConcurrentHashMap<>();
    /**
     * Maps a style id to the variant id last chosen for that style.
     */
    public final ConcurrentHashMap<Integer, Integer> selectedVariantMap = new ConcurrentHashMap<>();
    public Thread loadThread;
    public boolean loading;

    public DollViewModel(Application application,
                         SavedStateHandle savedState) {
        super(application);
        appContext = application.getApplicationContext();
        this.savedState = savedState;
        dollKey = (String) savedState.get("doll_key");
        tabId = (String) savedState.get("tab_id");

        cropModels = new CropNRotateModel[]{
                savedState.get(CropNRotateModel.TAG)
        };

        styles = Settings.getDollStyles(appContext, dollKey);

        selectedStyle = new MutableLiveData<>();
        styleListState = new MutableLiveData<>();
        variantListState = new MutableLiveData<>();
        state = new MutableLiveData<>(State.PROCESS);
        selectedLayout = new MutableLiveData<>();
        layoutState = new MutableLiveData<>();

        // With no styles, the LiveData values stay null, state stays PROCESS and selectedVariant
        // stays null.
        if (UtilsCommon.isEmpty(styles)) {
            return;
        }

        Integer selectedStyled = (Integer) savedState.get("selectedStyle");
        Integer selectedVariantId = (Integer) savedState.get("selectedStyleVariant");
        Integer selectedLayoutId = (Integer) savedState.get("selectedLayout");

        // stored as consecutive (style id, variant id) pairs
        int[] selectedVariantData = (int[]) savedState.get("selectedStyleVariantMap");
        // An odd-length array is ignored entirely. Example: {4, 12, 7, 3} restores 4→12 and 7→3.
        if (!UtilsCommon.isArrayEmpty(selectedVariantData)) {
            int mapLen = selectedVariantData.length;
            if (mapLen % 2 == 0) {
                for (int i = 0; i < mapLen; i += 2) {
                    selectedVariantMap.put(selectedVariantData[i], selectedVariantData[i + 1]);
                }
            }
        }

        Settings.Doll.Style restoredStyle = null;
        Settings.Doll.StyleVariant restoredVariant = null;
        Settings.Doll.Layout restoredLayout = null;

        // A saved style id that no longer exists leaves restoredStyle null, so the first style is
        // used instead.
        if (selectedStyled != null) {
            for (Settings.Doll.Style s : styles) {
                if (s.id == selectedStyled) {
                    restoredStyle = s;
                    break;
                }
            }
        }


        // The variant and layout are searched only within the restored style; without it, the
        // saved variant and layout ids are discarded.
        if (restoredStyle != null) {
            if (selectedVariantId != null) {
                for (Settings.Doll.StyleVariant styleVariant : restoredStyle.variants) {
                    if (styleVariant.id == selectedVariantId) {
                        restoredVariant = styleVariant;
                        break;
                    }
                }
            }
            if (selectedLayoutId != null) {
                for (Settings.Doll.Layout l : restoredStyle.layouts) {
                    if (l.id == selectedLayoutId) {
                        restoredLayout = l;
                        break;
                    }
                }
            }
        }

        // layoutCacheMap lists variant ids, and each variant's entries sit under their own key,
        // for example id 5 under "layoutCacheMap5".
        restoreCache(styleCache, "styleCacheMap");
        ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, ProcessingResultEvent>> layoutCache = this.layoutCache;
        int[] layoutCacheIds = (int[]) savedState.get("layoutCacheMap");
        if (!UtilsCommon.isArrayEmpty(layoutCacheIds)) {
            for (int id : layoutCacheIds) {
                ConcurrentHashMap<Integer, ProcessingResultEvent> map = new ConcurrentHashMap<>();
                restoreCache(map, "layoutCacheMap" + id);
                layoutCache.put(id, map);
            }
        }

        Settings.Doll.Style resultStyle = restoredStyle != null ? restoredStyle : styles.get(0);
        selectedStyle.setValue(resultStyle);

        // Without a restored variant, the variant remembered for this style in selectedVariantMap
        // is looked up.
        selectedVariant = restoredVariant != null ? restoredVariant
                : resultStyle.getVariant(selectedVariantMap.get(resultStyle.id));
        Settings.Doll.Layout resultLayout = restoredLayout != null ? restoredLayout : resultStyle.layouts.get(0);
        selectedLayout.setValue(resultLayout);

        // When collectComboIds returns no ids, the style list is built from the cache at once
        // instead of waiting for a load; the variant list is handled the same way on the next
        // check.
        if (UtilsCommon.isEmpty(DollProcessor.collectComboIds(styles, selectedVariantMap, styleCache))) {
            styleListState.setValue(DollResourcesState.success(DollProcessor.createStyleResources(styles, selectedVariantMap, styleCache)));
        }
        if (UtilsCommon.isEmpty(DollProcessor.collectPreviewComboIds(resultStyle, styleCache))) {
            variantListState.setValue(DollResourcesState.success(DollProcessor.createVariantResources(resultStyle, styleCache)));
        }

        // Must come after selectedVariant is set, because getLayoutCache reads its id.
        final ProcessingResultEvent res = getLayoutCache().get(resultLayout.resultComboId);
        if (res != null) {
            layoutState.setValue(DollResourcesState.success(new DollLayoutResources(resultLayout, res)));
        }

        // If the style list is ready, only the layout is loaded, and only when it is not cached,
        // and the state becomes OK. Otherwise loadStyles switches the state to PROCESS and loads
        // everything.
        if (styleListState.getValue() != null) {
            if (layoutState.getValue() == null) {
                loadLayout(getSelectedLayout());
            }

            state.setValue(State.OK);
        } else {
            loadStyles();
        }

        // The selection is logged only when it was chosen by default, not when restored from saved
        // state.
        if (restoredStyle == null) {
            AnalyticsEvent.logDollStyleSelected(appContext, tabId, resultStyle.getAnalyticPreviewComboId(), selectedVariant.resultComboId, 1);
        }
    }

    /**
     * Creates the map for the selected variant lazily on first access; selectedVariant must be
     * non-null.
     */
    public final ConcurrentHashMap<Integer, ProcessingResultEvent> getLayoutCache() {
        int id = selectedVariant.id;
        ConcurrentHashMap<Integer, ProcessingResultEvent> cache = layoutCache.get(id);
        if (cache == null) {
            cache = new ConcurrentHashMap<>();
            layoutCache.put(id, cache);
        }
        return cache;
    }

    public final Settings.Doll.Layout getSelectedLayout() {
        return selectedLayout.getValue();
    }

    public final Settings.Doll.Style getSelectedStyle() {
        return selectedStyle.getValue();
    }

    /**
     * Interrupting only asks the task to stop; the reference is dropped either way, so a later
     * load does not wait for the old thread.
     */
    public void cancelLoad() {
        Log.i(TAG, "cancelLoad()");
        if (loadThread != null) {
            Thread.State ts = loadThread.getState();
            if (ts != Thread.State.TERMINATED) {
                loadThread.interrupt();
            }
            loadThread = null;
        }
    }

    public final void loadLayout(Settings.Doll.Layout layout) {
        // PROCESS is published before the thread starts, so observers show progress immediately.
        layoutState.setValue(new DollResourcesState<>(DollResourcesState.Status.PROCESS, null, null));

        DollLayoutTask task = new DollLayoutTask(this, layout);
        // Any running loader is cancelled first, so only the newest thread is tracked.
        cancelLoad();
        loadThread = new Thread(task, "VM-DollViewModl");
        loadThread.start();
    }

    public final void loadStyles() {
        if (UtilsCommon.isEmpty(styles)) {
            return;
        }

        Settings.Doll.Layout sl = getSelectedLayout();

        // The screen state goes back to PROCESS for the whole reload.
        state.setValue(State.PROCESS);
        DollResourcesLoader task = new DollResourcesLoader(this, sl);
        cancelLoad();
        loadThread = new Thread(task, "VM-DollViewModl");
        loadThread.start();
    }

    /**
     * Copies saved entries into the given map and overwrites existing keys; a missing key or an
     * empty array leaves the map unchanged.
     */
    public final void restoreCache(ConcurrentHashMap<Integer, ProcessingResultEvent> styleCache, String key) {
        if (savedState.contains(key)) {
            SparseArray<ProcessingResultEvent> value = (SparseArray<ProcessingResultEvent>) savedState.get(key);
            if (value != null && value.size() > 0) {
                for (int i = 0, len = value.size(); i < len; i++) {
                    int k = value.keyAt(i);
                    styleCache.put(k, value.get(k));
                }
            }
        }
    }

    /**
     * An empty cache removes the key, so a later restore finds nothing; otherwise a SparseArray
     * snapshot of the current entries is stored.
     */
    public final void saveCache(ConcurrentHashMap<Integer, ProcessingResultEvent> cache, String key) {
        if (UtilsCommon.isMapEmpty(cache)) {
            savedState.remove(key);
        } else {
            SparseArray<ProcessingResultEvent> array = new SparseArray<>(cache.size());
            for (Integer k : cache.keySet()) {
                array.put(k, cache.get(k));
            }
            savedState.set(key, array);
        }
    }

    public final void selectLayout(Settings.Doll.Layout layout) {
        // Compares by reference and sets the value only when it differs, so observers are not
        // notified for the same layout.
        if (getSelectedLayout() != layout) {
            selectedLayout.setValue(layout);
        }

        // A cached result for the current variant is published at once; a miss starts a background
        // load.
        ProcessingResultEvent res = getLayoutCache().get(layout.resultComboId);
        if (res != null) {
            layoutState.setValue(DollResourcesState.success(new DollLayoutResources(layout, res)));
        } else {
            loadLayout(layout);
        }
    }


    /**
     * Runs synchronously on the calling thread, processing the selected style's preview combo ids
     * that collectPreviewComboIds returns. Any Throwable is printed and swallowed.
     */
    public final void processMissingLayouts() {
        Set<Integer> comboIds = DollProcessor.collectPreviewComboIds(getSelectedStyle(), styleCache);
        if (UtilsCommon.isEmpty(comboIds)) {
            return;
        }

        try {
            DollProcessor.processTemplateCombos(appContext, cropModels, comboIds, styleCache, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onCleared() {
        // Stops any running loader when the view model is destroyed.
        cancelLoad();
        super.onCleared();
    }

    public enum State {
        PROCESS,
        ERROR,
        OK;
    }
}
