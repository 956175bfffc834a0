/*
 * Neuro-portrait effect group that keeps PostprocessingEffectGroup's behaviour but creates every
 * item from its own item layout and keeps each item's pro badge hidden. Binding and recycling
 * first run the parent's logic and then hide the badge, so any badge visibility the parent sets is
 * overridden.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Set;

public class NeuroPortraitEffectGroup extends PostprocessingEffectGroup {
    public static final String groupTag = UtilsCommon.makeTag(NeuroPortraitEffectGroup.class.getSimpleName());

    public NeuroPortraitEffectGroup(Context context,
                                    LifecycleOwner owner,
                                    Set<String> slowEffects,
                                    OnItemLongClickListener longClickListener) {
        super(context, owner, slowEffects, longClickListener);
    }

    @Override
    public String getTitle() {
        // The generated tag doubles as the group title.
        return groupTag;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position shares one view type, the layout id, which is why onCreateViewHolder can
        // ignore viewType.
        return R.layout.neuro_portrait_effect_item;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, R.layout.neuro_portrait_effect_item, parent);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Runs after super so it overrides whatever badge state the parent binding chose.
        holder.proBadge.setVisibility(View.GONE);
    }

    @Override
    public void onViewRecycled(ItemHolder holder) {
        super.onViewRecycled(holder);
        holder.proBadge.setVisibility(View.GONE);
        // After the parent's recycling, also drops the holder's long-click listener reference.
        holder.longClickListener = null;
    }
}
