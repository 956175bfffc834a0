/*
 * Lists apps to share to as AppShareItem entries whose icons and labels are loaded through the
 * PackageManager. It reuses ShareBaseAdapter's item layout, width and click handling, and setItems
 * replaces the list and refreshes the group from the old count.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;

public class ShareAppsAdapter extends ShareBaseAdapter {
    public static final String TAG = UtilsCommon.makeTag(ShareAppsAdapter.class.getSimpleName());
    //-----------------------------------------------------------------------------
    public final PackageManager packageManager;
    //-----------------------------------------------------------------------------
    @NonNull
    public List<AppShareItem> apps = Collections.emptyList();

    public ShareAppsAdapter(Context context, OnItemClickListener clickListener) {
        super(context, clickListener);
        //-------------------------------------------------------------------------
        packageManager = context.getPackageManager();
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        ShareItemViewHolder h = (ShareItemViewHolder) holder;
        // Width and click listener are applied before the try, so they are in place even if the
        // icon or label load throws.
        super.applyItemLayout(h, position);
        try {
            // Clears the previous icon request on a reused holder.
            glide.clear(h.iconView);
            //-------------------------------------------------------------------------
            AppShareItem item = apps.get(position);
            item.loadIcon(packageManager, h.iconView, glide);
            item.loadLabel(packageManager, h.labelView);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, context);
        }
    }

    @Override
    public AppShareItem getItem(int position) {
        // Null for an out-of-range position.
        return Utils.isValidListIndex(apps, position) ? apps.get(position) : null;
    }

    public void setItems(List<AppShareItem> source) {
        // The old count is captured before apps is replaced so refreshFrom covers removed rows,
        // e.g. 8 old apps and 5 new gives refreshFrom(8).
        int lastSize = getItemCount();
        //-------------------------------------------------------------------------
        apps = UtilsCommon.isListEmpty(source) ? Collections.emptyList() : source;
        //-------------------------------------------------------------------------
        refreshFrom(lastSize);
    }
}
