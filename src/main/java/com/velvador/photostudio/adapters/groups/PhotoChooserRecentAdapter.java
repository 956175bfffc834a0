/*
 * Recent-items adapter that forwards its context, lifecycle owner, saved state and both listeners
 * to RecentBaseAdapter, and changes only the view type.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;

import com.velvador.photostudio.adapters.MultiChoiceController;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudiopro.R;

public class PhotoChooserRecentAdapter extends RecentBaseAdapter {
    public PhotoChooserRecentAdapter(Context context,
                                     LifecycleOwner lifecycleOwner,
                                     Bundle savedInstanceState,
                                     OnItemClickListener itemClickListener,
                                     MultiChoiceController.OnMultiChoiceListener choiceListener) {
        super(context, lifecycleOwner, savedInstanceState, itemClickListener, choiceListener);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same view type, the image item layout id, so all recent items
        // share one holder type and recycle into each other.
        return R.layout.photo_chooser_image_item;
    }
}
