/*
 * Writes a Remote Config container to the storage client's file as the container's toString text,
 * encoded as UTF-8 bytes. The Callable result is always null, and any IOException from opening or
 * writing is thrown to the caller.
 */
package unnamed;

import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigStorageClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class ConfigWriteCallable implements Callable {
    public final ConfigCacheClient cacheClient;
    public final ConfigContainer container;

    public ConfigWriteCallable(final ConfigCacheClient cacheClient, final ConfigContainer container) {
        this.cacheClient = cacheClient;
        this.container = container;
    }

    @Override
    public final Object call() throws IOException {
        final ConfigCacheClient cacheClient = this.cacheClient;
        final ConfigContainer container = this.container;
        final ConfigStorageClient d = cacheClient.d;
        // Locking on the storage client serializes this write with any other code that
        // synchronizes on the same object. Mode 0 replaces the existing file content instead of
        // appending to it.
        synchronized (d) {
            final FileOutputStream openFileOutput = d.b.openFileOutput(d.c, 0);
            try {
                openFileOutput.write(container.toString().getBytes("UTF-8"));
            }
            finally {
                openFileOutput.close();
            }
        }
        return null;
    }
}
