/*
 * Renders a sticker collage to an image file on the service's worker thread and reports the
 * outcome through EventBus. onHandleIntent reads the output path, an optional size strategy and
 * the collage bundle from the intent. It then hands them to processCollage with a callback that
 * turns results, errors and progress into events carrying the original extras. processCollage
 * sizes the layout from the background image, has buildStickerDrawables turn each sticker bundle
 * into a drawable with a shared image loader, and passes everything to ProcessorWrapper.process,
 * which writes the file. A run ended by an InterruptedException deletes the file and reports
 * nothing, while any other failure goes to onError.
 */
package com.velvador.stickers.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.stickers.controls.CroppedImageStickerDrawable;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.WatermarkStickerDrawable;
import com.velvador.stickers.events.ResultErrorEvent;
import com.velvador.stickers.events.ResultEvent;
import com.velvador.stickers.events.ResultProgressEvent;
import com.velvador.stickers.frames.CollageFrame;
import com.velvador.stickers.frames.FrameSource;
import com.velvador.stickers.models.ClipParams;
import com.velvador.stickers.models.Collage;
import com.velvador.stickers.models.ExifData;
import com.velvador.stickers.models.Layout;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.models.TargetSizeStrategy;
import com.velvador.stickers.processor.ProcessorWrapper;
import com.velvador.stickers.utils.BitmapUtils;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.RemoteResources;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ResultProcessorService extends InterruptibleIntentService {
    public ResultProcessorService() {
        super("ResultProcessorService");
    }

    public static final int DEFAULT_ID = 0;

    /**
     * Called once per queued start request on the HandlerThread owned by
     * InterruptibleIntentService, so the blocking loads below run off the main thread.
     */
    @Override
    public void onHandleIntent(final Intent intent) {
        // A null intent is logged and dropped without posting any event, so no subscriber hears
        // about it.
        if (intent == null) {
            Log.wtf("ResultProcessor", "intent is null");
            return;
        }
        UtilsCommon.prepareIntent(this, intent);

        final String path =  intent.getStringExtra("com.velvador.stickers.service.ResultProcessorService.path");
        final Bundle extras = intent.getExtras();
        // Without the strategy extra, TargetSizeStrategy.DEFAULT decides the output layout.
        final TargetSizeStrategy strategy = extras.containsKey("com.velvador.stickers.service.ResultProcessorService.target_size_strategy") ?
                (TargetSizeStrategy) extras.getParcelable("com.velvador.stickers.service.ResultProcessorService.target_size_strategy") : TargetSizeStrategy.DEFAULT;
        // A null path and an empty path fail the same way: no rendering is attempted, and a
        // ResultErrorEvent carrying an IllegalStateException is posted instead.
        if (path != null && path.length() > 0) {
            final Bundle collageParams = extras.getBundle("EXTRA_COLLAGE");
            processCollage(getApplicationContext(), collageParams, path, strategy, new ProgressCallback() {
                @Override
                public void onResult(Collage collage, String path, ExifData exifData) {
                    // The sticky progress event is cleared before the result is posted, so a
                    // subscriber that registers later won't receive a leftover progress event.
                    EventBus.getDefault().removeStickyEvent(ResultProgressEvent.class);
                    // Every event carries the intent's full extras, so subscribers can tell which
                    // request it belongs to.
                    EventBus.getDefault().post(new ResultEvent(extras, path, null));
                }

                @Override
                public void onError(Collage collage, Throwable e) {
                    EventBus.getDefault().post(new ResultErrorEvent(extras, e));
                }

                @Override
                public void onProgress(Collage collage, int percent) {
                    EventBus.getDefault().post(new ResultProgressEvent(extras, percent, null, path));
                }
            });
        } else {
            Log.e("ResultProcessor", "Process failed: path=" + path);
            IllegalStateException illegalStateException = new IllegalStateException("Can't find two images object");
            EventBus.getDefault().post(new ResultErrorEvent(extras, illegalStateException));
        }
    }

    /**
     * Renders synchronously on the calling thread and reports through progressCallback: onResult
     * once on success, onError for any other failure, and nothing when an InterruptedException
     * ends the run. collageParams must hold image_uri and may hold stickers, collage_frame,
     * clip_params and image_adjust. A null collageParams fails inside the try and becomes onError.
     */
    public static void processCollage(final Context context, final Bundle collageParams,
                                      final String path, final TargetSizeStrategy targetSizeStrategy,
                                      final ProgressCallback progressCallback){
        final Collage collage = new Collage();
        try {
            Utils.checkCurrentThreadInterrupted();
            final int defHeight = UtilsCommon.getDefaultResultSize(context);
            final Layout layout;
            Uri imageUri = collageParams.getParcelable("image_uri");
            // The strategy derives the output layout from the background image and the default
            // result size. That same default size later bounds how large sticker images are
            // decoded.
            layout = targetSizeStrategy.getLayout(context, imageUri, defHeight);
            collage.setLayout(layout);
            collage.setBackgroundUri(imageUri);
            ArrayList<StickerDrawable> stickerDrawables = buildStickerDrawables(context, collageParams, collage);
            // start is taken after the stickers are built, so the logged render time covers
            // ProcessorWrapper.process but not sticker decoding.
            final long start = System.currentTimeMillis();
            final ExifData exifData = ProcessorWrapper.process(context, defHeight,
                    path, collage, progressCallback, stickerDrawables);
            collage.setResultPath(path);
            // A collage that already has a creation time only has its time increased; otherwise
            // the current time becomes its creation time.
            if (collage.getCreateTime() > 0) {
                collage.increaseTime();
            } else {
                collage.setCreateTime(System.currentTimeMillis());
            }
            // onResult runs before the size logging below, and that logging swallows its own
            // failures, so they can never turn into onError.
            progressCallback.onResult(collage, path, exifData);
            try {
                Size size = BitmapUtils.getImageSize(path);
                // Megapixels of the written file: for example, 4000 x 3000 gives 12,000,000 /
                // 1,000,000 = 12.0, logged as "12.0 MP".
                float m = (float) (size.height * size.width) / 1000000f;
                String format = String.format(Locale.US,"%.1f MP", m);
                AppHelpers.logResultRenderTime(context, format, System.currentTimeMillis() - start);
            } catch (Exception ignored) {
            }
        } catch (InterruptedException ex) {
            // A cancelled run removes whatever was written at path and skips both callbacks, so
            // listeners get neither a result nor an error.
            new File(path).delete();
        } catch (Throwable e) {
            e.printStackTrace();
            progressCallback.onError(collage, e);
        }
    }

    /**
     * Reads the optional collage frame, clip parameters, image adjustment and sticker list from
     * sourceData, and stores the first three on collage. It returns the stickers that will be
     * drawn. collage must already have a layout, because its clip parameters are set here.
     */
    public static ArrayList<StickerDrawable> buildStickerDrawables(final Context context, final Bundle sourceData,
                                                                   final Collage collage) throws InterruptedException {
        final int defHeight = UtilsCommon.getDefaultResultSize(context);
        // The first pass only counts image-like stickers, to decide whether a loader is needed and
        // how large each image may be. A bundle whose kind can't be read is skipped with a stack
        // trace.
        int imageStickerCount = 0;
        ArrayList<Bundle> stickers = sourceData.getParcelableArrayList("stickers");
        if (stickers != null) {
            for (Bundle data:stickers) {
                try {
                    StickerKind kind = data.getParcelable(StickerKind.EXTRA);
                    if (kind == StickerKind.Image ||
                            kind == StickerKind.MutableClipImage ||
                            kind == StickerKind.CroppedImage ||
                            kind == StickerKind.Watermark) {
                        imageStickerCount++;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        // With no image-like stickers the loader stays null, and the frame and every sticker are
        // built with a null loader.
        final boolean loadBitmaps = imageStickerCount > 0;
        IAsyncImageLoader loader = null;
        if (loadBitmaps) {
            // The decode size is the larger of half the screen size and calcImageSize's value for
            // this many image stickers, capped at 3840. For example, with screenSize 1080 and
            // calcImageSize returning 2000, max(540, 2000) = 2000. If calcImageSize returned 5000,
            // the cap would give 3840.
            final int targetSize = Math.min(3840, Math.max(DisplayDimension.screenSize / 2, BitmapUtils.calcImageSize(defHeight, imageStickerCount)));
            // Every load is synchronous: Glide's submit().get() blocks this worker thread until
            // the bitmap arrives, and the stickers are built one after another.
            loader = new IAsyncImageLoader() {
                @Override
                public void loadImage(Uri uri, StickerDrawable sticker, OnLoaded onLoaded) {
                    // Hidden watermarks return without calling onLoaded, so they never receive a
                    // bitmap.
                    if (sticker instanceof WatermarkStickerDrawable) {
                        if (((WatermarkStickerDrawable) sticker).isHidden())
                            return;
                        try {
                            final Uri resolvedUri = UriHelper.resolveStickerUri(context, uri);
                            Bitmap bitmap = Glide.with(context).asBitmap()
                                                        .load(resolvedUri)
                                                        .submit().get();
                            onLoaded.onBitmapLoaded(uri, bitmap);
                        } catch (Exception e) {
                            // An interrupted load skips onLoaded and keeps the thread's interrupt
                            // flag set. Any other failure is rethrown with the URI as its message.
                            if (!(e instanceof InterruptedException)) {
                                e.printStackTrace();
                                throw new RuntimeException(uri.toString());
                            } else {
                                Thread.currentThread().interrupt();
                            }
                        }
                    } else if (UriHelper.isPatternUri(uri) || UriHelper.isColorUri(uri)) {
                        // Pattern and color URIs yield a drawable rather than a bitmap, loaded for
                        // Layout.FACEBOOK. Any failure is rethrown with the URI as its message.
                        try {
                            onLoaded.onDrawableLoaded(uri, RemoteResources.loadDrawable(context, uri, Layout.FACEBOOK));
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new RuntimeException(uri.toString());
                        }
                    } else {
                        // Frame URIs go to Glide as given, without resolveStickerUri and without
                        // the targetSize bound, and are delivered through onFrameLoaded instead of
                        // onBitmapLoaded.
                        if (FrameSource.isFrameUri(uri)) {
                            try {
                                Bitmap bitmap = Glide.with(context).asBitmap()
                                                       .load(uri)
                                                       .submit().get();
                                onLoaded.onFrameLoaded(uri, bitmap);
                                final int w = bitmap.getWidth();
                                final int h = bitmap.getHeight();
                            } catch (Exception e) {
                                if (!(e instanceof InterruptedException)) {
                                    e.printStackTrace();
                                    throw new RuntimeException(uri.toString());
                                } else {
                                    Thread.currentThread().interrupt();
                                }
                            }
                        } else {
                            try {
                                final Uri resolvedUri = UriHelper.resolveStickerUri(context, uri);
                                // All other stickers are resolved first and then decoded with
                                // AppHelpers.decodeSampledBitmap, using the targetSize computed
                                // above.
                                final Bitmap bitmap = AppHelpers.decodeSampledBitmap(context, resolvedUri, targetSize);
                                onLoaded.onBitmapLoaded(uri, bitmap);
                                final int w = bitmap.getWidth();
                                final int h = bitmap.getHeight();
                            } catch (Exception e) {
                                if (!(e instanceof InterruptedException)) {
                                    e.printStackTrace();
                                    throw new RuntimeException(uri.toString());
                                } else {
                                    Thread.currentThread().interrupt();
                                }
                            }
                        }
                    }
                }
            };
        }
        if (sourceData.containsKey("collage_frame")) {
            final String frameName = sourceData.getString("collage_frame");
            final CollageFrame collageFrame = new CollageFrame(context, frameName, loader);
            float adjust = sourceData.getFloat("collage_frame_adjust");
            // Float.MIN_VALUE is the smallest positive float and is treated as a marker to be
            // replaced by 0.5. A missing adjust key reads as 0f and is kept as it is.
            if (adjust == Float.MIN_VALUE) {
                adjust = 0.5f;
            }
            collageFrame.adjust = adjust;
            collage.setCollageFrame(collageFrame);
        }

        final ClipParams clipParams;
        // Without clip_params a default ClipParams is used. The same instance goes to the layout
        // and to every sticker, so a later change to it affects all of them.
        if (sourceData.containsKey("clip_params")) {
            clipParams = sourceData.getParcelable("clip_params");
        } else {
            clipParams = new ClipParams();
        }
        // A missing image_adjust reads as 0f.
        collage.setImageAdjustment(sourceData.getFloat("image_adjust"));
        collage.getLayout().setClipParams(clipParams);
        ArrayList<StickerDrawable> stickerDrawables = new ArrayList<>();
        if (stickers != null) {
            for (Bundle data:stickers) {
                // An interrupt is checked before each sticker, since building one may block on a
                // load.
                Utils.checkCurrentThreadInterrupted();
                final StickerDrawable sticker = StickerDrawable.fromBundle(context, data, loader);
                // Hidden watermarks are left out of the result, though the first pass already
                // counted them when sizing the loader.
                if (sticker instanceof WatermarkStickerDrawable &&
                        ((WatermarkStickerDrawable)sticker).isHidden()) {
                    continue;
                }
                sticker.showBorder = false;
                sticker.setClipParams(clipParams);
                // Cropped-image stickers are inserted at the front, so each one lands before the
                // cropped ones already added. For example, stickers A (image), B (cropped) and C
                // (cropped) give [C, B, A].
                if (sticker instanceof CroppedImageStickerDrawable)
                    stickerDrawables.add(0, sticker);
                else
                    stickerDrawables.add(sticker);
            }
        }
        return stickerDrawables;
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
