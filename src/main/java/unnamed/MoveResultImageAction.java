/*
 * Kotlin Function0 that moves the processed image from the event's local URI path to the output
 * URI path. On success it returns an OK StatedData with a rebuilt event; on any failure it returns
 * an ERROR StatedData holding the throwable.
 */
package unnamed;

import android.net.Uri;

import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.exceptions.CouldNotOpenImageException;
import com.velvador.photostudio.livedata.StatedData;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class MoveResultImageAction implements Function0<StatedData> {
    public final ProcessingResultEvent event;
    public final Uri outputUri;

    public MoveResultImageAction(ProcessingResultEvent processingResultEvent, Uri uri) {
        this.event = processingResultEvent;
        this.outputUri = uri;
    }

    @Override
    public final StatedData invoke() {
        StatedData statedData;
        ProcessingResultEvent processingResultEvent = event;
        Uri uri = outputUri;
        String tag = ResultActivity.TAG;
        try {
            // File.renameTo reports failure by returning false, not by throwing, for example when
            // the move crosses filesystems. The false result is turned into
            // CouldNotOpenImageException so that it reaches the ERROR branch.
            if (!new File(processingResultEvent.localUri.getPath()).renameTo(new File(uri.getPath()))) {
                throw new CouldNotOpenImageException();
            }
            // The rebuilt event copies every field of the old one except that the output uri is
            // passed where the old local URI stood, so later readers see the moved file.
            statedData = new StatedData(StatedData.State.OK, new ProcessingResultEvent(processingResultEvent.sessionId, processingResultEvent.kind, uri, processingResultEvent.remoteUri, processingResultEvent.trackingInfo, processingResultEvent.steps, processingResultEvent.mode), null, null, null);
        } catch (Throwable th) {
            // Catching Throwable also covers a null getPath, because passing null to the File
            // constructor throws NullPointerException.
            statedData = new StatedData(StatedData.State.ERROR, null, th, null, null);
        }
        return statedData;
    }
}
