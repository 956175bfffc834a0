package com.velvador.photostudio.utils.glide;

import android.widget.ImageView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

/**
 * A target on an ImageView used to read the Glide request that view holds (getRequest).
 */
public class GetRequestTarget extends DrawableImageViewTarget {
    public GetRequestTarget(ImageView view) {
        super(view);
    }
}
