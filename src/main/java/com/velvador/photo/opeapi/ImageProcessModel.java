/*
 * Describes one image-processing job and passes it between components as a Parcelable. Instances
 * are either built directly, where the constructor rejects a target uri that is not a valid URL,
 * or read from a Parcel, where no such check runs. The Parcel constructor and writeToParcel must
 * keep matching field order. fillBestCrops fills in missing crops for an array of jobs: it
 * measures each source image through Glide, asks the template for a best crop at that index, and
 * replaces array entries in place.
 */
package com.velvador.photo.opeapi;

import android.content.Context;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestFutureTarget;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Parcelable description of one image processing job: source, target, optional crop, nullable
 * rotation, mirrorMode and string extras.
 */
public class ImageProcessModel implements Parcelable {
    /**
     * The one-argument form falls back to this class's loader; the two-argument form uses the
     * loader the framework supplies for the nested parcelables.
     */
    public static final ClassLoaderCreator<ImageProcessModel> CREATOR = new ClassLoaderCreator<ImageProcessModel>() {
        @Override
        public ImageProcessModel createFromParcel(Parcel in) {
            return new ImageProcessModel(in, ImageProcessModel.class.getClassLoader());
        }

        @Override
        public ImageProcessModel createFromParcel(Parcel in, ClassLoader loader) {
            return new ImageProcessModel(in, loader);
        }

        @Override
        public ImageProcessModel[] newArray(int size) {
            return new ImageProcessModel[size];
        }
    };

    public final SizedImageUri source;

    public final SizedImageUri target;

    public final RectF crop;

    /** nullable **/
    public Integer rotation;

    public int mirrorMode;

    /** nullable **/
    public HashMap<String, String> extras;

    public final boolean keepAspect;


    /**
     * Read order must match writeToParcel exactly: source, target, crop, mirrorMode, rotation,
     * extras, keepAspect.
     */
    public ImageProcessModel(Parcel parcel, ClassLoader classLoader) {
        source = parcel.readParcelable(classLoader);
        target = parcel.readParcelable(classLoader);
        crop = parcel.readParcelable(classLoader);
        mirrorMode = parcel.readInt();
        // rotation is read after mirrorMode, the reverse of declaration order, because
        // writeToParcel writes them that way.
        rotation = UtilsCommon.readNullableInt(parcel);

        // A negative size means null extras. Otherwise that many key/value string pairs follow;
        // for example, a size of 2 reads k1, v1, k2, v2.
        int extrasSize = parcel.readInt();
        if (extrasSize < 0) {
            extras = null;
        }
        else {
            extras = new HashMap<>(extrasSize);
            for (int i = 0; i < extrasSize; i++) {
                extras.put(parcel.readString(), parcel.readString());
            }
        }

        keepAspect = UtilsCommon.readBoolean(parcel);
    }

    public ImageProcessModel(SizedImageUri source, SizedImageUri target, RectF crop,
                             Integer rotation, int mirrorMode, HashMap<String, String> extras, boolean keepAspect) {
        // Validation runs only for a non-null target with a non-empty uri, so a null target or
        // empty uri is accepted. The message cuts uris longer than 100 characters to their first
        // 100 plus "...".
        if (target != null && !UtilsCommon.isEmpty(target.uri) && !URLUtil.isValidUrl(target.uri.toString())) {
            String uriString = target.uri.toString();
            if (uriString.length() > 100){
                uriString = uriString.substring(0,100) + "...";
            }
            throw new IllegalArgumentException("'" + uriString + "' is not a valid uri");
        }

        this.source = source;
        this.target = target;
        this.crop = crop;
        this.rotation = rotation;
        this.mirrorMode = mirrorMode;
        this.extras = extras;
        this.keepAspect = keepAspect;
    }

    /**
     * Only models with a null crop are measured. The Glide builder and max size are created on the
     * first such model, so an array where every crop is already set makes no Glide calls.
     */
    public static void fillBestCrops(Context context, ImageProcessModel[] models, TemplateModel template,
                                     AnalyticsInfo info) {
        RequestBuilder requestBuilder = null;
        int imageMaxSize = 0;

        try {
            for (int i = 0; i < models.length; i++) {
                ImageProcessModel model = models[i];
                if (model.crop == null) {
                    if (requestBuilder == null) {
                        requestBuilder = GlideUtils.sizeRequest(context);
                        imageMaxSize = Utils.computeMaxImageSize(context);
                    }

                    // Each load clones the base builder so requests do not share settings, and
                    // target.get() blocks the calling thread until the size arrives.
                    RequestFutureTarget<Size> target = (RequestFutureTarget) requestBuilder.clone()
                            .load(model.source.uri)
                            .submit(imageMaxSize,imageMaxSize);

                    Size size = target.get();
                    // The index i lets the template pick a crop for each slot; a null result
                    // leaves that model unchanged.
                    RectF bestCrop = template.getBestCrop(i, size);

                    if (bestCrop != null) {
                        // crop is final, so a new model with copied fields replaces the array
                        // entry; the extras map is shared by reference, not duplicated.
                        models[i] = new ImageProcessModel(model.source, model.target, bestCrop, model.rotation,
                                model.mirrorMode, model.extras, model.keepAspect);
                    }
                }

            }
        }
        catch (Throwable e) {
            // Any failure ends the loop, so later models keep a null crop while entries already
            // replaced stay replaced. The error is logged and reported, not rethrown.
            e.printStackTrace();

            AnalyticsUtils.logMessage(AnalyticsEvent.ProcessingStage.Size + ", " + info);
            AnalyticsUtils.reportException(e, context);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(source, flags);
        dest.writeParcelable(target, flags);
        dest.writeParcelable(crop, flags);

        dest.writeInt(mirrorMode);
        UtilsCommon.writeNullableInt(dest, rotation);

        // -1 encodes null extras, matching the negative-size check in the Parcel constructor.
        if (extras == null) {
            dest.writeInt(-1);
        }
        else {
            dest.writeInt(extras.size());
            Iterator i = extras.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String,String> pair = (Map.Entry<String,String>)i.next();
                dest.writeString(pair.getKey());
                dest.writeString(pair.getValue());
            }
        }

        // Parcel.writeBoolean exists only from API 29 (Q), so older versions write the same flag
        // as an int, 1 or 0.
        boolean keepAspect = this.keepAspect;
        if (UtilsCommon.isQOrHigher()) {
            dest.writeBoolean(keepAspect);
        }
        else {
            dest.writeInt(keepAspect ? 1 : 0);
        }
    }

}
