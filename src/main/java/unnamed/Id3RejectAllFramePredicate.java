/*
 * ID3 frame predicate, shared through INSTANCE, whose a returns false for every frame id, version
 * and flag combination, so a decoder using it decodes no frames.
 */
package unnamed;

import com.google.android.exoplayer2.metadata.id3.Id3Decoder;

public final class Id3RejectAllFramePredicate
        implements Id3Decoder.FramePredicate {

    public static final Id3RejectAllFramePredicate INSTANCE =
            new Id3RejectAllFramePredicate();

    public Id3RejectAllFramePredicate() {}

    @Override
    public boolean a(int id, int version, int flags, int personalStats, int instanceType) {
        int decoderValue =
                Id3Decoder.a;
        return false;
    }
}
