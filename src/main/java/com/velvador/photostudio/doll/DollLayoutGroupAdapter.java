/*
 * Feeds a list of doll layouts into a group-based RecyclerView, one thumbnail cell per layout. The
 * selection state lives in the adapter: selectedId and showCheckmark decide which cell is checked
 * and which shows a progress spinner. Binding loads the thumbnail with Glide, choosing a GIF or
 * plain drawable request from the URL's extension. Recycling clears the image request and the
 * click listener. DiffUtilCallback compares old and new lists only by whether each item's selected
 * state changed.
 */
package com.velvador.photostudio.doll;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.controls.ProportionalFrameLayout;
import com.velvador.photostudio.diffutil.GroupAdapterListUpdateCallback;
import com.velvador.photostudio.diffutil.ListDiffUtil;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * Callers set layouts, selectedId and showCheckmark directly; onBindViewHolder reads them on each
 * bind.
 */
public class DollLayoutGroupAdapter extends GroupAdapter {
  public static final String TAG = UtilsCommon.makeTag(DollLayoutGroupAdapter.class.getSimpleName());

  public final Context context;
  public final LayoutInflater inflater;
  public final RequestManager glide;
  /**
   * Built with this adapter so list-diff results can be sent back to it.
   */
  public final GroupAdapterListUpdateCallback updateCallback;
  public final int thumbSize;
  public final OnItemClickListener clickListener;

  /**
   * Compared with each layout's id, so -1 marks every cell unchecked unless a layout has id -1.
   */
  public int selectedId = -1;
  /**
   * Only together with a matching selectedId does this make a cell's progress spinner visible.
   */
  public boolean showCheckmark;
  public List<Settings.Doll.Layout> layouts;

  public DollLayoutGroupAdapter(Context context, OnItemClickListener itemClickListener) {
    this.context = context;
    inflater = LayoutInflater.from(context);
    glide = Glide.with(context);
    thumbSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
    clickListener = itemClickListener;

    updateCallback = new GroupAdapterListUpdateCallback(this);
  }

  @Override public String getTitle() {
    return TAG;
  }

  @Override public int getItemCount() {
    return UtilsCommon.isEmpty(layouts) ? 0 : layouts.size();
  }

  /**
   * Out-of-range positions, including any position when layouts is empty or null, give -1.
   */
  @Override public long getItemId(int position) {
    Settings.Doll.Layout res = getItem(position);
    return res == null ? -1 : res.id;
  }

  @Override public int getItemViewType(int position) {
    return R.layout.doll_layout_item;
  }

  /**
   * Also serves as the bounds check for getItem and onBindViewHolder, since getItemCount is 0 for
   * a null or empty list.
   */
  @Override public boolean isSelectable(int pos) {
    return pos >= 0 && pos < getItemCount();
  }

