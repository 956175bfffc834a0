/*
 * Parcelable progress report for a processing session, holding a state, a progress count out of a
 * total, and a creation time. The public constructors stamp createdAt with the current time and
 * order the two counts. The parcel path restores every field in write order and keeps the original
 * timestamp. buildStatusText maps the state, and for one state the counts, to a localized string.
 */
package com.velvador.photostudio.events;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudiopro.R;

import unnamed.StringUtils;

public class ProcessingProgressEvent
        extends BaseEvent
        implements Parcelable {

    public final ProcessingProgressState state;
    public final int progress;
    public final int total;
    public final long createdAt;

    public ProcessingProgressEvent(double sessionId, ProcessingProgressState state) {
        // Sets progress and total both to 0, so buildStatusText will not add a count for this
        // event.
        this(sessionId, state, 0, 0);
    }

    public ProcessingProgressEvent(double sessionId, ProcessingProgressState state, int progress, int total) {
        super(sessionId);
        createdAt = System.currentTimeMillis();

        this.state = state;
        // Swaps counts given in the wrong order, so progress <= total holds for every event built
        // here. For example, progress 7 with total 5 becomes progress 5 of total 7.
        if (progress <= total) {
            this.progress = progress;
            this.total = total;
        } else {
            this.progress = total;
            this.total = progress;
        }
    }

    ProcessingProgressEvent(Parcel parcel, ClassLoader cl) {
        super(parcel.readDouble());
        // state is read as a Parcelable with the given class loader, which is null on the
        // one-argument create path.
        this.state = parcel.readParcelable(cl);
        this.progress = parcel.readInt();
        this.total = parcel.readInt();
        this.createdAt = parcel.readLong();
    }

    public static final ClassLoaderCreator<ProcessingProgressEvent> CREATOR
            = new ClassLoaderCreator<ProcessingProgressEvent>() {

        @Override
        public ProcessingProgressEvent createFromParcel(Parcel parcel) {
            return new ProcessingProgressEvent(parcel, null);
        }

        @Override
        public ProcessingProgressEvent createFromParcel(Parcel parcel, ClassLoader cl) {
            return new ProcessingProgressEvent(parcel, cl);
        }

        @Override
        public ProcessingProgressEvent[] newArray(int i) {
            return new ProcessingProgressEvent[i];
        }
    };

    public String buildStatusText(Context context) {
        // states are matched by their declaration order in ProcessingProgressState
        switch (state.ordinal()) {
            case 0:
            case 1:
                return context.getString(R.string.webview_preparing);

            case 2:
                String progressStatus = context.getString(R.string.progress_unknown);
                // A count is added only when total is above 1, progress is above 0 and progress
                // does not exceed total. For example, progress 3 with total 10 replaces each "…"
                // with " 3/10", while progress 0 or total 1 leaves the text unchanged.
                if (total > 1
                        && progress > 0
                        && progress <= total) {
                    progressStatus = progressStatus.replace("…",
                            StringUtils.newBuilder(" ")
                                    .append(progress)
                                    .append("/")
                                    .append(total)
                                    .toString());
                }
                return progressStatus;

            case 3:
                return context.getString(R.string.webview_downloading);

            case 4:
                return context.getString(R.string.webview_result);
        }

        // Any ordinal outside 0 to 4 falls back to the unknown-progress text.
        return context.getString(R.string.progress_unknown);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the parcel constructor: session id, state, progress, total,
        // createdAt.
        parcel.writeDouble(sessionId);
        parcel.writeParcelable(state, flags);
        parcel.writeInt(progress);
        parcel.writeInt(total);
        parcel.writeLong(createdAt);
    }
}
