/*
 * Backs a grid of photo slots for a template: the item count is always the template's maxPhotos,
 * and each slot shows either a picked photo or a placeholder image. Picked models live in models,
 * with null entries as gaps, and photoCount counts the non-null ones. Selection is delegated to a
 * MultiChoiceController seeded from a saved Bundle list. Reordering runs through dragCallback,
 * which code must start because long-press drag is off, and each move shuffles models in place. A
 * failed image load empties its slot and notifies the OnListInternalChangeListener.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.photostudio.controls.statedview.StatedView;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Locale;

public class PhotoChooserMultiSelectAdapter extends RecyclerView.Adapter {

    public static final String TAG = UtilsCommon.makeTag(PhotoChooserMultiSelectAdapter.class.getSimpleName());
    /**
     * The constructor reads the list of selected positions from a saved Bundle under this key.
     */
    public static final String multiChoiceStateKey = TAG.toLowerCase(Locale.US) + "_multi_choice_list";

    public final OnListInternalChangeListener internalListener;
    public final RequestManager glide;
    public final Context appContext;
    public final LayoutInflater inflater;
    public final ArrayList<CropNRotateModel> models = new ArrayList<>();
    public final TemplateModel template;
    /**
     * Bound to item holders in onBindViewHolder and released from them in onViewRecycled.
     */
    public final MultiChoiceController<AbsViewHolder> choiceController;
    /**
     * Count of non-null entries in models, kept in step by the constructor and by image load
     * failures.
     */
    public int photoCount = 0;
    public final int maxPhotos;

    /**
     * Copies the given models and keeps null entries as empty slots. More models than
     * template.maxPhotos throws ArrayIndexOutOfBoundsException. A saved selection is restored only
     * when the Bundle holds a non-empty list under multiChoiceStateKey.
     */
    public PhotoChooserMultiSelectAdapter(Context context, TemplateModel template
                                , ArrayList<CropNRotateModel> models
                                , Bundle savedInstanceState
                                , MultiChoiceController.OnMultiChoiceListener choiceListener
                                , OnListInternalChangeListener onListInternalChangeListener) {
        super();
        glide = Glide.with(context);
        this.appContext = context.getApplicationContext();
        this.template = template;
        this.internalListener = onListInternalChangeListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        maxPhotos = template.maxPhotos;

        final ArrayList<Integer> intialChoices;
        if (savedInstanceState != null && (intialChoices = savedInstanceState.getIntegerArrayList(multiChoiceStateKey)) != null && intialChoices.size() > 0) {
            choiceController = new MultiChoiceController<>(this, choiceListener, intialChoices);
        } else {
            choiceController = new MultiChoiceController<>(this, choiceListener, null);
        }

        if (!UtilsCommon.isEmpty(models)) {
            if (models.size() > maxPhotos) {
                throw new ArrayIndexOutOfBoundsException("max child added");
            }

            for (CropNRotateModel model : models) {
                this.models.add(model);
                if (model != null) {
                    photoCount++;
                }
            }
        }
        // Ids simply equal positions (see getItemId), so they are not declared stable.
        setHasStableIds(false);
    }

    /**
     * Gives the adapter position, or NO_POSITION for a null holder.
     */
    public static int safePosition(RecyclerView.ViewHolder vh) {
        return vh != null ? vh.getAdapterPosition() : RecyclerView.NO_POSITION;
    }

    /**
     * Returns the slot for the next photo: 0 when nothing is picked, else the first null entry,
     * else the slot after the last model, capped at maxPhotos - 1. Example with maxPhotos 4: [a,
     * null, c] gives 1, [a, b] gives 2, and [a, b, c, d] gives 3.
     */
    public int findFirstEmptyIndex() {
        if (photoCount == 0) {
            return 0;
        }
        for (int i = 0; i < models.size(); i++) {
            final CropNRotateModel model = models.get(i);
            if (model != null) {
                continue;
            }
            return i;
        }
        return Math.min(maxPhotos - 1, models.size());
    }

    /**
     * Out-of-range positions, such as slots past the end of models, read as null and so count as
     * empty.
     */
    public CropNRotateModel getModelAt(int pos) {
        return Utils.isValidListIndex(models, pos) ? models.get(pos) : null;
    }

    @Override
    public int getItemCount() {
        // Every slot is always shown, even when models is shorter; slots without an entry render
        // as placeholders.
        return maxPhotos;
    }

    @Override
    public long getItemId(int position) {
        return position >= 0 ? position : RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        // Layout ids double as view types, and onCreateViewHolder switches on the same two ids, so
        // a new layout here needs a matching case there.
        return getModelAt(position) == null
            ? R.layout.new_photo_chooser_multi_placeholder
            : R.layout.new_photo_chooser_multi_item;
    }

    /**
     * Returns the non-null models in slot order, with the gaps dropped.
     */
    public ArrayList<CropNRotateModel> getPickedModels() {
        final ArrayList<CropNRotateModel> models = new ArrayList<CropNRotateModel>(photoCount);
        for (CropNRotateModel model : this.models) {
            if (model != null) {
                models.add(model);
            }
        }
        return models;
    }

	/**
	 * Binds both holder kinds. dragCallback also calls it directly during and after a drag, which
	 * is why it resets pressed state and must handle an item holder sitting at a slot that now has
	 * no model.
	 */
	public void onBindViewHolder(AbsViewHolder vh, int position) {
        //update label
        {
            final String label = String.valueOf(position + 1);
            final TextView positionLabel = vh.positionLabel;
            // Skips setText when the label already matches.
            if (label.equals(String.valueOf(positionLabel.getText())) == false) {
                positionLabel.setText(label);
            }
        }

        //update bitmap/place holder
        if (vh instanceof ItemViewHolder) {
            ItemViewHolder ivh = (ItemViewHolder) vh;

            // Cancels any pending load left over from this holder's previous position before a new
            // one starts.
            glide.clear(ivh.imageView);

            if (vh.itemView.isPressed()) {
                vh.itemView.setPressed(false);
            }

            final CropNRotateModel model = getModelAt(position);
            // An item holder bound to a slot without a model is shown empty and cannot be
            // selected.
            if (model == null) {
                ivh.selectable = false;
                ivh.emptyOverlay.setVisibility(View.VISIBLE);
                ivh.imageView.setImageDrawable(null);
            } else {
                final boolean isResult = model.isResult();
                final boolean isLocked = model.isLocked();
                final ImageUriPair pair = model.uriPair;

                final SizedImageUri remote = pair.remote;
                final Uri originalUri;
                if (remote != null) {
                    originalUri = remote.uri;
                } else {
                    originalUri = null;
                }

                // Only result models that have a remote uri get a signature keyed on that uri; all
                // others load without one.
                final ObjectKey cropNRotateChecksum = isResult && originalUri != null
                        ? com.velvador.stickers.utils.GlideUtils.getSignature(originalUri)
                        : null;

                GlideUtils.loadInto(glide, pair.cache, pair.source.uri, originalUri, ivh.imageView, null, imageLoadListener, pair.source.uri,  cropNRotateChecksum);
                // Result and locked photos cannot be selected and keep the overlay visible.
                ivh.selectable = ! isResult && !isLocked;
                ivh.emptyOverlay.setVisibility(ivh.selectable ? View.GONE : View.VISIBLE);
            }

            if (vh.itemView.getVisibility() != View.VISIBLE) {
                vh.itemView.setVisibility(View.VISIBLE);
            }

            // Passes the attached RecyclerView, which the controller uses at click time to resolve
            // positions and send notifications.
            choiceController.bindChoiceListeners(recyclerView, ivh, position, true);

        } else if (vh instanceof PlaceholderViewHolder) {
            // Placeholders show a per-slot image from the template and get no selection wiring.
            PlaceholderViewHolder pvh = (PlaceholderViewHolder) vh;

            //load iws image
            Settings.loadIwsMultiPlaceholder(appContext, pvh.imageView, template.getIWS(position));
        }
        Utils.setItemDescription(vh, position);
    }

    /**
     * Set in onAttachedToRecyclerView and cleared on detach.
     */
    public RecyclerView recyclerView;
    /**
     * Optional. It may veto moves, and once a drag ends on a different slot it is told the start
     * and end slots.
     */
    public DragNDropListener dragListener;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both view types create AbsViewHolder subclasses, so the cast holds for every holder this
        // adapter makes.
        onBindViewHolder((AbsViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder vh;
        switch (viewType) {
            case R.layout.new_photo_chooser_multi_item:
                vh = new ItemViewHolder(inflater, parent);
                break;

            case R.layout.new_photo_chooser_multi_placeholder:
                vh = new PlaceholderViewHolder(inflater, parent);
                break;

            default:
                // Reaching this means getItemViewType and this switch disagree.
                throw new IllegalStateException(TAG + ": invalid view type = " + viewType);
        }
        return vh;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * For item holders, clears the Glide target and restores the holder's default listeners before
     * the holder is reused.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder vh) {
        AbsViewHolder absVH = (AbsViewHolder) vh;
        super.onViewRecycled(absVH);
        final boolean isItem = absVH instanceof ItemViewHolder;
        if (isItem) {
            glide.clear(((ItemViewHolder) absVH).imageView);
        }

        if (isItem) {
            choiceController.recycleHolder(absVH);
        }

        absVH.recycle();
    }
    /**
     * positionLabel comes from android.R.id.text1, which both layouts must contain. By default,
     * clicks do nothing and long clicks are not consumed.
     */
    public abstract static class AbsViewHolder extends MultiChoiceController.MultiChoiceViewHolder implements RecycledView {
        public TextView positionLabel;
        public AbsViewHolder(View parent, View clickTarget, StatedView stateView) {
            super(parent, clickTarget, stateView);
            this.positionLabel = (TextView) parent.findViewById(android.R.id.text1);
        }
        /**
         * With no click target or state view, the controller never selects these holders.
         */
        public AbsViewHolder(View parent) {
            this(parent, null, null);
        }
        @Override
        public void onClick(View v) {}
        @Override
        public boolean onLongClick(View v) {return false;}
    }
    public static class ItemViewHolder extends AbsViewHolder {
        public ImageView imageView;
        public View emptyOverlay;
        public boolean selectable;
        public ItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
            this(inflater.inflate(R.layout.new_photo_chooser_multi_item, parent, false));
        }
        // the item root is both the click target and the checkable state view
        private ItemViewHolder(View view) {
            // The item layout's root must be a StatedView, or this cast fails.
            super(view, view, (StatedView) view);
            this.imageView = (ImageView) itemView.findViewById(android.R.id.icon);
            this.emptyOverlay = (View) itemView.findViewById(android.R.id.icon1);
        }
        @Override
        public void recycle() {}
        /**
         * Replaces the state-view check with the flag set in onBindViewHolder, so result and
         * locked photos refuse selection.
         */
        @Override
        public boolean isSelectable() {
            return this.selectable;
        }
    }
    public static class PlaceholderViewHolder extends AbsViewHolder {
		public ImageView imageView;
		public PlaceholderViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.new_photo_chooser_multi_placeholder, parent, false));
            this.imageView = (ImageView) itemView.findViewById(android.R.id.icon);
        }
        @Override
        public void recycle() {}
    }

    public interface OnListInternalChangeListener {
        void onBitmapLoadFailed();
    }

    public final ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
        // Slot where the current drag began, recorded in onSelectedChanged and reset to
        // NO_POSITION in clearView.
        private int dragStartPosition;
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int position = safePosition(viewHolder);
            super.clearView(recyclerView, viewHolder);

            viewHolder.itemView.setAlpha(1f);

            if (dragStartPosition != RecyclerView.NO_POSITION && dragStartPosition != position) {
                notifyDataSetChanged();
                if (dragListener != null) {
                    dragListener.onItemMoved(dragStartPosition, position);
                }
            } else if (viewHolder instanceof ItemViewHolder) {
                PhotoChooserMultiSelectAdapter.this.onBindViewHolder((ItemViewHolder) viewHolder, position);
            }
            dragStartPosition = RecyclerView.NO_POSITION;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int result = 0;
            if (models.size() > 1) {
                final ArrayList<Integer> selectedPositions = choiceController.selectedPositions;
                // Dragging is allowed only with two or more models, and only when nothing is
                // selected or the sole selected slot is the dragged one, so a multi-selection
                // cannot be reordered.
                if (selectedPositions.isEmpty() || selectedPositions.size() == 1 && safePosition(viewHolder) == selectedPositions.get(0)) {
                    result = ItemTouchHelper.START | ItemTouchHelper.END;
                }
            }
            // drag flags only, no swipe
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, result);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            final int fromPosition = safePosition(source);
            if (fromPosition != RecyclerView.NO_POSITION && fromPosition <= models.size() - 1) {
                final int toPosition = safePosition(target);
                if (toPosition != RecyclerView.NO_POSITION && toPosition <= models.size() - 1 && (source instanceof AbsViewHolder) && (target instanceof AbsViewHolder)) {
                    if (dragListener != null && dragListener.refusesMove(fromPosition, toPosition)) {
                        return false;
                    }
                    // Rebinds the source and shows its starting number, so the dragged photo keeps
                    // its original label while it moves.
                    onBindViewHolder((AbsViewHolder) source, fromPosition);
                    ((AbsViewHolder) source).positionLabel.setText(String.valueOf(dragStartPosition + 1));
                    final CropNRotateModel item = models.remove(fromPosition);
                    new StringBuilder().append("onMove ").append(fromPosition).append(" -> ").append(toPosition).append(" ")
                            .append(item != null ? item.uriPair.source : null).toString();
                    models.add(toPosition, item);
                    notifyItemMoved(fromPosition, toPosition);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            int position = safePosition(viewHolder);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                dragStartPosition = position;
                viewHolder.itemView.setAlpha(0.6f);
            }
        }
    };

    public final GlideUtils.OnRecyclerItemImageLoadListener imageLoadListener = new GlideUtils.OnRecyclerItemImageLoadListener() {
        @Override
        public void onImageLoaded(Uri sourceUri, Uri loadedUri) {}
        @Override
        public void onImageLoadFailed(Uri sourceUri) {
            if (UtilsCommon.isContextDead(appContext) == false && UtilsCommon.isEmptyUri(sourceUri) == false) {
                for (int i = 0; i < models.size(); i++) {
                    CropNRotateModel model = models.get(i);
                    if (model != null && sourceUri.equals(model.uriPair.source.uri)) {
                        models.set(i, null); //invalidate
                        photoCount--;

                        //notify
                        OnListInternalChangeListener internalListener = PhotoChooserMultiSelectAdapter.this.internalListener;
                        if (internalListener != null) {
                            internalListener.onBitmapLoadFailed();
                        }

                        notifyItemChanged(i);
                    }
                }
            }
        }
    };
}
