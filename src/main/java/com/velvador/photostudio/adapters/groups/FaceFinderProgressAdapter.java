/*
 * A LayoutAdapter that shows a single progress row with no click listener. Whether the row is
 * shown is set at construction and can be changed later through setVisible. On each bind, the
 * progress bar is recolored to the colorOutline value of its theme.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.widget.ProgressBar;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.color.MaterialColors;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class FaceFinderProgressAdapter extends LayoutAdapter {
    /**
     * Returned by getTitle in place of the inherited tag.
     */
    public static final String tag2 = UtilsCommon.makeTag(FaceFinderProgressAdapter.class.getSimpleName());

    public FaceFinderProgressAdapter(Context context, boolean visible) {
        super(context, R.layout.photo_chooser_face_progress, null);
        // The inherited constructor starts visible, so passing false here goes through setVisible
        // and drops the item count to zero.
        setVisible(visible);
    }

    @Override
    public String getTitle() {
        return tag2;
    }

    @Override
    public void onBindViewHolder(LayoutAdapterHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The layout must contain a view with the id android.R.id.progress, because the color is
        // set on it directly.
        final ProgressBar bar = holder.itemView.findViewById(android.R.id.progress);
        AppHelpers.setProgressBarColor(bar, MaterialColors.getColor(bar, com.google.android.material.R.attr.colorOutline));
    }
}
