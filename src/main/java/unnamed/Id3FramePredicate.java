/*
 * A stateless frame filter shared through a single instance. It accepts two fixed four-value frame
 * IDs. For ID3 major version 2, only the first three values of either ID must match and frameId3
 * is ignored.
 */
package unnamed;

import com.google.android.exoplayer2.metadata.id3.Id3Decoder;

public final class Id3FramePredicate implements Id3Decoder.FramePredicate {
    public static final Id3FramePredicate instance = new Id3FramePredicate();

    @Override
    public final boolean a(int id3MajorVersion, int frameId0, int frameId1, int frameId2, int frameId3) {
        return (frameId0 == 67 && frameId1 == 79 && frameId2 == 77 && (frameId3 == 77 || id3MajorVersion == 2))
                || (frameId0 == 77 && frameId1 == 76 && frameId2 == 76 && (frameId3 == 84 || id3MajorVersion == 2));
    }

}
