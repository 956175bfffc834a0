/*
 * Adapter for the photo chooser's no-permission row; it hands LayoutAdapter the no-permission
 * layout, the android.R.id.button1 view id and the given click listener.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class PhotoChooserPermissionItemAdapter extends LayoutAdapter {
    private static final String TAG = UtilsCommon.getTag(PhotoChooserPermissionItemAdapter.class.getSimpleName());

    public PhotoChooserPermissionItemAdapter(Context context, OnItemClickListener listener) {
        super(context, R.layout.photo_chooser_no_permission_item, android.R.id.button1, listener);
    }
}
