/*
 * Crop screen that edits several images one at a time, built on CropNRotateFragment and its shared
 * models array, activeIndex and cropView. onViewCreated sets up a thumbnail list whose orientation
 * and spacing come from resources and whose adapter wraps models. Tapping a thumbnail saves the
 * current crop into the old model, resets and recomputes the crop view for the new index, moves
 * the selection highlight, refreshes the aspect buttons and loads the new image. The adapter uses
 * positions as stable ids, so selection is tracked by position.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.controls.recycler.ListSpacingItemDecoration;
import com.velvador.photostudio.controls.statedview.StatedFrameLayout;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.Arrays;
import java.util.List;

/**
 * Crop screen for several images. A list of thumbnails picks which model in models the crop
 * view edits.
 */
public class CropNRotateMultiFragment extends CropNRotateFragment {
    private static final String TAG = UtilsCommon.getTag(CropNRotateMultiFragment.class.getSimpleName());
    /**
     * Kept so the click handler can move the selection highlight. It is cleared in onDestroy.
     */
    public ImageRecyclerViewAdapter imageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crop_n_rotate_multi, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapter, which holds a Glide manager and the click listener, once the fragment
        // is gone.
        imageAdapter = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without models onCreate has already finished the activity.
        if (models == null) {
            return;
        }
        //noinspection ConstantConditions
        ToolbarActivity activity = (ToolbarActivity) requireActivity();
        Context context = requireContext();
        Resources resources = context.getResources();

