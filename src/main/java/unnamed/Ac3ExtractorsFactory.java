/*
 * Supplies ExoPlayer with exactly one AC-3 extractor per request, through a shared stateless
 * instance; the URI-aware overload passes this factory, the URI and the map on to
 * ExtractorsFactoryDefaults.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;

import java.util.Map;

/** Factory for ac3 extractors. */

public final class Ac3ExtractorsFactory implements ExtractorsFactory {

    public static final Ac3ExtractorsFactory INSTANCE = new Ac3ExtractorsFactory();

    @Override
    public final Extractor[] createExtractors() {
        // A new extractor is built on every call, so two callers never share extractor state.
        return new Extractor[]{new Ac3Extractor()};
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
    }

}
