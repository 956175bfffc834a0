package unnamed;

import android.net.Uri;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * Returns the URI only when its path is not an existing regular file, otherwise null.
 */
public final class MissingFileFunction implements Function0 {
    public final Uri uri;

    public MissingFileFunction(final Uri uri) {
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        final Uri uri = this.uri;
        if (!new File(uri.getPath()).isFile()) {
            return uri;
        }
        return null;
    }
}
