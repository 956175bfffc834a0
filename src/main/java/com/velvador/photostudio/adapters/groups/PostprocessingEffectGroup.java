/*
 * Shows a list of effect templates as thumbnails and keeps it in step with new lists computed off
 * the main thread. setItems hands a list to the diff setter, which is built around this group.
 * createDiffCallback compares the current items with the new list. dispatchUpdates swaps in the
 * new list, notifies the adapter and runs afterUpdate. Binding picks a bitmap or GIF Glide load
 * from the thumbnail URL's extension, shows a "new" badge and reports each bound template to the
 * owning fragment's view collector. ItemHolder turns raw touches into click, long-press and
 * touch-end calls on the long-click listener, and setChecked uses the shared selectedIds to decide
 * which marker icons to show.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.SelectableAdapter;
import com.velvador.photostudio.controls.ProportionalFrameLayout;
import com.velvador.photostudio.controls.statedview.StatedTextView;
import com.velvador.photostudio.diffutil.AsyncDiffSetter;
import com.velvador.photostudio.diffutil.GroupAdapterListUpdateCallback;
import com.velvador.photostudio.diffutil.ListDiffUtil;
import com.velvador.photostudio.fragments.PostprocessingListFragment;
import com.velvador.photostudio.loaders.DataLoading;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.ContentViewsCollector;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Set;

public class PostprocessingEffectGroup extends GroupAdapter implements DataLoading {
    public static final String logTag = UtilsCommon.getTag(PostprocessingEffectGroup.class.getSimpleName());
    public final Context context;
    public final LayoutInflater inflater;
    public boolean selectable;
    public final RequestManager glide;
    public final AsyncDiffSetter<List<TemplateModel>> diffSetter;
    public final GroupAdapterListUpdateCallback updateCallback;
    /**
     * Legacy ids supplied by the caller and kept by reference. setChecked shows the secondary icon
     * on unchecked items, and the edit icon on checked multi-templates, only when their id is in
     * this set.
     */
    public final Set<String> selectedIds;
    /**
     * Pixel size read from a dimension resource and passed to Glide's override, so decoded bitmap
     * thumbnails are bounded to it.
     */
    public final int thumbnailSize;
    /**
     * Null until the first dispatchUpdates, which is what isLoaded reports.
     */
    public List<TemplateModel> items;
    /**
     * Run after every dispatchUpdates, once the adapter has already been notified of the change.
     */
    public Runnable afterUpdate;
    public OnItemLongClickListener longClickListener;
    public interface OnBindedCallback {
    }
    /**
     * When set, it must be a PostprocessingListFragment, because onBindViewHolder casts it to that
     * type.
     */
    public OnBindedCallback bindedCallback;

    public PostprocessingEffectGroup(
            final Context context,
            final LifecycleOwner lifecycleOwner,
            final Set<String> selectedIds,
            final OnItemLongClickListener longClickListener
    ) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.glide = Glide.with(context);
        this.thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.selectedIds = selectedIds;
        this.longClickListener = longClickListener;
        this.diffSetter = new AsyncDiffSetter<>(lifecycleOwner, this);
        this.updateCallback = new GroupAdapterListUpdateCallback(this);
        this.selectionDirty = true;
        // Ids come from getItemId, which hashes each template's legacyId, so a template keeps its
        // id when the list is reordered.
        setHasStableIds(true);
    }

    @Override
    public DiffUtil.Callback createDiffCallback(Object newObj) {
        // The old list may still be null on the first load; the new object is assumed to be a List
        // of TemplateModel.
        return new ListDiffUtil<>(items, (List<TemplateModel>)newObj);
    }

    @Override
    public void dispatchUpdates(Object newObj, final DiffUtil.DiffResult result) {
        List<TemplateModel> newData = (List<TemplateModel>) newObj;
        // The count must be read before items is replaced, so that refreshFrom learns the old
        // size.
        final int prevCount = getItemCount();
        items = newData;
        // Without a diff result, the group falls back to a refresh based on the previous count
        // instead of fine-grained notifications.
        if (result != null) {
            result.dispatchUpdatesTo(updateCallback);
        } else {
            refreshFrom(prevCount);
        }
        if (afterUpdate != null) {
            afterUpdate.run();
        }
    }

    @Override
    public boolean isLoaded() {
        return items != null;
    }

    @Override
    public String getTitle() {
        return logTag;
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        return getTemplate(position);
    }

    @Override
    public int getItemCount() {
        // Reports 0 both before loading and for an empty list.
        return UtilsCommon.isEmpty(items) ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        final TemplateModel template = getTemplate(position);
        // Positions out of range give NO_ID instead of throwing.
        return template == null ? RecyclerView.NO_ID : template.legacyId.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.postprocessing_effect_item;
    }

    @Override
    public boolean isSelectable(int position) {
        // This is a pure range check; the single-item subclass overrides it to accept only
        // position 0.
        return position < getItemCount() && position >= 0;
    }

    @Nullable
    public TemplateModel getTemplate(int pos) {
        // Returns null for out-of-range positions and before any list has arrived.
        return isSelectable(pos) && items != null ? items.get(pos) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((ItemHolder)holder);
    }

    /**
     * Linear scan that returns the first matching position. TextUtils.equals treats two nulls as
     * equal, so a null legacyId matches a template whose legacyId is null. Returns -1 when nothing
     * is loaded or nothing matches.
     */
    public int indexOfLegacyId(final String legacyId) {
        if (items == null) {
            return -1;
        }
        int index = 0;
        for (final TemplateModel template : items) {
            if (TextUtils.equals(template.legacyId, legacyId)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    public void onBindViewHolder(ItemHolder holder, int position) {
        if (!isSelectable(position)) {
            return;
        }
        TemplateModel item = items.get(position);
        holder.model = item;
        Utils.applyGeneratedTransitionName(holder.image, item.id);
        if (bindedCallback != null) {
            String bindedLegacyId = item.legacyId;
            // Views are recorded only while the fragment is alive, so binds that happen during
            // teardown are not counted.
            PostprocessingListFragment fragment = (PostprocessingListFragment) bindedCallback;
            if (!UtilsCommon.isFragmentDead(fragment)) {
                ContentViewsCollector<Integer, String> collector = fragment.effectsCollector;
                SelectableAdapter selectableAdapter = fragment.tabGroup;
                // Views are keyed by the currently selected position of the fragment's adapter
                collector.add(selectableAdapter != null ? selectableAdapter.selectedPosition : -1, bindedLegacyId);
            }
        }
        // The badge appears only for new templates; the subtitle is hidden on every bind, so
        // recycled holders never keep an old subtitle.
        boolean showTitle = item.isNew;
        holder.title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        holder.subtitle.setVisibility(View.GONE);
        if (showTitle) {
            holder.title.setText(item.isNew ? R.string.badge_new : R.string.badge_pro);
            final TextView title = holder.title;
            final Context context = this.context;
            final int bgColor = item.isNew
                    ? R.color.postprocessing_new_color
                    : R.color.postprocessing_pro_color;
            // From API 23 the theme-aware getColor overload is used; older devices fall back to
            // the single-argument form.
            title.setBackgroundColor(UtilsCommon.hasMarshmallow()
                    ? context.getResources().getColor(bgColor, context.getTheme())
                    : context.getResources().getColor(bgColor)
            );
        }
        Utils.bindDetectionIcons(holder.itemView, item, true);
        final String thumbUrl = item.getThumbnailUrl(context);
        final Uri uri = Utils.parseUriOrNull(thumbUrl);
        // The extension parsed from the thumbnail URL alone decides which Glide branch runs below.
        final String ext = MimeTypeMap.getFileExtensionFromUrl(thumbUrl);
        final boolean isGif = AppHelpers.isGifExtension(ext);
        final float aspect = item.getThumbnailAspect(thumbUrl);
        // The frame ratio is set before the image loads, so the cell takes its final shape even
        // while the load is pending.
        holder.frame.setRatio(aspect);
        // Clearing first cancels any request still targeting this reused view, so an earlier
        // item's image cannot land on it.
        glide.clear(holder.image);
        // The bitmap path applies the shared options and resizes to thumbnailSize without
        // transforming. The GIF path uses neither, and both cache only the source data on disk.
        if (!isGif) {
            glide.asBitmap()
                .load(uri)
                .apply(UtilsCommon.getGlideOption(context))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontTransform()
                .override(thumbnailSize)
                .error(R.drawable.no_photo_themed)
                .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
                .into(holder.image);
        } else {
            glide.as(GifDrawable.class)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(R.drawable.no_photo_themed)
                .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
                .into(holder.image);
        }
        // Attached on every bind and detached in onViewRecycled, so recycled holders do not
        // forward touches.
        holder.longClickListener = longClickListener;
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, R.layout.postprocessing_effect_item, parent);
    }

    public void onViewRecycled(ItemHolder holder) {
        super.onViewRecycled(holder);
        glide.clear(holder.image);
        holder.longClickListener = null;
    }

    /**
     * Asynchronous: items changes later, inside dispatchUpdates.
     */
    public void setItems(List<TemplateModel> newItems) {
        diffSetter.setData(newItems);
    }

    /**
     * Adds long-press and end-of-gesture callbacks to the plain click callback; ItemHolder routes
     * taps to onItemClick.
     */
    public interface OnItemLongClickListener extends OnItemClickListener {
        boolean onItemLongClick(RecyclerView.ViewHolder holder, View v);
        void onItemTouchEnd(RecyclerView.ViewHolder holder, View v);
    }

    /**
     * Inner class, because setChecked reads the enclosing group's selectable flag and selectedIds.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, GroupRecyclerViewAdapter.CheckedItemHolder {
        public final ProportionalFrameLayout frame;
        public final ImageView image;
        public final StatedTextView title;
        public final StatedTextView subtitle;
        public final View proBadge;
        public final ProgressBar progress;
        public final View secondaryIcon;
        public final View editIcon;
        public TemplateModel model;
        public OnItemLongClickListener longClickListener;

        public ItemHolder(LayoutInflater inflater, int lid, ViewGroup parent) {
            super(inflater.inflate(lid, parent, false));
            final Context context = itemView.getContext();
            frame = (ProportionalFrameLayout) itemView;
            image = itemView.findViewById(android.R.id.icon);
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);
            proBadge = itemView.findViewById(R.id.neuro_pro);
            progress = itemView.findViewById(android.R.id.progress);
            AppHelpers.tintProgressBar(progress);
            secondaryIcon = itemView.findViewById(android.R.id.icon2);
            editIcon = itemView.findViewById(android.R.id.edit);
            itemView.setOnTouchListener(new View.OnTouchListener() {
                // True after a long press that the listener reported as handled; it makes the next
                // up, cancel or outside event report onItemTouchEnd.
                private boolean longPressHandled = false;

                private final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (longClickListener != null) {
                            // The listener's return value decides whether the end of this gesture
                            // will be reported.
                            longPressHandled = longClickListener.onItemLongClick(ItemHolder.this, itemView);
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (longClickListener != null) {
                            longClickListener.onItemClick(ItemHolder.this, itemView);
                        }
                        // Consuming the tap tells the detector it was handled.
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    // With no listener, the event is left unconsumed so the view's default
                    // handling still applies.
                    if (longClickListener == null) {
                        return false;
                    }
                    if (longPressHandled) {
                        // Up, cancel and outside all fall through to reset the flag, so the end is
                        // reported exactly once per handled long press.
                        switch (ev.getAction()) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_OUTSIDE:
                                if (longClickListener != null) {
                                    longClickListener.onItemTouchEnd(ItemHolder.this, itemView);
                                }
                                longPressHandled = false;
                            default:
                                break;
                        }
                    }
                    // Every event still reaches the detector, including those after a long press,
                    // so the detector's own gesture state stays consistent.
                    gestureDetector.onTouchEvent(ev);
                    return true;
                }
            });
        }

        @Override
        public void recycle() {
            // Same effect as onViewRecycled's clearing: later touches on this holder do nothing.
            longClickListener = null;
        }

        @Override
        public void setChecked(boolean checked) {
            frame.setChecked(checked);
            title.setChecked(checked);
            if (checked && selectable) {
            }
            // The progress bar is hidden whenever the checked state changes; the check skips a
            // redundant visibility call.
            if (View.GONE != progress.getVisibility()) {
                progress.setVisibility(View.GONE);
            }
            // For example, an unchecked item whose legacyId is in selectedIds gets the secondary
            // icon. Once checked, that icon goes, and the edit icon shows only if the template is
            // a multi-template.
            final boolean secondaryVisible = !checked && model != null && selectedIds.contains(model.legacyId);
            secondaryIcon.setVisibility(secondaryVisible ? View.VISIBLE : View.GONE);

            final boolean editVisible = checked && model != null && model.isMultiTemplate() && selectedIds.contains(model.legacyId);
            editIcon.setVisibility(editVisible ? View.VISIBLE : View.GONE);
        }

    }
}