  @Override public Settings.Doll.Layout getItem(int position) {
    return isSelectable(position)
        && layouts != null ? layouts.get(position) : null;
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    ItemHolder h = (ItemHolder)holder;
    // Positions outside the list bind nothing and leave the holder's previous state.
    if (isSelectable(position)) {
      Settings.Doll.Layout res = layouts.get(position);
      // Tags the thumbnail view with a name generated from the layout id.
      Utils.applyGeneratedTransitionName(h.thumb, res.id);
      final boolean selected = selectedId == res.id;
      h.frame.setChecked(selected);
      h.proView.setVisibility(View.GONE);
      // Items without a thumbnail get the same listener and progress rule as the others.
      if (res.thumbnail == null || TextUtils.isEmpty(res.thumbnail.url)) {
        h.progress.setVisibility(selected && showCheckmark ? View.VISIBLE : View.GONE);
        // With no thumbnail to read an aspect from, the cell is kept square.
        h.frame.setRatio(1);
        h.clickListener = clickListener;
      } else {
        h.progress.setVisibility(selected && showCheckmark ? View.VISIBLE : View.GONE);
        h.frame.setRatio(res.thumbnail.getAspect());

        final String dataUrl = res.thumbnail.url;
        // Used as the load source for both request kinds below.
        final Uri uri = Utils.parseUriOrNull(dataUrl);
        // Only the URL's file extension is checked, not the content, to choose between the GIF and
        // plain drawable paths.
        final boolean isGif = AppHelpers.isGifExtension(MimeTypeMap.getFileExtensionFromUrl(dataUrl));

        // Cancels any load still bound to a reused view, so an earlier item's image cannot land in
        // this cell.
        glide.clear(h.thumb);
        if (!isGif) {
          // DATA caches the downloaded source bytes on disk; override caps decoding at the
          // thumbnail side size read from resources.
          RequestBuilder<Drawable> requestBuilder = com.velvador.stickers.utils.GlideUtils.load(glide, uri)
              .apply(UtilsCommon.getRequestOption(context))
              .diskCacheStrategy(DiskCacheStrategy.DATA)
              .dontTransform()
              .override(thumbSize)
              .error(R.drawable.no_photo_themed)
              .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy);
          requestBuilder.into(h.thumb);
        } else {
          // The GIF request has no size override or transform, so frames decode at their own size.
          RequestBuilder<GifDrawable> requestBuilder = glide.as(GifDrawable.class)
              .load(uri)
              .diskCacheStrategy(DiskCacheStrategy.DATA)
              .error(R.drawable.no_photo_themed)
              .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy);
          requestBuilder.into(h.thumb);
        }
        // The listener is attached once the thumbnail load is set up.
        h.clickListener = clickListener;
      }
    }
  }

  @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new ItemHolder(inflater, parent);
  }

  @Override public void onViewRecycled(final @NonNull RecyclerView.ViewHolder holder) {
    final ItemHolder h = (ItemHolder)holder;
    // Drops the pending image request and the listener so a pooled holder cannot fire clicks for
    // its old item.
    super.onViewRecycled(h);
    glide.clear(h.thumb);
    h.clickListener = null;
  }

  /**
   * Click handling goes through the holder, so the listener can be swapped per bind and nulled on
   * recycle.
   */
  public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
    public final ProportionalFrameLayout frame;
    public final View proView;
    public final ImageView thumb;
    public final ProgressBar progress;
    public OnItemClickListener clickListener;

    public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
      super(inflater.inflate(R.layout.doll_layout_item, parent, false));
      // The inflated root must be a ProportionalFrameLayout, since checked state and aspect ratio
      // are set on it.
      frame = (ProportionalFrameLayout)itemView;
      proView = itemView.findViewById(R.id.doll_pro);
      thumb = itemView.findViewById(android.R.id.icon);
      progress = itemView.findViewById(android.R.id.progress);
      AppHelpers.setProgressBarColor(progress, 0xFFFFD300);
      itemView.setOnClickListener(this);
    }

    @Override public void recycle() {
      clickListener = null;
    }

    /**
     * Clicks on a recycled holder whose listener is null are ignored.
     */
    @Override public void onClick(View v) {
      if (clickListener != null) {
        clickListener.onItemClick(this, v);
      }
    }
  }

  public static class DiffUtilCallback extends ListDiffUtil<Settings.Doll.Layout> {

    public final List<Settings.Doll.Layout> oldList;
    public final List<Settings.Doll.Layout> newList;
    public final int oldSelectedId;
    public final int newSelectedId;

    public DiffUtilCallback(List<com.velvador.photostudio.models.config.Settings.Doll.Layout> oldList,
                            List<com.velvador.photostudio.models.config.Settings.Doll.Layout> newList,
                            int oldSelectedId,
                            int newSelectedId) {
      super(oldList, newList);
      this.oldList = oldList;
      this.newList = newList;
      this.oldSelectedId = oldSelectedId;
      this.newSelectedId = newSelectedId;
    }

    /**
     * Only a change in selected state counts as a content change. Example: selection moves from id
     * 5 to 7, so item 5 goes from selected to not and is rebound, while item 9 stays unselected
     * and is treated as unchanged even if its thumbnail URL differs.
     */
    @Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      Settings.Doll.Layout oldItem = oldList.get(oldItemPosition);
      Settings.Doll.Layout newItem = newList.get(newItemPosition);
      final boolean isOldItemSelected = oldItem.id == oldSelectedId;
      final boolean isNewItemSelected = newItem.id == newSelectedId;
      return isOldItemSelected == isNewItemSelected;
    }
  }
}
