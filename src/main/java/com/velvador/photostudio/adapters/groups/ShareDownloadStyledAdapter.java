/*
 * A download cell that draws a download arrow tinted with an on-primary color over a circle filled
 * with a primary color. Both colors are resolved once in the constructor. A single oval drawable
 * is then reused by every bind, so only bindDownload differs from the parent.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import androidx.annotation.NonNull;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.color.MaterialColors;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class ShareDownloadStyledAdapter extends ShareDownloadAdapter {

    public static final String tag3 = UtilsCommon.getTag(ShareDownloadStyledAdapter.class.getSimpleName());


    public final ShapeDrawable circleBackground;
    public final int iconTint;


    public ShareDownloadStyledAdapter(
        Context context, Integer primaryColor, Integer onPrimaryColor,
        OnItemClickListener onItemClickListener
    ) {
        super(context, onItemClickListener);

        // Fall back to the theme's primary colors

        if (primaryColor == null || onPrimaryColor == null) {
            primaryColor = MaterialColors.getColor(
                context, R.attr.colorPrimary, Color.RED
            );
            onPrimaryColor = MaterialColors.getColor(
                context, com.google.android.material.R.attr.colorOnPrimary, Color.WHITE
            );
        }

        // Unboxing is safe here: either both arguments were non-null, or both were just set from
        // the theme.
        this.iconTint = onPrimaryColor;

        // One oval is created per adapter and set as the background of each bound icon view,
        // tinted with the primary color.
        circleBackground = new ShapeDrawable(new OvalShape());
        circleBackground.setTint(primaryColor);
    }


    @Override
    public String getTitle() {
        return tag3;
    }


    @Override
    public void bindDownload(@NonNull ShareItemViewHolder holder) {
        holder.iconView.setImageResource(R.drawable.ic_download_arrow);
        AppHelpers.setImageTint(holder.iconView, iconTint);
        holder.iconView.setBackground(circleBackground);

        holder.labelView.setText(context.getString(R.string.download));
    }
}
