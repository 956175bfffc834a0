/*
 * Recent-items adapter variant titled by its own TAG that forces each item view to an itemSize
 * square before the base bind. After base recycling it restores MATCH_PARENT width and
 * WRAP_CONTENT height and drops the click listener.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import com.velvador.photostudio.adapters.MultiChoiceController;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.viewholders.PhotoChooserViewHolder;
import com.velvador.stickers.utils.UtilsCommon;

public class PhotoChooserWebRecentAdapter extends PhotoChooserRecentAdapter {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserWebRecentAdapter.class.getSimpleName());

    /**
     * Edge length applied to both width and height of every bound item view.
     */
    public final int itemSize;
    public PhotoChooserWebRecentAdapter(Context context,
                                        LifecycleOwner lifecycleOwner,
                                        int itemSize,
                                        Bundle savedInstanceState,
                                        OnItemClickListener itemClickListener,
                                        MultiChoiceController.OnMultiChoiceListener choiceListener) {
        super(context, lifecycleOwner, savedInstanceState, itemClickListener, choiceListener);
        this.itemSize = itemSize;
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onBindViewHolder(PhotoChooserViewHolder holder, int position) {
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if (layoutParams != null) {
            // Both dimensions must already equal itemSize to skip the update; otherwise both are
            // set and a new layout is requested.
            if (layoutParams.width != itemSize || layoutParams.height != itemSize) {
                layoutParams.width = itemSize;
                layoutParams.height = itemSize;
                holder.itemView.setLayoutParams(layoutParams);
            }
        }
        // Sizing is finished before the base binding runs for this position.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewRecycled(PhotoChooserViewHolder holder) {
        super.onViewRecycled(holder);
        // Runs after base recycling so the holder goes back to the pool at the default full-width,
        // content-height size.
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(layoutParams);
        }
        // Cleared last, so a recycled holder keeps no reference to the click listener.
        holder.listener = null;
    }
}
