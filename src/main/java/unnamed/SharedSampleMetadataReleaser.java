/*
 * Stateless consumer, shared through INSTANCE, that casts each accepted object to
 * SampleQueue.SharedSampleMetadata and calls release on its b field.
 */
package unnamed;

import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.util.Consumer;

public final class SharedSampleMetadataReleaser implements Consumer {
    public static final SharedSampleMetadataReleaser INSTANCE = new SharedSampleMetadataReleaser();

    @Override // com.google.android.exoplayer2.util.Consumer
    public final void accept(Object obj) {
        ((SampleQueue.SharedSampleMetadata) obj).b.release();
    }
}
