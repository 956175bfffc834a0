package com.velvador.photostudio.utils.glide;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops images to a circle (avatars).
 */
public class CircleTransform extends CircleCrop {
}
