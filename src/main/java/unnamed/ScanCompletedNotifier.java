package unnamed;

import android.net.Uri;

import com.velvador.photostudio.utils.MediaFileScanner;
import com.velvador.stickers.utils.UtilsCommon;

/** On the listener's thread: reports the scanned file with its Uri, or the failure without one. */
public final class ScanCompletedNotifier implements Runnable {
    public final MediaFileScanner scanner;
    public final Uri uri;
    public final MediaFileScanner.OnScanCompletedListener listener;

    public ScanCompletedNotifier(MediaFileScanner scanner, Uri uri, MediaFileScanner.OnScanCompletedListener listener) {
        this.scanner = scanner;
        this.uri = uri;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (UtilsCommon.isEmpty(uri)) {
            listener.onScanFailed(scanner.file);
        } else {
            listener.onScanSucceeded(scanner.file, uri);
        }
    }
}
