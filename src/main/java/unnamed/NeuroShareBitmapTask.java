package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import kotlin.jvm.functions.Function0;

/**
 * Background part of sharing a draggable neuro portrait layout: the rendered bitmap is written as
 * a JPEG into the cache directory and becomes an image result. Null when writing fails.
 */
public final class NeuroShareBitmapTask implements Function0<ProcessingResultEvent> {
    public final Context context;
    public final Bitmap bitmap;

    public NeuroShareBitmapTask(Context context, Bitmap bitmap) {
        this.context = context.getApplicationContext();
        this.bitmap = bitmap;
    }

    @Override
    public ProcessingResultEvent invoke() {
        FileOutputStream out = null;
        try {
            File file = new File(UtilsCommon.getCacheDirectory(context),
                    "neuro_portrait_" + System.currentTimeMillis() + ".jpg");
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.flush();
            return new ProcessingResultEvent(BaseEvent.nextRandom(), ProcessingResultEvent.Kind.IMAGE,
                    Uri.fromFile(file), null, UUID.randomUUID().toString(),
                    new ArrayList<CompositionStep>(0), 0);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, context);
            return null;
        } finally {
            UtilsCommon.closeQuietly(out);
            bitmap.recycle();
        }
    }
}
