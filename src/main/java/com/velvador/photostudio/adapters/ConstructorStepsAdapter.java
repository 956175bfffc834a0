/*
 * Lists the steps of a ConstructorModel as thumbnails, optionally followed by one add slot, and
 * lets the user reorder steps by dragging. Binding reads each step's thumbnail path to pick a GIF
 * or bitmap load and the frame ratio. It reads model state for the step number, the processing
 * spinner and the error or edit badge. selectedId holds the highlighted position and is changed by
 * setActiveIndex and by a finished drag. touchCallback moves steps in the model while a drag runs,
 * lets dragListener refuse each move, and reports the net move to it on drop.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.controls.ProportionalFrameLayout;
import com.velvador.photostudio.controls.statedview.StatedFrameLayout;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.ConstructorStep;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.UtilsCommon;

public class ConstructorStepsAdapter extends RecyclerView.Adapter
{
    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager glideManager;
    public final OnItemClickListener clickListener;
    /**
     * Pixel size passed to override() so that bitmap thumbnails are decoded at this size.
     */
    public final int thumbnailSize;
    public ConstructorModel model;
    public boolean showAddItem;
    /**
     * Selected adapter position kept as a long, -1 for none; onBindViewHolder compares it directly
     * with the position.
     */
    public long selectedId= -1;
    public DragNDropListener dragListener;
    /**
     * Set only while attached; setActiveIndex sends no change notices while it is null.
     */
    public RecyclerView recyclerView;

    public ConstructorStepsAdapter(Context context, ConstructorModel model, boolean showAddItem, OnItemClickListener clickListener)
    {
        this.context= context.getApplicationContext();
        this.inflater= LayoutInflater.from(context);
        this.thumbnailSize= context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.model= model;
        this.glideManager= Glide.with(context);
        this.showAddItem= showAddItem;
        this.clickListener= clickListener;
        setHasStableIds(true);
    }

    /**
     * A null holder, or one with no adapter position yet, gives NO_POSITION, which onMove and
     * clearView treat as invalid.
     */
    public static int getPosition(RecyclerView.ViewHolder holder)
    {
        return holder==null?RecyclerView.NO_POSITION:holder.getAdapterPosition();
    }

    public final boolean isResultPosition(int position)
    {
        // The add slot at index getStepsSize() always counts as a result position; with 3 steps,
        // position 3 qualifies.
        return model.hasResult(position) || position==model.getStepsSize();
    }

    public void setActiveIndex(int stepIndex)
    {
        // Step indexes double as adapter positions because steps fill positions 0..n-1 ahead of
        // the add slot.
        long id= stepIndex;

        if(selectedId==id)
            return;

        int oldPosition= (int)selectedId;
        selectedId=id;

        // The new selection is still stored while detached, so the next bind shows it.
        if(recyclerView==null)
            return;

        // A previous value of -1 means nothing was highlighted, so there is no old row to redraw.
        if(oldPosition >=0)
            notifyItemChanged(oldPosition);

        if(stepIndex >=0)
            notifyItemChanged(stepIndex);
    }

    @Override
    public int getItemCount()
    {
        // Example: 3 steps with the add slot shown gives 4 rows.
        return model.getStepsSize() + (showAddItem?1:0);
    }

    @Override
    public long getItemId(int position)
    {
        if(model.hasStep(position))
            return model.getStep(position).uniqueId;

        // Stable id of the trailing add item
        if(showAddItem && position==model.getStepsSize())
            return 5640568L;

        // Positions beyond the steps and the add slot have no id.
        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position)
    {
        return R.layout.constructor_effect_item;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView= recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ViewHolder viewHolder= (ViewHolder)holder;

        // Runs for the add slot as well, which starts no load, so it cannot keep a previous step's
        // image.
        glideManager.clear(viewHolder.image);

        ConstructorStep step= model.hasStep(position)?model.getStep(position):null;

        // Add slot: shows the number the next step would get, one past the active number of the
        // last active step, or 1 when there is none; if that step is numbered 3, the slot shows 4.
        if(step==null)
        {
            viewHolder.checkIcon.setVisibility(View.GONE);
            Integer number= model.getActivePosition(model.getLastActiveIndex());

            if(number==null)
                number=1;
            else
                ++number;

            viewHolder.numberText.setText(String.valueOf(number));
            viewHolder.numberText.setVisibility(View.VISIBLE);
        }
        else
        {
            Utils.applyGeneratedTransitionName(viewHolder.image, step.id);

            // A step with an active number shows it; a step without one shows the check icon
            // instead.
            Integer number= model.getActivePosition(position);
            if(number==null)
            {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                viewHolder.numberText.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.checkIcon.setVisibility(View.GONE);
                viewHolder.numberText.setText(String.valueOf(number));
                viewHolder.numberText.setVisibility(View.VISIBLE);
            }
        }

        // touchCallback reads this flag: animated steps cannot be dragged and cannot be dropped
        // onto.
        final boolean isAnimated= step!=null && step.isAnimatedResult();
        viewHolder.animated= isAnimated;
        Uri uri= null;

        if(step!=null)
        {
            final String thumbnailPath= step.getThumbnailUrl(context);
            final float aspect= step.getThumbnailAspect(thumbnailPath);

            uri= Utils.parseUriOrNull(thumbnailPath);
            // The URL's extension decides between the GifDrawable decoder and a plain bitmap load.
            final boolean isGif= AppHelpers.isGifExtension(MimeTypeMap.getFileExtensionFromUrl(thumbnailPath));

            viewHolder.frame.setRatio(aspect);

            // Bitmaps are decoded at thumbnailSize without transformation, and DATA caches the
            // source bytes rather than the resized result.
            if(!isGif)
                glideManager.asBitmap().load(uri)
                        .apply(UtilsCommon.getGlideKey(context))
                        .dontTransform()
                        .override(thumbnailSize)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.no_photo_themed)
                        .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
                        .into(viewHolder.image);
            else
                glideManager.as(GifDrawable.class).load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.no_photo_themed)
                        .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
                        .into(viewHolder.image);

            viewHolder.overlay.setVisibility(View.GONE);
        }
        else
        {
            // The overlay is visible only on the add slot. touchCallback treats a GONE overlay as
            // draggable, so changing this also changes what can be dragged.
            viewHolder.overlay.setVisibility(View.VISIBLE);
        }

        final boolean processing= model.getCurrentlyProcessing()==position;
        final boolean activeResult= isResultPosition(position);
        // A result position never shows the error badge, even if the model flags that index as an
        // error.
        final boolean error= !isResultPosition(position) && model.isErrorIndex(position);

        viewHolder.progressBar.setVisibility(processing ?View.VISIBLE:View.GONE);

        final StatedFrameLayout frameLayout= viewHolder.frame;

        frameLayout.setChecked(position==selectedId);

        final ImageView imageView= viewHolder.editIcon;

        // The edit badge appears only on the selected row, and only when that row holds a result.
        final boolean cropAllowed= position==selectedId && activeResult;

        imageView.setVisibility(error || cropAllowed ?View.VISIBLE:View.GONE);

        if(error || cropAllowed)
        {
            // When both could apply, the error icon wins, since error is tested first.
            imageView.setImageResource(error?R.drawable.ic_error_red_small:R.drawable.ic_edit_text_white);
            // ARGB values: half-transparent white behind the error icon, faint black behind the
            // edit icon.
            imageView.setBackgroundColor(error?0x80_FF_FF_FF:0x26_00_00_00);
        }

        Utils.setItemDescription(viewHolder, position);

        viewHolder.clickListener= clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater, parent);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView= null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        ViewHolder viewHolder= (ViewHolder)holder;
        super.onViewRecycled(viewHolder);
        glideManager.clear(viewHolder.image);
        // Unhooks the listener so a pooled holder ignores taps until it is bound again.
        viewHolder.clickListener= null;
    }

    /**
     * Finds its views through the framework ids inside constructor_effect_item and forwards root
     * clicks to the listener set at bind time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView
    {
        public final ProportionalFrameLayout frame;
        public final ImageView image;
        public final ImageView editIcon;
        public final TextView numberText;
        public final ImageView checkIcon;
        public final ProgressBar progressBar;
        public final View overlay;
        public boolean animated;
        public OnItemClickListener clickListener;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater.inflate(R.layout.constructor_effect_item, parent, false));
            // The layout root must be a ProportionalFrameLayout; bind also uses it as a
            // StatedFrameLayout for the checked state.
            this.frame= (ProportionalFrameLayout) itemView;
            this.image= (ImageView) itemView.findViewById(android.R.id.icon);
            this.editIcon= (ImageView) itemView.findViewById(android.R.id.edit);
            this.numberText= (TextView) itemView.findViewById(android.R.id.text1);
            this.checkIcon= (ImageView) itemView.findViewById(android.R.id.icon1);
            this.overlay= itemView.findViewById(android.R.id.text2);
            this.progressBar= (ProgressBar) itemView.findViewById(android.R.id.progress);
            AppHelpers.tintProgressBar(progressBar);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Taps on a recycled holder are ignored because the listener has been cleared.
            if(clickListener!=null)
                clickListener.onItemClick(this, v);
        }

        @Override
        public void recycle()
        {
            clickListener= null;
        }
    }

    /**
     * Drag-only reordering of steps: the model is changed on every swap, and the listener is told
     * once, when the item is dropped.
     */
    public final ItemTouchHelper.Callback touchCallback= new ItemTouchHelper.Callback()
    {
        // Position at which the current drag started; reset to NO_POSITION once the drop is
        // handled.
        public int dragFromPosition;

        @Override
        public boolean isItemViewSwipeEnabled()
        {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            boolean drag=false;
            // Dragging needs more than one step and no step currently processing.
            if(!model.isCurrentlyProcessing() && model.getStepsSize()>1 && viewHolder instanceof ConstructorStepsAdapter.ViewHolder)
            {
                ConstructorStepsAdapter.ViewHolder variantViewHolder= (ConstructorStepsAdapter.ViewHolder)viewHolder;
                // Besides the overlay rule, animated steps stay in place.
                drag= variantViewHolder.overlay.getVisibility()==View.GONE && !variantViewHolder.animated;
            }
            // Only horizontal drag directions are granted, and no swipe flags.
            return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, drag?ItemTouchHelper.START | ItemTouchHelper.END:0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            int dragPosition= getPosition(viewHolder);
            // The dragged item must be a step; with 3 steps only positions 0 to 2 pass, so the add
            // slot cannot move.
            if(dragPosition==RecyclerView.NO_POSITION || dragPosition>(model.getStepsSize()-1))
                return false;

            int targetPosition= getPosition(target);
            // The target must also be a step, and not an animated one, so nothing can be dropped
            // on or past the add slot.
            if(targetPosition==RecyclerView.NO_POSITION || targetPosition>(model.getStepsSize()-1) || !(target instanceof ConstructorStepsAdapter.ViewHolder) || ((ConstructorStepsAdapter.ViewHolder)target).animated)
                return false;

            // The listener can refuse each individual swap before anything changes.
            if(dragListener!=null && dragListener.refusesMove(dragPosition, targetPosition))
                return false;

            // The model is reordered before the notice, so rows rebound during the animation read
            // the new order.
            String legacyId= model.moveStepSoft(dragPosition, targetPosition).legacyId;
            notifyItemMoved(dragPosition, targetPosition);
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
        {
            int position= getPosition(viewHolder);
            if(actionState==ItemTouchHelper.ACTION_STATE_DRAG)
            {
                dragFromPosition= position;
                // The lifted item is dimmed to 60% until clearView restores it.
                viewHolder.itemView.setAlpha(0.6F);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            // The final position is read before the base clearView runs.
            int position= getPosition(viewHolder);
            super.clearView(recyclerView, viewHolder);

            viewHolder.itemView.setAlpha(1.0F);

            // A drop back at the starting position, or with no recorded start, changes nothing and
            // only resets the start.
            if(dragFromPosition==RecyclerView.NO_POSITION || dragFromPosition==position)
            {
                dragFromPosition= RecyclerView.NO_POSITION;
                return;
            }

            // The selection moves to the drop position, and every row is rebound because step
            // numbers may have shifted; dragging from 0 to 2 selects 2 and reports (0, 2).
            selectedId= position;
            notifyDataSetChanged();

            if(dragListener!=null)
                dragListener.onItemMoved(dragFromPosition, position);
            dragFromPosition= RecyclerView.NO_POSITION;
        }

        // Swiping is disabled, so this is never reached.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {

        }
    };

}
