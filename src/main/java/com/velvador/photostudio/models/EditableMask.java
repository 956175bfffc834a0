/*
 * Links a body mask from a processing result to the crop and rotate model of the input image it
 * belongs to, plus a url for an edited copy, and parcels all three. Static helpers inspect a
 * ProcessingResultEvent: checkVersion requires the lowest step version to reach 4, getBodyMasks
 * collects "body" masks across all steps and matches each to an input model, and the alt-mask
 * helpers return the first input's alt masks only when no step hides masks and every step version
 * is supported. matchCropNRotateModel decides whether a given input model is the one this mask
 * belongs to.
 */
package com.velvador.photostudio.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.velvador.photo.opeapi.retrofit.Mask;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.StringUtils;

public class EditableMask implements Parcelable {

    public static final String TAG = UtilsCommon.getTag(EditableMask.class.getSimpleName());
    public static final String EXTRA = EditableMask.class.getSimpleName();
    public static final Parcelable.ClassLoaderCreator<EditableMask> CREATOR = new ClassLoaderCreator<EditableMask>() {
        @Override
        public EditableMask createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public EditableMask createFromParcel(Parcel source, ClassLoader loader) {
            return new EditableMask(source, loader);
        }

        @Override
        public EditableMask[] newArray(int size) {
            return new EditableMask[size];
        }
    };
    private static final int MIN_SUPPORTED_TEMPLATE_VERSION = 4;
    public final Mask mMask;
    public final CropNRotateModel mCropNRotateModel;
    public String mEditedMaskUrl;

    public EditableMask(Parcel src, ClassLoader loader) {
        // Reads the edited url, the mask and the model in the order writeToParcel writes them.
        mEditedMaskUrl = src.readString();
        mMask = src.readParcelable(loader);
        mCropNRotateModel = src.readParcelable(loader);
    }

    public EditableMask(Mask mask, CropNRotateModel cropNRotateModel) {
        mMask = mask;
        // mEditedMaskUrl stays null until it is set from outside.
        mCropNRotateModel = cropNRotateModel;
    }

    public static boolean checkVersion(int version) {
        return version >= MIN_SUPPORTED_TEMPLATE_VERSION;
    }

    public static boolean checkVersion(ProcessingResultEvent event) {
        int version;
        // An event with no steps gets version 0, which fails the check.
        if (UtilsCommon.isEmpty(event.steps)) {
            version = 0;
        } else {
            // Starting at MAX_VALUE lets the smallest step version win: versions 5, 4, 6 give 4,
            // which passes, while 5, 3 give 3, which fails.
            version = Integer.MAX_VALUE;
            for (CompositionStep step : event.steps) {
                version = Math.min(step.version, version);
            }
        }
        return checkVersion(version);
    }

