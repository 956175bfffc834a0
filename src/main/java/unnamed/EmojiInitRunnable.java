/*
 * Background task that loads emoji metadata for EmojiCompat. It builds a config from the loader's
 * field via Maths.C and gives the thread pool to the font-request metadata loader. It then starts
 * the load with a callback that wraps the loader, the caller's callback and the pool. Any failure,
 * including a missing config, is reported to the callback and shuts the pool down.
 */
package unnamed;

import Jama.util.Maths;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.emoji2.text.EmojiCompatInitializer$BackgroundDefaultLoader$1;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

public final class EmojiInitRunnable implements Runnable {
    public final EmojiCompat.MetadataRepoLoaderCallback callback;
    public final ThreadPoolExecutor executor;
    public final EmojiCompatInitializer.BackgroundDefaultLoader loader;

    public EmojiInitRunnable(EmojiCompatInitializer.BackgroundDefaultLoader backgroundDefaultLoader, EmojiCompat.MetadataRepoLoaderCallback metadataRepoLoaderCallback, ThreadPoolExecutor threadPoolExecutor) {
        this.loader = backgroundDefaultLoader;
        this.callback = metadataRepoLoaderCallback;
        this.executor = threadPoolExecutor;
    }

    @Override
    public final void run() {
        EmojiCompatInitializer.BackgroundDefaultLoader backgroundDefaultLoader = this.loader;
        EmojiCompat.MetadataRepoLoaderCallback metadataRepoLoaderCallback = this.callback;
        ThreadPoolExecutor threadPoolExecutor = this.executor;
        Objects.requireNonNull(backgroundDefaultLoader);
        try {
            EmojiCompat.Config config = Maths.C(backgroundDefaultLoader.a);
            if (config != null) {
                // The cast assumes the config's loader is font-request based; any other kind
                // throws and takes the failure path below.
                FontRequestEmojiCompatConfig.FontRequestMetadataLoader fontRequestMetadataLoader = (FontRequestEmojiCompatConfig.FontRequestMetadataLoader) config.a;
                // The executor is written while holding the lock on d, so the write is ordered
                // with other code that synchronizes on the same object.
                synchronized (fontRequestMetadataLoader.d) {
                    fontRequestMetadataLoader.f = threadPoolExecutor;
                }
                config.a.load(new EmojiCompatInitializer$BackgroundDefaultLoader$1(backgroundDefaultLoader, metadataRepoLoaderCallback, threadPoolExecutor));
                return;
            }
            // A null config becomes an exception so it follows the same failure route as any other
            // error.
            throw new RuntimeException("EmojiCompat font provider not available on this device.");
        } catch (Throwable throwable) {
            metadataRepoLoaderCallback.onFailed(throwable);
            // The pool is shut down only on failure; on success it stays open for the load started
            // above.
            threadPoolExecutor.shutdown();
        }
    }
}
