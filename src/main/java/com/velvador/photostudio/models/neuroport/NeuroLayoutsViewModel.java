package com.velvador.photostudio.models.neuroport;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The layouts of one neuro portrait style for a processed photo. The chosen layout is processed
 * first; the others are then processed one by one in the background, so that they are ready when
 * chosen. Processed results survive a restart of the activity through onSaveInstanceState.
 */
public class NeuroLayoutsViewModel extends ViewModel
{
    private static final String TAG = UtilsCommon.getTag(NeuroLayoutsViewModel.class.getSimpleName());
    private static final String STATE_LAYOUT_ID = "neuro_layout_id";
    private static final String STATE_PAIRS = "neuro_layout_pairs";

    private final Context appContext;
    private final List<NeuroLayout> layoutList;
    /**
     * By layout id. Only touched on the main thread and on the executor's single thread, one task
     * at a time.
     */
    private final SparseArray<NeuroLayoutResources> resources = new SparseArray<>();
    private final MutableLiveData<List<NeuroLayout>> layouts = new MutableLiveData<>();
    private final MutableLiveData<Integer> readyLayoutCount = new MutableLiveData<>();
    private final MutableLiveData<NeuroLayout> currentLayout = new MutableLiveData<>();
    private final MutableLiveData<NeuroLayoutResourcesState> currentState = new MutableLiveData<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Future<?> currentTask;
    private Future<?> backgroundTask;

    public NeuroLayoutsViewModel(Context context, CropNRotateModel original, ProcessingResultEvent mainResultEvent,
                                 int styleId, @Nullable Bundle savedState)
    {
        appContext = context.getApplicationContext();

        NeuroLayout[] configured = Settings.getNeuroLayouts(appContext, styleId);
        List<NeuroLayout> list = new ArrayList<>();
        if (configured != null)
        {
            for (NeuroLayout layout : configured)
            {
                if (layout != null) list.add(layout);
            }
        }
        layoutList = Collections.unmodifiableList(list);

        SparseArray<Parcelable> savedPairs = savedState != null ? savedState.getSparseParcelableArray(STATE_PAIRS) : null;
        for (NeuroLayout layout : layoutList)
        {
            ProcessingResultPair pair = savedPairs != null ? (ProcessingResultPair) savedPairs.get(layout.id) : null;
            resources.put(layout.id, new NeuroLayoutResources(layout, original, styleId, mainResultEvent, pair));
        }
        layouts.setValue(layoutList);
        readyLayoutCount.setValue(countReady());

        if (layoutList.isEmpty())
        {
            currentState.setValue(NeuroLayoutResourcesState.error(new IllegalStateException("No neuro layouts for style " + styleId)));
            return;
        }
        NeuroLayout selected = layoutList.get(0);
        if (savedState != null && savedState.containsKey(STATE_LAYOUT_ID))
        {
            NeuroLayoutResources saved = resources.get(savedState.getInt(STATE_LAYOUT_ID));
            if (saved != null) selected = saved.layout;
        }
        selectLayout(selected);
    }

    public LiveData<List<NeuroLayout>> getLayouts()
    {
        return layouts;
    }

    /**
     * How many layouts have all their results.
     */
    public LiveData<Integer> getReadyLayoutCount()
    {
        return readyLayoutCount;
    }

    public LiveData<NeuroLayout> getCurrentLayout()
    {
        return currentLayout;
    }

    public LiveData<NeuroLayoutResourcesState> getCurrentState()
    {
        return currentState;
    }

    public void setError(Throwable error)
    {
        currentState.setValue(NeuroLayoutResourcesState.error(error));
    }

    /**
     * Shows the layout at once when it is ready, else processes it first.
     */
    public void selectLayout(NeuroLayout layout)
    {
        final NeuroLayoutResources res = resources.get(layout.id);
        if (res == null) return;
        currentLayout.setValue(layout);
        if (currentTask != null) currentTask.cancel(true);
        if (backgroundTask != null) backgroundTask.cancel(true);
        if (res.isReady())
        {
            currentState.setValue(NeuroLayoutResourcesState.result(res));
            processMissingLayouts();
            return;
        }
        currentState.setValue(NeuroLayoutResourcesState.process());
        currentTask = executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    res.process(appContext);
                    readyLayoutCount.postValue(countReady());
                    if (currentLayout.getValue() == res.layout)
                    {
                        currentState.postValue(NeuroLayoutResourcesState.result(res));
                    }
                }
                catch (Throwable t)
                {
                    Log.w(TAG, "layout " + res.layout.id + " failed", t);
                    if (currentLayout.getValue() == res.layout && !Thread.currentThread().isInterrupted())
                    {
                        currentState.postValue(NeuroLayoutResourcesState.error(t));
                    }
                    return;
                }
                processMissingLayouts();
            }
        });
    }

    /**
     * Processes the chosen layout again, after an error.
     */
    public void retry()
    {
        NeuroLayout layout = currentLayout.getValue();
        if (layout != null) selectLayout(layout);
    }

    /**
     * Queues the layouts that aren't ready yet; a failure leaves that layout for its selection.
     */
    private void processMissingLayouts()
    {
        backgroundTask = executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                for (NeuroLayout layout : layoutList)
                {
                    if (Thread.currentThread().isInterrupted()) return;
                    NeuroLayoutResources res = resources.get(layout.id);
                    if (res.isReady()) continue;
                    try
                    {
                        res.process(appContext);
                        readyLayoutCount.postValue(countReady());
                    }
                    catch (Throwable t)
                    {
                        Log.w(TAG, "background layout " + layout.id + " failed", t);
                    }
                }
            }
        });
    }

    private int countReady()
    {
        int count = 0;
        for (NeuroLayout layout : layoutList)
        {
            NeuroLayoutResources res = resources.get(layout.id);
            if (res != null && res.isReady()) count++;
        }
        return count;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        NeuroLayout layout = currentLayout.getValue();
        if (layout != null) outState.putInt(STATE_LAYOUT_ID, layout.id);
        SparseArray<Parcelable> pairs = new SparseArray<>();
        for (NeuroLayout l : layoutList)
        {
            ProcessingResultPair pair = resources.get(l.id).getPostprocessingPair();
            if (pair != null) pairs.put(l.id, pair);
        }
        outState.putSparseParcelableArray(STATE_PAIRS, pairs);
    }

    @Override
    protected void onCleared()
    {
        executor.shutdownNow();
        super.onCleared();
    }

    public static class Factory implements ViewModelProvider.Factory
    {
        private final Context context;
        private final CropNRotateModel original;
        private final ProcessingResultEvent mainResultEvent;
        private final int styleId;
        private final Bundle savedState;

        public Factory(Context context, CropNRotateModel original, ProcessingResultEvent mainResultEvent,
                       int styleId, @Nullable Bundle savedState)
                       {
            this.context = context.getApplicationContext();
            this.original = original;
            this.mainResultEvent = mainResultEvent;
            this.styleId = styleId;
            this.savedState = savedState;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass)
        {
            return modelClass.cast(new NeuroLayoutsViewModel(context, original, mainResultEvent, styleId, savedState));
        }
    }
}
