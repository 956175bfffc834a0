/*
 * Layout adapter for the photo chooser's external-gallery tile: LayoutAdapter inflates the gallery
 * item layout and wires the given click listener. When both a background colour and an icon tint
 * are supplied, each newly created holder gets that background and its icon tinted; if either is
 * null, the layout's own styling stays.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class PhotoChooserExtGalleryItemAdapter extends LayoutAdapter {
    private static final String LOG_TAG = UtilsCommon.makeTag(PhotoChooserExtGalleryItemAdapter.class.getSimpleName());

    /**
     * Nullable; null on either field keeps the layout defaults.
     */
    public final Integer backgroundColor;
    public final Integer iconResource;

    public PhotoChooserExtGalleryItemAdapter(Context context,
                                             Integer backgroundColor,
                                             Integer iconResource,
                                             OnItemClickListener clickListener) {
        super(context, R.layout.photo_chooser_gallery_item, clickListener);
        this.backgroundColor = backgroundColor;
        this.iconResource = iconResource;
    }

    @Override
    public LayoutAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutAdapterHolder holder = super.onCreateViewHolder(parent, viewType);
        // Applied once per created holder rather than on each bind, and only when both values are
        // non-null; a single value is ignored.
        if (backgroundColor != null && iconResource != null) {
            holder.itemView.setBackgroundColor(backgroundColor);
            // iconResource is handed to setImageTint as the tint; the icon view must be an
            // ImageView for this cast.
            AppHelpers.setImageTint((ImageView) holder.itemView.findViewById(android.R.id.icon), iconResource);
        }
        return holder;
    }
}
