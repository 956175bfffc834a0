/*
 * Parcelable result of a processing session: the kind of output, local and remote URIs, tracking
 * info, the list of composition steps and a mode value. getLastStep and the methods built on it
 * read the final step's id and out options. getPendingModels, countPendingContents and
 * hasLegacySteps scan every step. URIs cross the parcel as strings, and the nested Kind enum
 * parcels itself as its ordinal. shouldPostprocess decides from step or template flags whether
 * postprocessing applies.
 */
package com.velvador.photostudio.events;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ProcessingResultEvent
        extends BaseEvent
        implements Parcelable {

    public static final String tagName = UtilsCommon.getTag(ProcessingResultEvent.class.getSimpleName());
    public static final String className = ProcessingResultEvent.class.getSimpleName();
    /**
     * EXTRA is the same string as className, the simple class name.
     */
    public static final String EXTRA = className;

    public static boolean shouldPostprocess(TemplateModel pickerTemplate,
                                            ArrayList<CompositionStep> steps) {

        // When steps is given, any step with disablePostprocessing turns postprocessing off, and
        // an empty list gives true. The template is consulted only when steps is null, so
        // pickerTemplate must then be non-null.
        if (steps != null) {
            for (CompositionStep step : steps) {
                if (step.flags.disablePostprocessing) {
                    return false;
                }
            }
        } else if (pickerTemplate.flags.disablePostprocessing) {
            return false;
        }

        return true;
    }

    public final Kind kind;

    public final Uri localUri;
    public final Uri remoteUri;
    public final String trackingInfo;
    public final ArrayList<CompositionStep> steps;
    public final int mode;

    public ProcessingResultEvent(double sessionId,
                                 Kind kind,
                                 Uri localUri,
                                 Uri remoteUri,
                                 final String trackingInfo,
                                 final ArrayList<CompositionStep> steps,
                                 final int mode) {

        super(sessionId);
        this.kind = kind;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
        this.trackingInfo = trackingInfo;
        this.steps = steps;
        this.mode = mode;
    }

    ProcessingResultEvent(Parcel parcel, ClassLoader classLoader) {
        super(parcel.readDouble());
        @SuppressWarnings("deprecation")
        final Kind kind = parcel.readParcelable(classLoader);
        this.kind = kind;
        // Uris were written with Utils.uriToString and are rebuilt here with Utils.parseUriOrNull.
        this.localUri = Utils.parseUriOrNull(parcel.readString());
        this.remoteUri = Utils.parseUriOrNull(parcel.readString());
        this.trackingInfo = parcel.readString();
        this.steps = UtilsCommon.readParcelableArrayList(parcel, classLoader);
        this.mode = parcel.readInt();
    }

    public enum Kind
            implements Parcelable {
        IMAGE,
        GIF,
        VIDEO,
        URL;

        public static final String EXTRA = Kind.class.getName();

        /**
         * Returns null for a null uri or an empty path; otherwise the path string is classified by
         * its ending.
         */
        public static Kind getKindByFileExtension(Uri uri) {
            if (uri == null) {
                return null;
            }

            String file = uri.getPath();
            if (TextUtils.isEmpty(file)) {
                return null;
            }

            return getKindByFileExtension(file);
        }

        public static Kind getKindByFileExtension(String file) {
            // Matching is case-sensitive and anything unmatched counts as an image: "clip.mp4"
            // gives VIDEO, while "a.GIF" or "a.png" gives IMAGE. URL is never returned here, and a
            // null file cannot be handled.
            if (file.endsWith(".gif")) {
                return GIF;

            } else if (file.endsWith(".mp4")) {
                return VIDEO;
            }

            return IMAGE;
        }

        public static final ClassLoaderCreator<Kind> CREATOR = new ClassLoaderCreator<Kind>() {

            @Override
            public Kind createFromParcel(Parcel parcel) {
                // Constants are parcelled by ordinal, so reordering or inserting constants changes
                // what a stored ordinal decodes to.
                return values()[parcel.readInt()];
            }

            @Override
            public Kind createFromParcel(Parcel parcel, ClassLoader classLoader) {
                return values()[parcel.readInt()];
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(ordinal());
        }
    }

    public static final ClassLoaderCreator<ProcessingResultEvent> CREATOR
            = new ClassLoaderCreator<ProcessingResultEvent>() {

        @Override
        public ProcessingResultEvent createFromParcel(Parcel parcel) {
            return new ProcessingResultEvent(parcel, null);
        }

        @Override
        public ProcessingResultEvent createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new ProcessingResultEvent(parcel, classLoader);
        }

        @Override
        public ProcessingResultEvent[] newArray(int size) {
            return new ProcessingResultEvent[size];
        }
    };

    public ProcessingResultEvent(ProcessingResultEvent e) {
        super(e.sessionId);
        this.kind = e.kind;
        this.localUri = e.localUri;
        this.remoteUri = e.remoteUri;
        this.trackingInfo = e.trackingInfo;
        // Copies the list so each event can add or remove steps on its own, but the step objects
        // themselves are shared. e.steps must be non-null, since the ArrayList copy constructor
        // rejects null.
        this.steps = new ArrayList<>(e.steps);
        this.mode = e.mode;
    }

    public CompositionStep getLastStep() {
        // Returns null when UtilsCommon.isEmpty reports no steps; otherwise returns the step at
        // the end of the list.
        return UtilsCommon.isEmpty(steps) ? null : steps.get(steps.size() - 1);
    }

    public int getLastContentId() {
        final TypedContent content = getLastStep();
        // Returns -1 when there is no last step; otherwise the step's id is cast to int.
        return content == null ? -1 : (int) content.id;
    }

    public Bundle getLastOutOptions() {
        final CompositionStep lastStep = getLastStep();
        // Returns null when there is no last step, and otherwise that step's own outOptions
        // Bundle.
        return lastStep == null ? null : lastStep.outOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<CropNRotateModel> getPendingModels() {
        final ArrayList<CropNRotateModel> result = new ArrayList<>();

        // Collects models that are neither results nor fixed; steps must be non-null.
        for (CompositionStep step : steps) {
            for (CropNRotateModel contentModel : step.contents) {
                if (contentModel.isResult() || contentModel.isFixed()) {
                    continue;
                }

                result.add(contentModel);
            }
        }

        return result;
    }

    public Size getLastSize() {
        return Size.getFrom(getLastOutOptions());
    }

    public int countPendingContents() {
        // Unlike getPendingModels, this skips only results, so fixed models are counted. A step
        // holding one result, one fixed and one other model gives 2 here but a one-element list
        // there.
        int sum = 0;
        for (CompositionStep step : steps) {
            for (CropNRotateModel contentModel : step.contents) {
                if (contentModel.isResult()) {
                    continue;
                }

                sum++;
            }
        }
        return sum;
    }

    /** The result screens read the face-found state from the mode. */
    public int getFaceFound() {
        return mode;
    }

    public boolean isVideo() {
        return kind == Kind.VIDEO;
    }

    public boolean hasLegacySteps() {
        // Returns true as soon as any step's version is not 4; an empty list gives false, and a
        // null list cannot be scanned.
        for (CompositionStep step : steps) {
            if (step.version != 4) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // kind.name() requires a non-null kind.
        return tagName + "{"
                + "mSessionId=" + sessionId
                + ", kind=" + kind.name()
                + ", local=" + localUri
                + ", remote=" + remoteUri
                + ", trackingInfo=" + trackingInfo
                + "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order defines the parcel layout read back by the parcel constructor: session id,
        // kind, local and remote URI strings, tracking info, steps, then mode.
        parcel.writeDouble(sessionId);
        parcel.writeParcelable(kind, flags);
        parcel.writeString(Utils.uriToString(localUri));
        parcel.writeString(Utils.uriToString(remoteUri));
        parcel.writeString(trackingInfo);
        UtilsCommon.writeList(parcel, steps, flags);
        parcel.writeInt(mode);
    }
}
