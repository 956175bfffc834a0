package unnamed;

import android.net.Uri;

import com.velvador.photostudio.activities.PostprocessingActivity;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * Background check before a post effect is applied: true when the main result file is still
 * there, null once another effect was chosen (the session id changed).
 */
public final class PostEffectFileCheckCallback implements Function0<Boolean> {
    public final PostprocessingActivity activity;
    public final double sessionId;
    public final Uri uri;

    public PostEffectFileCheckCallback(PostprocessingActivity activity, double sessionId, Uri uri) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.uri = uri;
    }

    @Override
    public Boolean invoke() {
        if (sessionId != activity.mSessionId) return null;
        return uri != null && uri.getPath() != null && new File(uri.getPath()).isFile();
    }
}
