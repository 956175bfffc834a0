/*
 * Shows a horizontal RecyclerView of share targets. A grouped adapter joins, in order, an optional
 * composition entry, a styled download button and the list of apps. The host activity must
 * implement Client, which reports whether there is a composition, whether download is enabled, and
 * which result kind is shown. Each resume starts a background task that loads apps for that kind,
 * leaving out the packages named in the arguments, and each pause cancels a task that has not
 * finished. A pending package and activity pair scrolls the list to that app once, on the next
 * resume.
 */
package com.velvador.photostudio.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.ShareAppsAdapter;
import com.velvador.photostudio.adapters.groups.ShareCompositionAdapter;
import com.velvador.photostudio.adapters.groups.ShareDownloadStyledAdapter;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.ShareHelper$LoadAppsListAsyncTask;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppsShareActionListener;
import unnamed.DownloadStyledClickListener;
import unnamed.LoadAppsCallback;
import unnamed.ShareItemClickListener;
import unnamed.ShareListItemClickListener;

public class ShareListFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.makeLogTag(ShareListFragment.class.getSimpleName());

    /**
     * Taken from the ignored_pkgs argument and passed to the app-loading task; null when the
     * argument is absent.
     */
    public List<String> ignoredPackages;

    public RecyclerView rv;
    public GroupRecyclerViewAdapter groupAdapter;
    public ShareAppsAdapter appsAdapter;

    public ShareHelper$LoadAppsListAsyncTask loadAppsTask;

    /**
     * Read and cleared in onResume; both this and pendingActivityName must be non-null for the
     * scroll to happen.
     */
    public String pendingPackageName;
    public String pendingActivityName;

    public TemplateModel template;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels an unfinished task with interruption and drops the reference; a finished task is
        // kept.
        if (loadAppsTask != null && loadAppsTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadAppsTask.cancel(true);
            loadAppsTask = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingPackageName != null && pendingActivityName != null) {
            try {
                int shareAppPosition = -1;
                // The try also covers an appsAdapter that is still null because onViewCreated
                // returned early without arguments.
                int size = appsAdapter.apps.size();
                for (int i = 0; i < size; i++) {
                    AppShareItem item = appsAdapter.apps.get(i);
                    if (item != null && item.resolveInfoEquals(pendingPackageName, pendingActivityName)) {
                        // adapter positions are shifted by the entries of the adapters before it
                        shareAppPosition = groupAdapter.toAdapterPosition(appsAdapter, i);
                        break;
                    }
                }
                if (shareAppPosition != -1) {
                    rv.smoothScrollToPosition(shareAppPosition);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Cleared whether or not a match was found, so the scroll is tried only once.
            pendingPackageName = null;
            pendingActivityName = null;
        }

        FragmentActivity activity = getActivity();
        // Hosts that do not implement Client get no app list.
        if (activity instanceof Client) {
            ProcessingResultEvent.Kind kind = ((Client) activity).getResultKind();

            List<String> _ignoredPackages = ignoredPackages;
            List<ProcessingResultEvent.Kind> supportedKinds = new ArrayList<>();
            supportedKinds.add(kind);

            // Asks only for apps that support the current result kind; the comparator is told
            // whether that kind is IMAGE, and LoadAppsCallback receives this fragment.
            loadAppsTask = new ShareHelper$LoadAppsListAsyncTask(activity, _ignoredPackages, null, supportedKinds,
                    new ShareHelper$LoadAppsListAsyncTask.PreferredComparator(activity, kind == ProcessingResultEvent.Kind.IMAGE),
                    5,
                    new LoadAppsCallback(this));

            loadAppsTask.executeOnExecutor(Utils.serialExecutor, new Void[0]);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Capacity three matches the most groups added below: composition, download and apps.
        ArrayList<GroupAdapter> rvAdapters = new ArrayList<>(3);

        final Bundle args = getArguments();
        // Without arguments nothing is set up, leaving rv and the adapters null.
        if (args == null)
            return;

        ignoredPackages = args.getStringArrayList("ignored_pkgs");
        template = args.getParcelable(TemplateModel.EXTRA);

        // set up adapters for RecyclerView

        final BaseActivity activity = (BaseActivity) requireActivity();

        // The host must implement Client, or this cast throws.
        Client fragmentClient = (Client) requireActivity();
        // The composition group comes first and is added only when the host has a composition.
        if (fragmentClient.hasComposition())
            rvAdapters.add(new ShareCompositionAdapter(activity, new ShareListItemClickListener(this, activity, fragmentClient),
                    fragmentClient.isDownloadEnabled()));

        // download task
        Integer buttonColor = ToolbarActivity.getButtonColor(getActivity());
        Integer buttonContentColor = ToolbarActivity.getButtonContentColor(getActivity());

        ShareDownloadStyledAdapter downloadStyledAdapter = new ShareDownloadStyledAdapter(activity,
                buttonColor,
                buttonContentColor,
                new DownloadStyledClickListener(this, fragmentClient));

        rvAdapters.add(downloadStyledAdapter);

        // apps list
        AppsShareActionListener appsShareActionListener = new AppsShareActionListener(this, activity, fragmentClient);

        appsAdapter = new ShareAppsAdapter(activity, new ShareItemClickListener(this, appsShareActionListener));

        rvAdapters.add(appsAdapter);

        // prepare RecycleView
        rv = view.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        rv.setRecycledViewPool(activity.getRecycledViewPool());
        // The order of rvAdapters sets each group's range of positions in the combined list.
        groupAdapter = new GroupRecyclerViewAdapter(TAG, rvAdapters);
        rv.setAdapter(groupAdapter);

        // animate RecycleView
        if (savedInstanceState == null) {
            // On first creation only, the list slides in from one screen width to the right over
            // 800 ms.
            rv.setTranslationX(DisplayDimension.width);
            rv.animate().translationX(0)
                    .setDuration(800)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    /**
     * Host contract; of its methods, this class itself calls only hasComposition,
     * isDownloadEnabled and getResultKind.
     */
    public interface Client {
        boolean hasComposition();

        boolean isDownloadEnabled();

        void shareWithApp(Intent shareIntent, AppShareItem shareAppItem);

        void refreshShareView();

        ProcessingResultEvent.Kind getResultKind();

        void setPreviewState(boolean visible, boolean animate);
    }
}
