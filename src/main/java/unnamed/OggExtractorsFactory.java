/*
 * ExtractorsFactory that only ever yields an Ogg extractor. Method a builds the array, and b
 * passes the uri and map to ExtractorsFactoryDefaults.createExtractors together with this factory.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;

import java.util.Map;

public final class OggExtractorsFactory implements ExtractorsFactory {

    public static final OggExtractorsFactory INSTANCE = new OggExtractorsFactory();

    @Override
    public final Extractor[] a() {
        // Each call returns a new one-element array holding a new OggExtractor, so no extractor
        // instance is shared between calls.
        return new Extractor[]{new OggExtractor()};
    }

    @Override
    public Extractor[] b(Uri uri, Map map) {
        return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
    }
}
