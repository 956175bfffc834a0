/*
 * Divider row for the photo chooser whose text comes from a Type naming the section of recents
 * (gallery, face or web). It builds on LayoutAdapter with the divider layout, and the constructor
 * sets its visibility from the given flag.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class RecentGalleryDividerAdapter extends LayoutAdapter {
    public static final String TAG = UtilsCommon.makeTag(RecentGalleryDividerAdapter.class.getSimpleName());
    //-----------------------------------------------------------------------------
    public final Type type;

    public RecentGalleryDividerAdapter(Context context, Type type, boolean visible) {
        super(context, R.layout.photo_chooser_recent_gallery_divider, null);
        //-------------------------------------------------------------------------
        this.type = type;
        setVisible(visible);
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onBindViewHolder(LayoutAdapterHolder holder, int position, List<Object> payloads) {
        LayoutAdapterHolder h = (LayoutAdapterHolder) holder;
        super.onBindViewHolder(h, position, payloads);

        // The divider layout's root view is the TextView; the text is set on every bind because
        // holders are reused.
        TextView textView = (TextView) h.itemView;
        textView.setText(type.title);
    }

    public enum Type {
        /**
         * Each constant holds the string resource id of its heading.
         */
        GALLERY(R.string.photo_chooser_recent_gallery), FACE(R.string.photo_chooser_recent_gallery_face), WEB(R.string.photo_chooser_recent_web);
        public final int title;

        Type(int title) {
            this.title = title;
        }
    }
}
