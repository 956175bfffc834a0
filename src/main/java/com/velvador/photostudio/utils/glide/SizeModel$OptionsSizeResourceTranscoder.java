/*
 * Turns the bounds-only BitmapFactory.Options from the size decoders into a Size holding the
 * image's width and height.
 */
package com.velvador.photostudio.utils.glide;

import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.velvador.stickers.models.Size;

public class SizeModel$OptionsSizeResourceTranscoder implements ResourceTranscoder<BitmapFactory.Options, Size> {

        @Override
        public Resource<Size> transcode(Resource<BitmapFactory.Options> toTranscode, Options options) {
            final BitmapFactory.Options option = toTranscode.get();

            // If the header could not be decoded, BitmapFactory sets these fields to -1, and the
            // Size carries those -1 values.
            Size size = new Size(option.outWidth, option.outHeight);

            return new SimpleResource<>(size);
        }
    }
