/*
 * Supplies ExoPlayer with a single shared factory that hands out one fresh AdtsExtractor per
 * request, so only ADTS streams are tried rather than a wider set of formats.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;

import java.util.Map;

public final class AdtsExtractorsFactory implements ExtractorsFactory {
    public static final AdtsExtractorsFactory INSTANCE = new AdtsExtractorsFactory();

    @Override
    public final Extractor[] createExtractors() {
        // Flag value 0 passes no extra options, and a new extractor instance is built on every
        // call.
        return new Extractor[]{new AdtsExtractor(0)};
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        // The URI-aware variant delegates to ExtractorsFactoryDefaults, passing this factory along
        // with the URI and the map it was given.
        return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
    }
}
