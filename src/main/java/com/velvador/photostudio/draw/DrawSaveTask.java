/*
 * Renders the drawing fragment's current brush painter on a background thread into a temporary
 * file. The result is an mp4 clip when video is true; otherwise it is a JPEG of the result image
 * with the painter strokes drawn over it, cropped to the painter's clip rectangle when clipping is
 * on. Encoder progress flows through progressCallback and publishProgress to the fragment's
 * playback progress. The fragment is held weakly, and onPostExecute either stores the saved uri on
 * it and finishes with that uri, or shows the recorded error. When Settings asks for draw info, a
 * clip is also encoded and uploaded for analytics.
 */
package com.velvador.photostudio.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ResultDraw;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.controls.ClipPainter;
import com.velvador.stickers.gif.EncodeAndMux;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class DrawSaveTask extends AsyncTask<Void, Integer, Uri> {
    /**
     * Held weakly so a running save does not keep a closed fragment alive; every callback returns
     * early when the fragment is gone or inactive.
     */
    public final WeakReference<ResultDrawFragment> fragmentRef;

    /**
     * Set by doInBackground on failure, and shown by onPostExecute only when no uri was produced.
     */
    @Nullable
    public Throwable error;

    public final boolean video;
    /**
     * Lets the encoder report progress into onProgressUpdate and check whether this task was
     * cancelled.
     */
    public final EncodeAndMux.ProgressCallback progressCallback = new EncodeAndMux.ProgressCallback() {
        @Override
        public void onProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        public boolean isCancelled() {
            return DrawSaveTask.this.isCancelled();
        }
    };

    public DrawSaveTask(@NonNull ResultDrawFragment fragment, boolean video) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.video = video;
    }

    @Nullable
    @Override
    public Uri doInBackground(Void... params){
        final ResultDrawFragment fragment = fragmentRef.get();
        // Returns null with no error set.
        if (fragment == null || UtilsCommon.isFragmentInactive(fragment)) return null;
        Uri savedUri = null;
        final Context context = fragment.getContext();
        FutureTarget<Bitmap> futureTarget = null;
        try {
            final ClipPainter painter = new ClipPainter(fragment.mCurrentPainter);
            // A painter without actions saves nothing; the null uri and null error make
            // onPostExecute only reset progress and unlock the frame.
            if (painter.hasActions()) {
                if (!painter.hasBitmap()) {
                    // Blocks this background thread until Glide loads the original image, which
                    // becomes the painter's bitmap when it has none.
                    painter.bitmap = (Bitmap) fragment.mResultDraw.getOriginalRequestBuilder(fragment.requireContext(),
                            fragment.matrixTransformation).submit().get();
                }
                // Kept in futureTarget so the Glide request can be cleared on success and on
                // failure.
                futureTarget = fragment.mResultDraw.getResultRequestBuilder(context).submit();
                final Bitmap bmp = futureTarget.get();
                if (video) {
                    // сохраняем видосок с текущим состоянием кисти
                    final File output = new File(UtilsCommon.getTempDir(context), "clip.mp4");
                    new EncodeAndMux().encodePainter(painter, 0, bmp, output.getAbsolutePath(), null, progressCallback);
                    Glide.with(fragment).clear(futureTarget);
                    savedUri = Uri.fromFile(output);
                    if (Settings.isNeedDrawInfo(context)) {
                        uploadDrawInfo(context, fragment.mResultDraw, savedUri);
                    }
                } else {
                    // In photo mode the draw-info clip is optional: its failures are printed and
                    // swallowed, so the JPEG save still runs.
                    if (Settings.isNeedDrawInfo(context)) {
                        try {
                            final File output = new File(UtilsCommon.getTempDir(context), "clip.mp4");
                            new EncodeAndMux().encodePainter(painter, 0, bmp, output.getAbsolutePath(), null, progressCallback);
                            uploadDrawInfo(context, fragment.mResultDraw, Uri.fromFile(output));
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                    // сохраняем картинку с текущим состоянием кисти
                    final RectF dstClip;
                    // The clip rectangle holds fractions of the image size, as the multiplications
                    // below show.
                    if (painter.clipEnabled) {
                        dstClip = painter.clipRect;
                    } else {
                        dstClip = null;
                    }
                    final int width = bmp.getWidth();
                    final int height = bmp.getHeight();
                    // Example: a 1000x800 result with clip left 0.1, top 0.2, right 0.6, bottom
                    // 0.7 gives a 500x400 output; RGB_565 on low-memory devices uses 2 bytes a
                    // pixel instead of 4.
                    final Bitmap output = Bitmap.createBitmap(
                            dstClip == null ? width : (int) (width * dstClip.width()),
                            dstClip == null ? height : (int) (height * dstClip.height()),
                            UtilsCommon.isLowMemoryDevice(context) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(output);
                    final RectF bmpDstRect = new RectF(0, 0, width, height);
                    // In that example this shifts the full image by (-100, -160), so the clipped
                    // region lands at the output's origin.
                    if (dstClip != null) bmpDstRect.offset(
                            -dstClip.left * width, -dstClip.top * height);
                    canvas.drawBitmap(bmp, null, bmpDstRect,
                            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
                    // Released only after drawBitmap, since Glide may reuse the bitmap once the
                    // target is cleared.
                    Glide.with(fragment).clear(futureTarget);
                    final Matrix matrix = new Matrix();
                    // Maps the painter's unit coordinates onto the placed image: in the example,
                    // scaling by 1000x800 and then translating by (-100, -160) takes (0.1, 0.2) to
                    // (0, 0).
                    matrix.postScale(bmpDstRect.width(), bmpDstRect.height());
                    matrix.postTranslate(bmpDstRect.left, bmpDstRect.top);
                    painter.draw(canvas, matrix, matrix, matrix);
                    FileOutputStream outputStream = null;
                    try {
                        final File file = new File(UtilsCommon.getTempDir(context), "clip.jpg");
                        outputStream = new FileOutputStream(file);
                        // Saves at JPEG quality 80; the finally block closes the stream and
                        // recycles the bitmap even if compressing throws.
                        output.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                        savedUri = Uri.fromFile(file);
                    } finally {
                        UtilsCommon.closeSafe(outputStream);
                        output.recycle();
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // Any failure leaves savedUri null unless it was already set, and records the error
            // for onPostExecute.
            error = throwable;
            if (futureTarget != null) Glide.with(context).clear(futureTarget);
        }
        return savedUri;
    }

    /**
     * Uploads the given file, then logs an analytics draw-info event with the template id, the
     * uploaded and source file names, and the result's tracking info; every failure is logged and
     * swallowed, so saving is not affected.
     */
    public final void uploadDrawInfo(Context context, ResultDraw resultDraw, Uri uriToUpload) {
        try {
            final Uri uri = CacheAndUpload.uploadFile(context, null, uriToUpload, null,
                    AnalyticsEvent.ProcessingStage.Upload_1).uri;
            final String toname = Utils.getTruncatedLastSegment(uri);
            // Expects the first pending model to be a CropNRotateModel; an empty list or another
            // type throws into the catch below.
            final Uri remoteUri = ((CropNRotateModel) resultDraw.result.getPendingModels().get(0)).uriPair.getRemoteUri();
            final String fromname = Utils.getTruncatedLastSegment(remoteUri);
            final String resultInfo = resultDraw.result.trackingInfo;
            final String drawInfo = "Draw info:\n render " + uri + " -> " + toname
                    + "\n src " + remoteUri + " -> " + fromname
                    + "\n result " + resultDraw.result.remoteUri + " -> " + resultInfo;
            AnalyticsEvent.logDrawInfo(context, resultDraw.templateModel.id, toname,
                    true, fromname, resultInfo);
        } catch (Throwable throwable) {
            Log.w(ResultDrawFragment.TAG, "upload failed", throwable);
            throwable.printStackTrace();
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        final ResultDrawFragment fragment = fragmentRef.get();
        // Only the first value is used, and an empty array is ignored.
        if (fragment == null || UtilsCommon.isFragmentInactive(fragment) || UtilsCommon.isArrayEmpty(values)) return;
        fragment.setPlaybackProgress(values[0].intValue());
    }

    @Override
    public void onPostExecute(@Nullable Uri uri) {
        final ResultDrawFragment fragment = fragmentRef.get();
        if (fragment == null || UtilsCommon.isFragmentInactive(fragment)) return;
        final Throwable error = this.error;
        final boolean video = this.video;
        // Progress is reset with null whatever the outcome.
        fragment.setPlaybackProgress(null);
        // A non-empty uri wins over any error; with neither, only the progress reset and the
        // unlock run.
        if (!UtilsCommon.isUriEmpty(uri)) {
            if (video) {
                fragment.mSavedVideoUriString = uri.toString();
            } else {
                fragment.mSavedPhotoUriString = uri.toString();
            }
            fragment.finishWithResult(video);
        } else if (error != null) {
            AppHelpers.showError(fragment.requireContext(), ResultDrawFragment.TAG, error);
        }
        // Runs after success, after an error, and after an empty result alike.
        fragment.setLockFrame(false, 1);
    }
}
