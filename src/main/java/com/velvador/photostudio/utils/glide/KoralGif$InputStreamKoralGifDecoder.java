/*
 * A Glide resource decoder that turns a GIF input stream into an animated GifDrawable from the
 * stickers library, wrapped in KoralGif$KoralGifDrawableResource so Glide can size and recycle it.
 */
package com.velvador.photostudio.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.ImageHeaderParserUtils;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.velvador.stickers.gif.GifDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class KoralGif$InputStreamKoralGifDecoder implements ResourceDecoder<InputStream, GifDrawable> {

    public final Context context;
    public final List<ImageHeaderParser> parsers;
    public final ArrayPool arrayPool;

    public KoralGif$InputStreamKoralGifDecoder(final Context context, final List<ImageHeaderParser> parsers, final ArrayPool arrayPool) {
        this.context = context;
        this.parsers = parsers;
        this.arrayPool = arrayPool;
    }

    @Override
    public boolean handles(final InputStream in, final Options options) throws IOException {
        // Declines when GIF animation is disabled in the options, which leaves the stream to other
        // decoders. Otherwise the header parsers must report GIF.
        return !options.get(GifOptions.DISABLE_ANIMATION) && ImageHeaderParserUtils.getType(parsers, in, arrayPool) == ImageHeaderParser.ImageType.GIF;
    }

    @Override
    public Resource<GifDrawable> decode(final InputStream in, final int width, final int height, final Options options) throws IOException {
        // Reads the whole stream into memory in 1 KB chunks, because GifDrawable is built from a
        // byte array. The requested width and height are not used.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int byteRead;
        while ((byteRead = in.read(b)) != -1) {
            bo.write(b, 0, byteRead);
        }
        return new KoralGif$KoralGifDrawableResource(new GifDrawable(context, bo.toByteArray()));
    }
}
