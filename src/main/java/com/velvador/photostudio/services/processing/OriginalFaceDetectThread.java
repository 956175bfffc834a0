/*
 * Background thread that looks for a face in the chosen images, stops at the first one found and
 * stores the answer in the public faceFound field. Images without a crop first consult the stored
 * face records in FacesSource and are checked only once per source URI. Other images, and
 * uncropped ones with no record, go to FaceFinderService. Any failure is logged and the next image
 * is tried.
 */
package com.velvador.photostudio.services.processing;

import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.db.FacesSource;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.services.FaceFinderService;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.HashSet;
import java.util.Arrays;

public class OriginalFaceDetectThread extends Thread {
    public final Context context;
    public final CoroutineOrThread coroutineOrThread;
    public final CropNRotateModel[] models;
    public boolean faceFound;

    public OriginalFaceDetectThread(Context context, CoroutineOrThread coroutineOrThread, CropNRotateModel[] models) {
        super("VM-OrigFaceDete");
        this.context = context.getApplicationContext();
        this.coroutineOrThread = coroutineOrThread;
        // Makes a new array, so later changes to the caller's array do not alter the set being
        // scanned; the models themselves are shared.
        this.models = Arrays.copyOf(models, models.length, CropNRotateModel[].class);
    }

    @Override
    public void run() {
        try {
            FacesSource faceSource = FacesSource.getInstance(context);
            HashSet<Uri> checkedAlready = new HashSet<>();
            String tag;
            for (CropNRotateModel uriPairs : models) {
                // Stops early when the thread is interrupted or the owning work is cancelled, and
                // faceFound keeps what was found so far.
                if (Thread.currentThread().isInterrupted() || coroutineOrThread.isCancelled()) {
                    return;
                }

                // A positive result from an earlier image ends the scan.
                if (faceFound) {
                    return;
                }

                CropNRotateBase cropNRotateBase = uriPairs.cropNRotate;
                boolean FSdetect = cropNRotateBase.isEmpty();
                Uri uri = uriPairs.uriPair.source.uri;
                if(FSdetect) {
                    // A duplicate uncropped source is skipped entirely, including the detector,
                    // once the same URI has been seen.
                    if(checkedAlready.contains(uri)) {
                        tag = OpeProcessor.TAG;
                        String message = "originalFaceDetect: skip duplicated: " + uri;
                        continue;
                    }
                    checkedAlready.add(uri);
                    tag = OpeProcessor.TAG;
                    String message = "originalFaceDetect: findFaces in DB: " + uri;
                    try {
                        FacesSource.FaceImage faceImage = faceSource.getFace(uri);
                        if (faceImage != null) {
                            // A stored record decides the image without running the detector, even
                            // when the record says no face was found.
                            faceFound = faceImage.detected;
                            continue;
                        }
                    } catch (Throwable e) {
                        AnalyticsUtils.logMessage("FacesSource.getFaceImage: " + e);
                        e.printStackTrace();
                    }
                }
                // The detector reads the cached copy when one exists, otherwise the source URI,
                // and it is given the crop.
                Uri cache = uriPairs.uriPair.cache;
                if (!UtilsCommon.isEmptyUri(cache)) {
                    uri = cache;
                }

                tag = OpeProcessor.TAG;
                String message = "originalFaceDetect: use Detector " + uri;
                try {
                    faceFound = FaceFinderService.hasFaceInUri(context,uri,cropNRotateBase);
                } catch (Throwable e) {
                    AnalyticsUtils.logMessage("FaceFinderService.simpleDetect: " + e);
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
