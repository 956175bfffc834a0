/*
 * Holds one deprecated static method, notifyVideoFormatChanged, whose call leaves the listener and
 * format untouched.
 */
package unnamed;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public final class VideoEventHelper {

    @Deprecated
    public static void notifyVideoFormatChanged(
            final VideoRendererEventListener listener, final Format format) {

    }
}