    public static ArrayList<EditableMask> getBodyMasks(ProcessingResultEvent event) {
        if (UtilsCommon.isEmpty(event.steps)) return null;

        ArrayList<EditableMask> result = new ArrayList<>();
        // The first input of the first step that is neither result nor fixed; a mask found on a
        // result slot is credited to it, and it is cleared once it has a mask so later result
        // slots do not add it again.
        CropNRotateModel firstStepModel = null;
        for (CropNRotateModel model : event.steps.get(0).contents) {
            if (!model.isResult() && !model.isFixed()) {
                firstStepModel = model;
                break;
            }
        }

        int resultStepVersion = Integer.MAX_VALUE;
        // Any step with hideMask set discards everything found so far and returns null.
        for (CompositionStep step : event.steps) {
            if (step.flags.hideMask) {
                return null;
            }

            // Running minimum over the steps seen so far, so a result slot counts only if every
            // step up to this one has version 4 or more.
            resultStepVersion = Math.min(step.version, resultStepVersion);

            Bundle outOptions = step.outOptions;

            if (outOptions.containsKey(Mask.EXTRA)) {
                ArrayList<Mask> maskList = outOptions.getParcelableArrayList(Mask.EXTRA);
                if (UtilsCommon.isEmpty(maskList)) {
                    continue;
                }

                Mask mask;
                // Body masks are keyed by their index; if two share an index, the later one in the
                // list wins.
                SparseArray<Mask> maskSparseArray = new SparseArray<>(maskList.size());
                for (Mask maskItem : maskList) {
                    if (maskItem != null && "body".equals(maskItem.name)) {
                        maskSparseArray.put(maskItem.index, maskItem);
                    }
                }

                if (maskSparseArray.size() == 0)
                    continue;

                // The mask is looked up at content position plus one, so content 0 pairs with the
                // mask whose index is 1.
                for (int bgIndex = 0; bgIndex < step.contents.size(); ++bgIndex) {
                    CropNRotateModel model = step.contents.get(bgIndex);
                    // Only result slots and non-fixed inputs can take a mask; fixed contents that
                    // are not results are skipped.
                    if (model.isResult() || !model.isFixed()) {
                        mask = maskSparseArray.get(bgIndex + 1);

                        if (mask != null) {
                            if (model.isResult()) {
                                // A result slot's mask is attributed to the first step's editable
                                // input, not to the result itself, and only once.
                                if (resultStepVersion >= MIN_SUPPORTED_TEMPLATE_VERSION && firstStepModel != null) {
                                    // the message is built but not logged
                                    StringUtils.newBuilder("getBodyMasks use mask from step: ", bgIndex, " url=").append(mask.url)
                                            .append(" for first step src=").append(firstStepModel.uriPair.getRemoteUri()).toString();
                                    result.add(new EditableMask(mask, firstStepModel));
                                    firstStepModel = null;
                                }
                            } else {
                                StringUtils.newBuilder("getBodyMasks use mask from step: ", bgIndex, " url=").append(mask.url)
                                        .append(" for src=").append(model.uriPair.getRemoteUri()).toString();
                                // When this input is the first-step candidate it is cleared as
                                // well, so a later result slot does not add a second entry for it.
                                result.add(new EditableMask(mask, model));
                                if (firstStepModel == model)
                                    firstStepModel = null;
                            }
                        }
                    }
                }
            }
        }

        // An empty list is returned as null, the same as the early exits above.
        if (UtilsCommon.isEmpty(result)) {
            return null;
        }

        return result;
    }

    public static HashMap<String, String> getFirstStepAltMasks(ProcessingResultEvent event) {
        if (UtilsCommon.isEmpty(event.steps)) {
            return null;
        }
        // Takes the alt masks of the first content of the first step only; that step must have at
        // least one content, or get(0) throws.
        return event.steps.get(0).contents.get(0).altMasks;
    }

    public static HashMap<String, String> getNextStepAltMasks(ProcessingResultEvent event) {
        HashMap<String, String> altMasks = EditableMask.getFirstStepAltMasks(event);

        if (UtilsCommon.isEmptyMap(altMasks)) {
            return null;
        }

        for (CompositionStep step : event.steps) {
            // The map is withheld if any single step hides masks or has a version below 4.
            if (step.flags.hideMask || !EditableMask.checkVersion(step.version)) {
                return null;
            }
        }

        return altMasks;
    }

    public static boolean hasBodyMasks(ProcessingResultEvent event) {
        // Runs the full getBodyMasks scan and is false in every case where that returns null.
        return !UtilsCommon.isEmpty(EditableMask.getBodyMasks(event));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean matchCropNRotateModel(CropNRotateModel sourceModel) {
        if (sourceModel != null) {
            // Tries the source uris first, then the cache uris when both are set, then the remote
            // uris when both are set; the first match returns true.
            if (UtilsCommon.areEqual(sourceModel.uriPair.source.uri, mCropNRotateModel.uriPair.source.uri)) return true;

            if (sourceModel.uriPair.cache != null &&
                    mCropNRotateModel.uriPair.cache != null &&
                    UtilsCommon.areEqual(sourceModel.uriPair.cache, mCropNRotateModel.uriPair.cache)) {
                return true;
            }

            if (sourceModel.uriPair.remote == null) {
                return false;
            }

            if (mCropNRotateModel.uriPair.remote == null) {
                return false;
            }

            return UtilsCommon.areEqual(sourceModel.uriPair.remote.uri, mCropNRotateModel.uriPair.remote.uri);
        }
        return false;
    }

    @Override
    public String toString() {
        return mMask.url + " - " + mEditedMaskUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEditedMaskUrl);
        dest.writeParcelable(mMask, flags);
        dest.writeParcelable(mCropNRotateModel, flags);
    }
}
