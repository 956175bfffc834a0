/*
 * Holds the result variants a user picked and hands them through a Parcel under the EXTRA key. It
 * keeps the template name of the first variant, the masks and, when two or more variants are
 * picked, the URLs of the multi-step variants. addSelectedVariantImages puts the source images
 * first, followed by one image model per such URL, for the next processing call.
 * isOneShootSelection reports whether any URL was kept.
 */
package com.velvador.photostudio.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photo.opeapi.retrofit.Mask;
import com.velvador.photo.opeapi.retrofit.ResultVariant;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;

public class ProcessingVariantSelection implements Parcelable {
    public static final String EXTRA = ProcessingVariantSelection.class.getSimpleName();

    public String templateName;
    public String[] urls;
    public ArrayList<Mask> masks;


    /**
     * Throws when the list is null or empty, or when its first entry is null or has no template
     * name. Later null entries are just skipped.
     */
    public ProcessingVariantSelection(final ArrayList<ResultVariant> selectedVariants,
                                      final ArrayList<Mask> masks) {
        if (UtilsCommon.isEmpty(selectedVariants)) {
            throw new IllegalArgumentException("Empty selectedVariants");
        }

        final ResultVariant first = selectedVariants.get(0);

        if (first == null || TextUtils.isEmpty(first.templateName)) {
            throw new IllegalArgumentException("Empty selectedVariants");
        }

        this.masks = masks;
        templateName = first.templateName;

        // A single selection leaves urls null. For example, three picks of which two are
        // multi-step with URLs give two urls.
        if (selectedVariants.size() >= 2) {
            final ArrayList<String> urlsList = new ArrayList<>(selectedVariants.size());

            for (final ResultVariant variant : selectedVariants) {
                if (variant == null) {
                    continue;
                }
                if (variant.isMultiStepVariant()) {
                    if (!TextUtils.isEmpty(variant.url)) {
                        urlsList.add(variant.url);
                    }
                }
            }

            // urls stays null, not an empty array, when no variant qualifies.
            if (!UtilsCommon.isEmpty(urlsList)) {
                urls = urlsList.toArray(new String[urlsList.size()]);
            }
        }
    }


    /**
     * Returns source unchanged when there are no urls. Otherwise it returns a new array with the
     * source images first, for example 2 sources plus 2 urls give 4 entries with the sources at 0
     * and 1.
     */
    public ImageProcessModel[] addSelectedVariantImages(final ImageProcessModel[] source) {
        if (UtilsCommon.isEmptyArray(urls)) {
            return source;
        }

        final ArrayList<ImageProcessModel> result = new ArrayList<>(urls.length);

        for (final String url : urls) {
            final Uri uri = Utils.parseUriOrNull(url);
            // The same sized URI, with no size, serves as both image arguments.
            final SizedImageUri imageUri = new SizedImageUri(uri, null);
            result.add(new ImageProcessModel(imageUri, imageUri, null, Integer.valueOf(0), 0, null, false));
        }

        if (UtilsCommon.isEmpty(result)) {
            return source;
        }

        // source must be non-null here, since Arrays.asList on a null array throws.
        result.addAll(0, Arrays.asList(source));

        return result.toArray(new ImageProcessModel[result.size()]);
    }

    public boolean isOneShootSelection() {
        return !UtilsCommon.isEmptyArray(urls);
    }

    @Override
    public String toString() {
        return templateName == null ? "null" : templateName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order of name, string array and masks must match the Parcel constructor.
        dest.writeString(templateName);
        dest.writeStringArray(urls);

        UtilsCommon.writeList(dest, masks, flags);
    }

    public ProcessingVariantSelection(Parcel in) {
        templateName = in.readString();
        // createStringArray yields null when null was written, so a single selection stays without
        // urls after restore.
        urls = in.createStringArray();

        masks = UtilsCommon.readParcelableArrayList(in, Mask.class.getClassLoader());
    }

    public static final Parcelable.ClassLoaderCreator<ProcessingVariantSelection> CREATOR = new ClassLoaderCreator<ProcessingVariantSelection>() {
        @Override
        public ProcessingVariantSelection createFromParcel(Parcel in) {
            return createFromParcel(in, null);
        }

        @Override
        public ProcessingVariantSelection createFromParcel(Parcel source, ClassLoader loader) {
            // The given loader is ignored; masks are read with Mask's own class loader.
            return new ProcessingVariantSelection(source);
        }

        @Override
        public ProcessingVariantSelection[] newArray(int size) {
            return new ProcessingVariantSelection[size];
        }
    };
}