        RecyclerView recyclerView = view.findViewById(R.id.imageStack);
        // A boolean resource chooses a horizontal or vertical list, so different configurations
        // can lay the thumbnails out differently.
        boolean landscapeAlignment = resources.getBoolean(R.bool.chosen_list_orientation_horizontal);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, landscapeAlignment ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));
        // recycling:
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        // style:
        int containerEdgePadding = resources.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding);
        // A divider size of 0 means no decoration is added. Only the start and end padding is
        // applied, and clipToPadding is turned off so items scroll through the padded area.
        int dividerSize = resources.getDimensionPixelSize(R.dimen.selected_preview_divider);

        if (dividerSize == 0) { // add only edge padding
            recyclerView.setPadding(containerEdgePadding, recyclerView.getPaddingTop(), containerEdgePadding, recyclerView.getPaddingBottom());
            recyclerView.setClipToPadding(false);
        } else {
            // With dividers, spacing is done by the decoration instead. The edge padding is passed
            // in different argument slots depending on the list orientation.
            recyclerView.addItemDecoration(landscapeAlignment ?
                    // horizontal
                    new ListSpacingItemDecoration(dividerSize, containerEdgePadding, 0, containerEdgePadding, 0) :
                    // vertical
                    new ListSpacingItemDecoration(dividerSize, 0, containerEdgePadding, 0, containerEdgePadding)
            );
        }

        // adapter:
        (imageAdapter = new ImageRecyclerViewAdapter(context, models, (holder, v) -> {
            // The position is NO_POSITION while the adapter is updating. Tapping the thumbnail
            // that is already active changes nothing.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos == activeIndex) {
                return;
            }
            // Locked or result models cannot become active. A tip toast explains this, and the
            // crop view is left as it was.
            if (models[pos].isLockedOrResult()) {
                Utils.showToast(context, R.string.post_process_crop_result_locked, ToastType.TIP);
                return;
            }
            // The old crop must be saved into models[oldPos] before the viewport is recomputed,
            // otherwise the edits made to the previous image would be lost.
            int oldPos = activeIndex;
            activeIndex = pos;
            cropView.saveCrop(models[oldPos].cropNRotate);
            // futureCenter and futureScale are reset before computeViewport, and whatever values
            // they hold afterwards are handed to touchState. The matrix is then rebuilt and the
            // view redrawn.
            cropView.futureCenter = null;
            cropView.futureScale = -1.0F;
            cropView.computeViewport();
            cropView.touchState.setScaleAndCenter(cropView.futureScale, cropView.futureCenter);
            cropView.updateMatrix();
            cropView.invalidate();
            //noinspection ConstantConditions
            imageAdapter.setSelectedPosition(pos);
            updateAspectButtons();
            loadModelImage(models[pos]);
        })).setSelectedPosition(activeIndex);
        recyclerView.setAdapter(imageAdapter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // After a state restore, every model's pointF is cleared.
        super.onViewStateRestored(savedInstanceState);
        // The check covers both a null and an empty models array.
        if (!UtilsCommon.isEmpty(models)) {
            for (CropNRotateModel model : models) {
                model.cropNRotate.pointF = null;
            }
        }
    }

    ////////////////////////////////////////////////////////

    public static class ImageRecyclerViewAdapter extends RecyclerView.Adapter<ImageRecyclerViewAdapter.ViewHolder> {
        /**
         * Fixed-size list backed by the models array. Element changes show through, but the
         * item count never changes.
         */
        public final List<CropNRotateModel> models;
        /**
         * Item views are inflated from the constructor context.
         */
        public final LayoutInflater inflater;
        public final Drawable placeholderDrawable;
        public final RequestManager glideManager;
        public final OnItemClickListener itemClickListener;
        public RecyclerView recyclerView;
        /**
         * Holds the selected position as a long, because ids equal positions. NO_ID, which is -1,
         * means nothing is selected.
         */
        public long selectedItemId = RecyclerView.NO_ID;

        public ImageRecyclerViewAdapter(@NonNull Context context, CropNRotateModel[] models, @Nullable OnItemClickListener itemClickListener) {
            inflater = LayoutInflater.from(context);
            placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);
            glideManager = Glide.with(context);
            this.models = Arrays.asList(models);
            this.itemClickListener = itemClickListener;
            // Stable ids are the positions themselves (see getItemId), which is valid because the
            // list size never changes.
            setHasStableIds(true);
        }

        @MainThread
        public void setSelectedPosition(int position) {
            // Example: when 2 is selected, setSelectedPosition(5) stores 5 and then notifies items
            // 2 and 5 so that both rebind their checked state. Calling it again with 5 returns
            // early.
            long idL = position;
            if (selectedItemId == idL) {
                return;
            }
            int prevSelectedPos = (int) selectedItemId;
            selectedItemId = idL;

            // notify layout changes
            if (recyclerView == null) {
                return;
            }

            // A previous value of NO_ID casts to -1, so no notification is sent for it.
            if (prevSelectedPos >= 0) {
                notifyItemChanged(prevSelectedPos);
            }

            if (position >= 0) {
                notifyItemChanged(position);
            }
        }

        @Override
        public int getItemCount() {
            return models.size();
        }

        @Override
        public long getItemId(int position) {
            // Positions are never negative here, so the id is always the position.
            return position >= 0 ? position : RecyclerView.NO_ID;
        }

        @Override
        public int getItemViewType(int position) {
            // This adapter has a single view type, and the layout resource id is used as its
            // value.
            return R.layout.crop_multi_item;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Stored so that setSelectedPosition can tell whether notifications are needed yet.
            this.recyclerView = recyclerView;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // prepare
            glideManager.clear(holder.imageView);

            // indicator
            holder.numberText.setText(String.valueOf(position + 1));

            // image
            CropNRotateModel model = models.get(position);
            // The indicator marks result models, not the selected item; the selected item is shown
            // by the checked frame.
            holder.selectedIndicator.setVisibility(model.isResult() ? View.VISIBLE : View.GONE);
            ImageUriPair uriPair = model.uriPair;
            // A signature uri exists only for a result model with a remote uri. It is passed as
            // the load signature so that the cached image is tied to that uri.
            Uri resultSignatureUri = model.isResult() ? uriPair.remote != null ? uriPair.remote.uri : null : null;
            com.velvador.photostudio.utils.glide.GlideUtils.loadInto(glideManager, uriPair.cache,
                    uriPair.source.uri,
                    uriPair.remote != null ? uriPair.remote.uri : null,
                    holder.imageView, placeholderDrawable, null, uriPair.source.uri,
                    resultSignatureUri != null ? GlideUtils.getSignature(resultSignatureUri) : null);

            // state
            holder.itemFrame.setChecked(position == selectedItemId);

            // description
            Utils.setItemDescription(holder, position);

            // callback
            holder.itemClickListener = itemClickListener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(inflater, parent);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            this.recyclerView = null;
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            super.onViewRecycled(holder);
            // Stops the image load and unhooks the listener when the holder is reused.
            glideManager.clear(holder.imageView);
            // callback
            holder.itemClickListener = null;
        }

        /////////////////////////////////////////////

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {
            public StatedFrameLayout itemFrame;
            public ImageView imageView;
            public View selectedIndicator;
            public TextView numberText;
            public OnItemClickListener itemClickListener;

            public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.crop_multi_item, parent, false));

                // The root of crop_multi_item must be a StatedFrameLayout, because the cast throws
                // otherwise.
                itemFrame = (StatedFrameLayout) itemView;
                imageView = itemView.findViewById(android.R.id.icon);
                selectedIndicator = itemView.findViewById(android.R.id.icon1);
                numberText = itemView.findViewById(android.R.id.text1);
                itemFrame.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // After recycle the listener is null, so clicks on a holder that is not bound are
                // ignored.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(this, v);
                }
            }

            @Override
            public void recycle() {
                // Clears the listener when recycling goes through RecycledView instead of
                // onViewRecycled.
                itemClickListener = null;
            }
        }
    }
}
