/*
 * Layout adapter for the photo chooser's camera tile: LayoutAdapter inflates the camera item
 * layout and wires the given click listener. When both a background colour and an icon tint are
 * supplied, each newly created holder gets that background and its icon tinted; if either is null,
 * the layout's own styling stays.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class PhotoChooserCameraItemAdapter extends LayoutAdapter {
    private static final String LOG_TAG = UtilsCommon.makeTag(PhotoChooserCameraItemAdapter.class.getSimpleName());

    /**
     * Nullable; null on either field keeps the layout defaults.
     */
    public final Integer backgroundColor;
    public final Integer iconResource;

    public PhotoChooserCameraItemAdapter(Context context,
                                       Integer backgroundColor,
                                       Integer iconResource,
                                       OnItemClickListener clickListener) {
        super(context, R.layout.photo_chooser_camera_item, clickListener);
        this.backgroundColor = backgroundColor;
        this.iconResource = iconResource;
    }

    @Override
    public LayoutAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutAdapterHolder holder = super.onCreateViewHolder(parent, viewType);
        // Styling is applied only when a holder is created, not on bind, and only when both values
        // are non-null; one value alone is ignored.
        if (backgroundColor != null && iconResource != null) {
            holder.itemView.setBackgroundColor(backgroundColor);
            // iconResource is passed to setImageTint as the tint; the icon view must be an
            // ImageView for this cast.
            AppHelpers.setImageTint((ImageView) holder.itemView.findViewById(android.R.id.icon), iconResource);
        }
        return holder;
    }
}
