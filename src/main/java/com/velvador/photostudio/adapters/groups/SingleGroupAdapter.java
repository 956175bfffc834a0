/*
 * Base for groups whose cells have no backing item objects. getItem returns null, and both ids and
 * selectability come purely from the position checked against getItemCount.
 */
package com.velvador.photostudio.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.utils.Utils;

public abstract class SingleGroupAdapter<VH extends RecyclerView.ViewHolder>
    extends GroupAdapter<VH>
{
    public SingleGroupAdapter() {
        setHasStableIds(true);
    }


    @Override
    public Object getItem(int position) {
        return null;
    }


    @Override
    public long getItemId(int position) {
        // The id is the position itself. For example, with 3 cells positions 0 to 2 map to ids 0
        // to 2, and any other position maps to -1.
        return Utils.isInRange(position, 0, getItemCount()-1) ? position : -1;
    }


    @Override
    public boolean isSelectable(int position) {
        return Utils.isInRange(position, 0, getItemCount()-1);
    }
}
