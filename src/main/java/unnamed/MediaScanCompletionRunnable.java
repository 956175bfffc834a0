/*
 * Runnable that scans a media file through MediaFileScanner and, when a listener is given, posts a
 * ScanCompletedNotifier holding the scanner, the resulting Uri and the listener to a Handler on
 * the given Looper. The scan runs on the thread that calls run, while the notifier runs on the
 * looper's thread.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velvador.photostudio.utils.MediaFileScanner;

public final class MediaScanCompletionRunnable implements Runnable {

    public final MediaFileScanner scanner;
    public final MediaFileScanner.OnScanCompletedListener listener;
    public final Looper looper;

    public MediaScanCompletionRunnable(MediaFileScanner scanner,
                                       MediaFileScanner.OnScanCompletedListener listener,
                                       Looper looper) {
        this.scanner = scanner;
        this.listener = listener;
        this.looper = looper;
    }

    @Override
    public void run() {
        MediaFileScanner mediaFileScanner =
                scanner;
        MediaFileScanner.OnScanCompletedListener scanListener =
                listener;
        Looper scanLooper =
                looper;

        // The scan runs even when there is no listener; its Uri is then dropped.
        Uri scanFileForUri = mediaFileScanner.scanFileForUri();

        boolean scannerListenerPresent =
                scanListener != null;
        if (scannerListenerPresent) {
            // A new Handler is made on each run; a null looper makes the Handler constructor
            // throw.
            Handler listenerHandler =
                    new Handler(scanLooper);

            ScanCompletedNotifier callbackCommand =
                    new ScanCompletedNotifier(mediaFileScanner,
                            scanFileForUri,
                            scanListener);
            listenerHandler.post(callbackCommand);
        }
    }
}
