/*
 * Reads only the image header from an InputStream and returns the filled BitmapFactory.Options,
 * matching the file-based size decoder.
 */
package com.velvador.photostudio.utils.glide;

import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;

public class SizeModel$InputStreamSizeDecoder implements ResourceDecoder<InputStream, BitmapFactory.Options> {

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        return true;
    }

    @Override
    public Resource<BitmapFactory.Options> decode(InputStream source, int width, int height, Options options) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        // Bounds-only decode: outWidth and outHeight get set and no bitmap is allocated. The null
        // return value is dropped, and no padding rect is needed.
        BitmapFactory.decodeStream(source, null, opts);
        return new SimpleResource<>(opts);
    }
}
