package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.WebShareAppsAdapter;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.HackathonShareItemClickListener;

/**
 * Lists the apps that take a text share and shares the hackathon post link to the tapped one.
 * HackathonTabFragment fills the link in once its background job has made it.
 */
public class HackathonShareDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(HackathonShareDialogFragment.class.getSimpleName());

    public WebShareAppsAdapter adapter;
    public String mHash;
    public String mUrl;
    public String mTitle;
    public String mDescription;
    public String mPostUuid;
    public String mTeam;
    /**
     * The app chosen in the list; set before sharing reads it.
     */
    public String mPackageName;
    public String mActivityName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mHash = args.getString("hash");
            mUrl = args.getString("url");
            mTitle = args.getString("title");
            mDescription = args.getString("description");
            mPostUuid = args.getString("post_id");
            mTeam = args.getString("team");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();

        Intent query = new Intent(Intent.ACTION_SEND);
        query.setType("text/plain");
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(query, 0);
        List<AppShareItem> items = new ArrayList<>(activities.size());
        for (ResolveInfo resolveInfo : activities) {
            items.add(new AppShareItem(TAG, ProcessingResultEvent.Kind.URL, resolveInfo));
        }

        // A single sub-adapter, so adapter positions are the item positions the click listener
        // reads.
        adapter = new WebShareAppsAdapter(context, items, new HackathonShareItemClickListener(this));
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(new GroupRecyclerViewAdapter(TAG, Collections.<GroupAdapter>singletonList(adapter)));

        Dialog dialog = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setView(recyclerView)
                .create();
        dialog.setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this));
        return dialog;
    }

    /**
     * The link, under the description when there is one, addressed to the chosen app.
     */
    public Intent prepareShareData() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!TextUtils.isEmpty(mTitle)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        }
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(mDescription) ? mUrl : mDescription + "\n" + mUrl);
        if (!TextUtils.isEmpty(mPackageName) && !TextUtils.isEmpty(mActivityName)) {
            intent.setClassName(mPackageName, mActivityName);
        }
        return intent;
    }

    /**
     * Returns true when the share activity was started.
     */
    public boolean share(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.reportException(t, getContext());
            return false;
        }
    }
}
