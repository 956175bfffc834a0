/*
 * Group adapter with its TAG as title that uses the photo chooser image layout and routes getItem
 * through getImageUriPair. getItemCount yields zero when UtilsCommon.isNullOrEmpty accepts null,
 * and otherwise throws.
 */
package com.velvador.photostudio.adapters.groups;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.viewholders.PhotoChooserViewHolder;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class PhotoChooserListAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserListAdapter.class.getSimpleName());

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        // Returns 0 only when UtilsCommon.isNullOrEmpty(null) is true; any other answer leads to a
        // thrown exception.
        if (!UtilsCommon.isNullOrEmpty(null)) {
            throw null;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int item) {
        return R.layout.photo_chooser_image_item;
    }

    @Override
    public boolean isSelectable(int item) {
        getImageUriPair(item);
        throw null;
    }

    @Override
    public Object getItem(int item) {
        // Whatever getImageUriPair yields is returned unchanged.
        return getImageUriPair(item);
    }

    public ImageUriPair getImageUriPair(int item) {
        // Returns null whenever Utils.isValidListIndex rejects this index against a null list;
        // otherwise it throws.
        if (Utils.isValidListIndex(null, item)) {
            throw null;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoChooserViewHolder iHolder = (PhotoChooserViewHolder) holder;
        getImageUriPair(position);
        if (UtilsCommon.isEmpty(null)) {
            ImageView icon = iHolder.icon;
            throw null;
        }
        throw null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoChooserViewHolder(null, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        PhotoChooserViewHolder iHolder = (PhotoChooserViewHolder) holder;
        // Base recycling runs before anything in this method touches the holder.
        super.onViewRecycled(iHolder);
        ImageView icon = iHolder.icon;
        throw null;
    }
}
