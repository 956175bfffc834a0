/*
 * Rebuilds TrackSelectionOverrides from a Bundle. It reads the list stored under key "0", restores
 * each entry with TrackSelectionOverrideCreator, and defaults to an empty list when the key is
 * absent. Each override's track group is then mapped to the override in an immutable map.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverrides;
import com.google.android.exoplayer2.util.BundleableUtil;
import com.velvador.photostudio.utils.zzb;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.RegularImmutableMap;

import java.util.Arrays;
import java.util.List;

public final class TrackSelectionOverridesCreator implements Bundleable.Creator {
    public static final TrackSelectionOverridesCreator INSTANCE = new TrackSelectionOverridesCreator();

    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        final TrackSelectionOverrides emptyOverrides = TrackSelectionOverrides.o;
        final int emptyOverrideType = TrackSelectionOverrides.TrackSelectionOverride.o;
        final TrackSelectionOverrideCreator creator = TrackSelectionOverrideCreator.INSTANCE;
        // Integer.toString(0, 36) yields "0", the key the list is read from.
        final List list = BundleableUtil.b(creator, bundle.getParcelableArrayList(Integer.toString(0, 36)), ImmutableList.of());
        // Alternating key/value entries (track group, override) for the immutable map
        Object[] array = new Object[8];
        int n = 0;
        for (int index = 0; index < list.size(); ++index) {
            final TrackSelectionOverrides.TrackSelectionOverride trackSelectionOverride = (TrackSelectionOverrides.TrackSelectionOverride)list.get(index);
            final TrackGroup trackGroup = trackSelectionOverride.p;
            final int newSize = n + 1;
            final int requiredLength = newSize * 2;
            // The fifth override needs 10 slots, so the array is copied to the size
            // ImmutableCollection.Builder.a returns for old length 8 and required length 10.
            if (requiredLength > array.length) {
                array = Arrays.copyOf(array, ImmutableCollection.Builder.a(array.length, requiredLength));
            }
            zzb.t(trackGroup, trackSelectionOverride);
            // Pair i occupies slots 2i and 2i+1; for example, the third override lands at indices
            // 4 and 5.
            array[n * 2] = trackGroup;
            array[n * 2 + 1] = trackSelectionOverride;
            n = newSize;
        }
        // n counts the pairs written, so an empty list yields a map with no entries.
        return new TrackSelectionOverrides(RegularImmutableMap.create(n, array));
    }
}
