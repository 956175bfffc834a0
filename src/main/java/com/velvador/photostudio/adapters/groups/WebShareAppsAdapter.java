/*
 * Lists share-target apps from a list the caller supplies. Each cell gets the base layout, then
 * the app's icon is loaded through the inherited glide loader and its label through the
 * PackageManager. The list is kept by reference, so the cell count follows the list's current
 * size.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class WebShareAppsAdapter extends ShareBaseAdapter{

    public static final String tag = UtilsCommon.getTag(WebShareAppsAdapter.class.getSimpleName());

    public final PackageManager packageManager;
    public final List<AppShareItem> items;


    public WebShareAppsAdapter(
        Context context, List<AppShareItem> items,
        OnItemClickListener onItemClickListener
    ) {
        super(context, onItemClickListener);
        packageManager = context.getPackageManager();
        // The list is stored as given and must not be null. Later changes to it change
        // getItemCount.
        this.items = items;
    }


    @Override
    public String getTitle() {
        return tag;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        ShareItemViewHolder holder = (ShareItemViewHolder) vh;

        super.applyItemLayout(holder, position);

        try {
            // Clearing first cancels any icon load still pending for this recycled view, so an
            // earlier app's icon cannot land in this cell.
            glide.clear(holder.iconView);
            AppShareItem app = getItem(position);
            app.loadIcon(packageManager, holder.iconView, glide);
            app.loadLabel(packageManager, holder.labelView);
        }
        catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, context);
        }
    }


    @Override
    public AppShareItem getItem(int position) {
        // Returns null for any index outside the list.
        return Utils.isValidListIndex(items, position)
            ? items.get(position)
            : null;
    }
}
