/*
 * Shows a horizontal row of share targets for a processed result and passes the user's choice to
 * the hosting WebShareActivity's share processor. Each onResume starts a BuildShareListAsyncTask
 * on Utils.serialExecutor. The task groups app entries and download entries into sub-adapters
 * according to the "providers" argument, then publishes one combined GroupRecyclerViewAdapter back
 * through onResult. onPause cancels a task that has not finished. A tap on an app records its
 * package, class and global position; the next onResume scrolls back to that entry if it still
 * matches, then clears the record. The arguments are read in onViewCreated, before onResume builds
 * the list from them.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.WebShareActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.ShareAppsAdapter;
import com.velvador.photostudio.adapters.groups.ShareDownloadAdapter;
import com.velvador.photostudio.adapters.groups.ShareDownloadStyledAdapter;
import com.velvador.photostudio.adapters.groups.WebShareAppsAdapter;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.utils.ShareHelper$LoadAppsListAsyncTask;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebShareListFragment extends ToolbarFragment implements OnItemClickListener {

    /**
     * Passed as the identifier of every GroupRecyclerViewAdapter the build task creates.
     */
    public static final String tag = UtilsCommon.getTag(WebShareListFragment.class.getSimpleName());

    public RecyclerView recyclerView;
    public GroupRecyclerViewAdapter adapter;
    /**
     * Provider codes in display order: 0 adds a download entry, 9 adds the misc-apps lookup, and
     * any other value is resolved by AppHelpers.getFirstProviderShareItems.
     */
    public int[] providers;
    public String[] igShareTo;
    public List<ProcessingResultEvent.Kind> kinds;

    public BuildShareListAsyncTask buildTask;

    /**
     * Set together by onItemClick and cleared together by onResume; -1 in pendingPosition means no
     * selection is waiting.
     */
    public String packageName;
    public String className;
    public int pendingPosition = -1;

    @Override
    public void onItemClick(@NonNull RecyclerView.ViewHolder vh, @NonNull View view) {
        if (UtilsCommon.isFragmentDead(this)) return;

        GroupRecyclerViewAdapter adapter = this.adapter;
        if (adapter == null) return;

        GroupRecyclerViewAdapter.PositionInfo info;
        // NO_POSITION is returned while the holder is being removed or its data is not yet laid
        // out, so the tap is ignored.
        final int position = vh.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;

        // Maps the global position to the sub-adapter that owns it and the index inside that
        // sub-adapter.
        info = adapter.findPositionInfo(position);
        if (info == null) return;

        GroupAdapter subAdapter = info.adapter;

        // Download entries do not record a pending selection; they go straight to saveAndShare on
        // the activity's processor.
        if (subAdapter instanceof ShareDownloadAdapter) {

            FragmentActivity activity = getActivity();
            if (!(activity instanceof WebShareActivity)) return;

            WebShareActivity shareActivity = (WebShareActivity) activity;
            shareActivity.shareProcessor.saveAndShare();

            return;
        }

        AppShareItem item;
        if (subAdapter instanceof WebShareAppsAdapter) {
            item = ((WebShareAppsAdapter) subAdapter).getItem(info.localPosition);
        } else if (subAdapter instanceof ShareAppsAdapter) {
            item = ((ShareAppsAdapter) subAdapter).getItem(info.localPosition);
        } else {
            return;
        }

        if (item == null) return;

        // Remembered so that onResume can scroll back to this entry when the user returns from the
        // share.
        this.packageName = item.getPackageName();
        this.className = item.getClassName();
        this.pendingPosition = position;

        FragmentActivity activity = getActivity();
        if (activity instanceof WebShareActivity) {
            WebShareActivity webActivity = (WebShareActivity) activity;
            webActivity.shareProcessor.share(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context;

        // requireArguments throws if the fragment was created without arguments.
        Bundle arguments = requireArguments();

        this.providers = arguments.getIntArray("providers");
        this.igShareTo = arguments.getStringArray("ig_share_to");
        this.kinds = arguments.getParcelableArrayList(ProcessingResultEvent.Kind.EXTRA);

        ToolbarActivity activity = (ToolbarActivity) requireActivity();
        context = requireContext();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        this.recyclerView = recyclerView;

        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // Shares the activity's view pool, so item views can be reused across lists that use the
        // same pool.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        // Only on first creation, not after a restore: the list starts one screen width to the
        // right and decelerates to 0 over 800 ms.
        if (savedInstanceState == null) {

            final int duration = 800;

            int width = DisplayDimension.screenWidth;
            recyclerView.setTranslationX(width);
            recyclerView.animate().translationX(0).setDuration(duration).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (UtilsCommon.isFragmentDead(this)) return;

        final String packageName = this.packageName;
        final String className = this.className;
        final int position = this.pendingPosition;

        if (packageName != null && className != null && position != -1) {

            // do/while(false) lets each failed check break straight to the reset below.
            do {
                boolean error = false;

                if (TextUtils.isEmpty(packageName)) error = true;
                else if (TextUtils.isEmpty(className)) error = true;

                if (error) break;

                GroupRecyclerViewAdapter adapter = this.adapter;
                if (adapter == null) break;

                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView == null) break;

                try {

                    GroupRecyclerViewAdapter.PositionInfo info = adapter.findPositionInfo(position);
                    if (info == null) break;

                    GroupAdapter subAdapter = info.adapter;

                    AppShareItem item;
                    if (subAdapter instanceof WebShareAppsAdapter) {
                        item = ((WebShareAppsAdapter) subAdapter).getItem(info.localPosition);
                    } else if (subAdapter instanceof ShareAppsAdapter) {
                        item = ((ShareAppsAdapter) subAdapter).getItem(info.localPosition);
                    } else {
                        break;
                    }

                    if (item == null) break;
                    // Scrolls only if the entry at the stored position still resolves to the
                    // chosen app, because the adapter may have changed since the tap.
                    if (!item.resolveInfoEquals(packageName, className)) break;

                    recyclerView.smoothScrollToPosition(info.globalPosition);

                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(e, getContext());
                }

            } while (false);

            // Cleared whether or not the scroll happened, so a selection is acted on at most once.
            this.packageName = null;
            this.className = null;
            this.pendingPosition = -1;
        }

        // The list is rebuilt on every resume. The fragment is passed as the click listener, so
        // every sub-adapter reports taps to onItemClick.
        this.buildTask = new BuildShareListAsyncTask(
                getContext(),
                Glide.with(this),
                this.providers,
                WebShareListFragment.this,
                this.kinds,
                this.igShareTo,
                new BuildShareListAsyncTask.OnResultCallback() {
                    @Override
                    public void onResult(@Nullable GroupRecyclerViewAdapter adapter) {
                        WebShareListFragment.this.onResult(adapter);
                    }
                });

        this.buildTask.executeOnExecutor(Utils.serialExecutor);
    }

    @Override
    public void onPause() {
        super.onPause();

        AsyncTask buildTask = this.buildTask;
        // Only an unfinished task is cancelled and dropped; cancel(true) also interrupts the
        // background thread.
        if (buildTask != null && buildTask.getStatus() != AsyncTask.Status.FINISHED) {
            buildTask.cancel(true);
            this.buildTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        GroupRecyclerViewAdapter adapter = this.adapter;
        if (adapter != null) {
            // The adapter belongs to the view that is going away, so its groups are detached here.
            adapter.detachGroups();
        }
    }

    /**
     * Builds the grouped adapter on a background thread and hands it to the callback through
     * onProgressUpdate, after the first labels are loaded. onPostExecute is not overridden, so the
     * value returned by doInBackground reaches no callback.
     */
    public static class BuildShareListAsyncTask extends AsyncTask<Void, GroupRecyclerViewAdapter, GroupRecyclerViewAdapter> {

        /**
         * Held weakly so that a pending task does not keep a finished activity reachable;
         * doInBackground stops if the context is gone.
         */
        public final WeakReference<Context> contextRef;
        public final int[] providers;
        public final String[] igShareTo;
        public final OnItemClickListener clickListener;
        public final List<ProcessingResultEvent.Kind> kinds;
        public final OnResultCallback callback;

        public BuildShareListAsyncTask(Context context,
                                       RequestManager glideRequest,
                                       int[] providers,
                                       OnItemClickListener clickListener,
                                       List<ProcessingResultEvent.Kind> kinds,
                                       String[] igShareTo,
                                       OnResultCallback callback) {

            this.contextRef = new WeakReference<>(context);
            new WeakReference<>(glideRequest);
            this.providers = providers;
            this.igShareTo = igShareTo;
            this.clickListener = clickListener;
            this.kinds = kinds;
            this.callback = callback;
        }

        /**
         * Runs the helper's loading synchronously on the calling thread, with apps ordered by
         * PreferredWebShareComparator. Any exception is reported and yields null, which callers
         * treat as an empty result.
         */
        public final List<AppShareItem> loadApps(Context context, ArrayList<String> whiteList) {

            List<AppShareItem> apps = null;

            try {

                ShareHelper$LoadAppsListAsyncTask asyncTask = new ShareHelper$LoadAppsListAsyncTask(
                        context,
                        whiteList,
                        null,
                        this.kinds,
                        new ShareHelper$LoadAppsListAsyncTask.PreferredWebShareComparator(context),
                        0,
                        null);

                apps = asyncTask.loadApps();

            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.reportException(e, context);
            }
            return apps;
        }

        @Nullable
        @Override
        public GroupRecyclerViewAdapter doInBackground(Void... voids) {

            // Cancellation from onPause is checked at several stages, so a cancelled build stops
            // before further lookups.
            if (isCancelled()) return null;

            Context context = this.contextRef.get();
            if (UtilsCommon.isContextDead(context)) return null;

            ArrayList<GroupAdapter> adapterList = new ArrayList<>(3);
            List<AppShareItem> list;

            // Collects every app added to any group; it is used to drop duplicates, to feed code
            // 9, and to load labels.
            List<AppShareItem> allList = new ArrayList<>();

            // The labelled block lets a missing or empty providers array skip straight to the
            // fallback below.
            loadProviders: {

                if (UtilsCommon.isEmptyIntArray(this.providers)) break loadProviders;

                List<AppShareItem> styledList = new ArrayList<>();

                for (int share_provider : this.providers) {

                    // A 0 closes the current run of app items into its own WebShareAppsAdapter
                    // before adding the download entry. For example, providers {5, 0, 7} yields
                    // apps for 5, then download, then apps for 7.
                    if (share_provider == 0) {
                        // download entry
                        if (!UtilsCommon.isEmpty(styledList)) {
                            adapterList.add(new WebShareAppsAdapter(context, styledList, clickListener));
                            styledList = new ArrayList<>();
                        }
                        adapterList.add(new ShareDownloadStyledAdapter(context, null, null, clickListener));

                    } else if (share_provider == 9) {
                        // misc apps

                        if (isCancelled()) return null;

                        // Code 9 passes the packages listed so far, plus three more names when the
                        // kinds include neither GIF nor VIDEO, as the list argument to loadApps.
                        ArrayList<String> miscList = new ArrayList<>(allList.size());

                        for (AppShareItem item : allList) {
                            miscList.add(item.getPackageName());
                        }

                        if (!kinds.contains(ProcessingResultEvent.Kind.GIF) &&
                                !kinds.contains(ProcessingResultEvent.Kind.VIDEO)) {
                            miscList.add("com.zhiliaoapp.musically");
                            miscList.add("com.ss.android.ugc.aweme");
                            miscList.add("com.ss.android.ugc.trill");
                        }

                        list = loadApps(context, miscList);
                        // An empty lookup adds nothing but does not end the current run.
                        if (UtilsCommon.isEmpty(list)) continue;
                        styledList.addAll(list);
                        allList.addAll(list);
                    } else {
                        list = AppHelpers.getFirstProviderShareItems(
                                context,
                                this.kinds,
                                share_provider,
                                this.igShareTo);
                        if (UtilsCommon.isEmpty(list)) continue;

                        // skip apps that are already listed
                        list_loop:
                        for (AppShareItem item : list) {

                            for (AppShareItem internal : allList) {
                                if (item.resolveInfoEquals(internal)) continue list_loop;
                            }

                            styledList.add(item);
                            allList.add(item);
                        }
                    }
                }

                // Closes the trailing run of app items that no 0 followed.
                if (!UtilsCommon.isEmpty(styledList)) {
                    adapterList.add(new WebShareAppsAdapter(context, styledList, clickListener));
                }
            }

            // The fallback loads apps with a null list only when nothing was built and 9 was not
            // requested. If 9 was requested but found nothing, the list stays empty.
            if (UtilsCommon.isEmpty(adapterList)) {

                boolean contains = false;
                if (this.providers != null) {
                    contains = Utils.containsInt(this.providers, 9);
                }

                if (!contains) {
                    list = loadApps(context, null);
                    if (!UtilsCommon.isEmpty(list)) {
                        allList.addAll(list);
                        adapterList.add(new WebShareAppsAdapter(context, list, clickListener));
                    }
                }
            }

            if (isCancelled()) return null;

            Iterator<AppShareItem> iterator = allList.iterator();
            // context is non-null here because the dead-context check above returned early
            // otherwise.
            PackageManager pm = context.getPackageManager();

            // load the first labels before showing the list, the rest afterwards
            int counter = 0;
            // Labels for the first five apps load before the list is published, so the first
            // visible entries have names. With 12 apps, 5 load before publishing and 7 after it,
            // still on this background thread.
            while (iterator.hasNext() && counter < 5) {
                AppShareItem item = iterator.next();
                item.loadLabel(pm);
                ++counter;
            }

            GroupRecyclerViewAdapter newAdapter = new GroupRecyclerViewAdapter(tag, adapterList);
            // publishProgress delivers the adapter to onProgressUpdate on the main thread while
            // the remaining labels load.
            publishProgress(newAdapter);

            while (iterator.hasNext()) {
                AppShareItem item = iterator.next();
                item.loadLabel(pm);
            }

            return newAdapter;
        }

        @Override
        public void onProgressUpdate(GroupRecyclerViewAdapter... values) {

            // A task cancelled before delivery hands nothing to the callback.
            if (isCancelled()) return;

            GroupRecyclerViewAdapter adapter;
            OnResultCallback callback = this.callback;

            if (UtilsCommon.isEmptyArray(values)) {
                adapter = null;
            } else {
                adapter = values[0];
            }

            callback.onResult(adapter);
        }

        public interface OnResultCallback {
            void onResult(@Nullable GroupRecyclerViewAdapter adapter);
        }
    }

    /**
     * Ignores results for a dead fragment or a null adapter; otherwise it replaces any previous
     * adapter, and later taps and scrolls resolve against this new one.
     */
    private void onResult(@Nullable GroupRecyclerViewAdapter adapter) {

        if (UtilsCommon.isFragmentDead(this)) return;
        if (adapter == null) return;

        this.adapter = adapter;
        this.recyclerView.setAdapter(adapter);
    }
}
