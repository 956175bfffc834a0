/*
 * Glide decoder that reads only an image file's dimensions and returns the filled
 * BitmapFactory.Options instead of pixels.
 */
package com.velvador.photostudio.utils.glide;

import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;
import java.io.IOException;

public class SizeModel$BitmapSizeDecoder implements ResourceDecoder<File, BitmapFactory.Options> {

        @Override
        public boolean handles(File source, Options options) throws IOException {
            return true;
        }

        @Override
        public Resource<BitmapFactory.Options> decode(File source, int width, int height, Options options) throws IOException {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, BitmapFactory parses only the header and fills outWidth
            // and outHeight without allocating a bitmap. decodeFile then returns null, so its
            // result is ignored, and the requested width and height play no part.
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(source.getAbsolutePath(), opts);
            return new SimpleResource<>(opts);
        }
    }
