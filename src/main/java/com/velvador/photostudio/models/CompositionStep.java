/*
 * Represents one step of a composition: a TemplateModel copy paired with its ordered input
 * contents and an outOptions Bundle for per-step output data, such as web data. Contents may
 * include a result entry that stands for an earlier step's output, which getResultContent finds.
 * Steps are built from a template and content arrays through initSteps and initStepContent,
 * compared with isContentEquals, and parceled with the template fields first, then the contents,
 * then outOptions.
 */
package com.velvador.photostudio.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class CompositionStep extends TemplateModel {

    public final ArrayList<CropNRotateModel> contents;
    public final Bundle outOptions;

    /**
     * Copies the template fields from src. The contents list is stored as the given object,
     * without copying, and outOptions always starts empty.
     */
    public CompositionStep(TemplateModel src, ArrayList<CropNRotateModel> contents) {
        super(src);
        this.contents = contents;
        outOptions = new Bundle();
    }

    public CompositionStep(Parcel in, ClassLoader loader) {
        super(in, loader);
        // Reads in the same order writeToParcel writes, after the template fields that super
        // reads.
        contents = UtilsCommon.readArrayList(in, loader);
        outOptions = in.readBundle(loader);
    }

    /**
     * Wraps the template and its prepared contents into a list holding exactly one step.
     */
    public static ArrayList<CompositionStep> initSteps(TemplateModel sp, CropNRotateModel[] content, ImageProcessModel[] processContent) {
        ArrayList<CompositionStep> steps = new ArrayList<>(1);
        steps.add(new CompositionStep(sp, initStepContent(content, processContent)));
        return steps;
    }

    /**
     * Updates the given content elements in place, then collects them. Element i takes
     * processContent[i] only when that exists: with 3 contents and 2 process models, the first two
     * are updated and the third is left as it is. processContent may be null, but content must not
     * be.
     */
    public static ArrayList<CropNRotateModel> initStepContent(CropNRotateModel[] content, ImageProcessModel[] processContent) {
        ArrayList<CropNRotateModel> stepContent = new ArrayList<>(content.length);

        for (int i = 0; i < content.length; i++) {
            if (processContent != null && i < processContent.length) {
                content[i].setFromImageProcessModel(processContent[i]);
            }
            stepContent.add(content[i]);
        }
        return stepContent;
    }

    /**
     * Returns the first result entry in list order, or null if there is none.
     */
    public CropNRotateModel getResultContent() {
        for (CropNRotateModel c : contents) {
            if (c.isResult()) return c;
        }
        return null;
    }

    /**
     * Compares by position. Differing lengths, or a null on either side, give false. Each pair
     * must agree on the result, locked and fixed flags, on the source uri, and on cropNRotate.
     */
    public boolean isContentEquals(CropNRotateModel[] compareModels) {
        if (compareModels.length != contents.size()) return false;
        for (int i = 0; i < contents.size(); i++) {
            final CropNRotateModel c1 = contents.get(i);
            final CropNRotateModel c2 = compareModels[i];
            if (c1 == null || c2 == null) return false;
            if (c1.isResult() != c2.isResult()) return false;
            if (c1.isLocked() != c2.isLocked()) return false;
            if (c1.isFixed() != c2.isFixed()) return false;
            if (!UtilsCommon.isEqual(c1.uriPair.source.uri, c2.uriPair.source.uri)) return false;
            if (!UtilsCommon.isEqual(c1.cropNRotate, c2.cropNRotate)) return false;
        }
        return true;
    }

    /**
     * The order written here must match the Parcel constructor: template fields, then contents,
     * then outOptions.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        UtilsCommon.writeList(dest, contents, flags);
        dest.writeBundle(outOptions);
    }

    public static final ClassLoaderCreator<CompositionStep> CREATOR = new ClassLoaderCreator<CompositionStep>() {

        @Override
        public CompositionStep[] newArray(int size) {
            return new CompositionStep[size];
        }

        @Override
        public CompositionStep createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public CompositionStep createFromParcel(Parcel source, ClassLoader loader) {
            // Falls back to this class's loader when none is given.
            if (loader == null) loader = CompositionStep.class.getClassLoader();
            return new CompositionStep(source, loader);
        }
    };
}
