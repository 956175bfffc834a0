/*
 * Static no-op operations for a DrmSessionManager. Acquiring a session ignores every argument and
 * returns the shared EmptyDrmSessionReference, while prepare and release do nothing.
 */
package unnamed;

import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;

public final class NoOpDrmSessionManagerHelper {
    /**
     * Every call returns the same reference instance, so callers get no distinct session per
     * format or looper.
     */
    public static DrmSessionManager.DrmSessionReference acquireEmptySession(
            DrmSessionManager drmSessionManager,
            Looper playbackLooper,
            DrmSessionEventListener.EventDispatcher eventDispatcher,
            Format format) {
        int i = DrmSessionManager.DrmSessionReference.a;
        return EmptyDrmSessionReference.INSTANCE;
    }

    public static void prepare(DrmSessionManager proxy) {
    }

    public static void release(DrmSessionManager proxy) {
    }
}
