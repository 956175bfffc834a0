package com.velvador.analytics.vmanalytics;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import unnamed.CrashReporter;

public interface IVMAnalyticProvider {

    /**
     * Event name plus two parameter lists, passed between processes as a Parcelable.
     */
    class VMEvent implements Parcelable {

        /**
         * Must read in the same order writeToParcel writes: name, params count and key/value
         * pairs, then extraParams count and pairs.
         */
        private VMEvent(Parcel parcel) {
            name = parcel.readString();
            int paramsCount = parcel.readInt();
            params = new ArrayList<>();
            for (int i = 0; i < paramsCount; ++i) {
                params.add(new VMAnalyticManager.Param(parcel.readString(), parcel.readString()));
            }

            int extraParamsCount = parcel.readInt();
            extraParams = new ArrayList<>();
            for (int i = 0; i < extraParamsCount; ++i) {
                extraParams.add(new VMAnalyticManager.Param(parcel.readString(), parcel.readString()));
            }
        }

        public VMEvent(@NonNull String name, @NonNull List<VMAnalyticManager.Param> params, @NonNull List<VMAnalyticManager.Param> extraParams) {
            this.name = name;
            this.params = params;
            this.extraParams = extraParams;
        }

        /**
         * Never throws. A failure is recorded, the same encode is tried once more, and if that
         * also fails the result is "encode_error".
         */
        public static String urlEncode(String src) {
            try {
                //noinspection CharsetObjectCanBeUsed,deprecation
                return URLEncoder.encode(src, "utf-8");
            } catch (Throwable e) {
                CrashReporter.getInstance().recordException(e);
                e.printStackTrace();
                try {
                    //noinspection CharsetObjectCanBeUsed,deprecation
                    return URLEncoder.encode(src, "utf-8");
                } catch (Throwable retryError) {
                    CrashReporter.getInstance().recordException(retryError);
                    retryError.printStackTrace();
                    return "encode_error";
                }
            }
        }

        @NonNull public final String name;
        @NonNull public final List<VMAnalyticManager.Param> params;
        @NonNull public final List<VMAnalyticManager.Param> extraParams;

        @Override public int describeContents() {
            return 0;
        }

        /**
         * Shows only name and params, not extraParams. For example "open, Params = {a = 1, b =
         * 2}", and just "open" when params is empty.
         */
        @NonNull @Override public String toString() {
            // The capacity is a size hint only; the builder grows as needed.
            StringBuilder builder = new StringBuilder(75 + params.size() * 20);
            builder.append(name);
            if (params.size() > 0) {
                builder.append(", Params = {");
                for (VMAnalyticManager.Param param : params) {
                    builder.append(param.key);
                    builder.append(" = ");
                    builder.append(param.value);
                    builder.append(", ");
                }
                // Safe only because params is non-empty here; it strips the last ", ".
                builder.setLength(builder.length() - 2);
                builder.append('}');
            }
            return builder.toString();
        }

        /**
         * Field order here must match the Parcel constructor, or every later field is misread.
         */
        @Override public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(name);
            parcel.writeInt(params.size());
            for (VMAnalyticManager.Param param : params) {
                parcel.writeString(param.key);
                parcel.writeString(param.value);
            }
            parcel.writeInt(extraParams.size());
            for (VMAnalyticManager.Param param : extraParams) {
                parcel.writeString(param.key);
                parcel.writeString(param.value);
            }
        }

        public static final Creator<VMEvent> CREATOR = new Creator<VMEvent>() {
            @Override public VMEvent createFromParcel(Parcel in) {
                return new VMEvent(in);
            }

            @Override public VMEvent[] newArray(int size) {
                return new VMEvent[size];
            }
        };
    }

    /**
     * Pairs a VMEvent with a long timestamp for parceling.
     */
    class EventWithNum implements Parcelable {
        @NonNull public final VMEvent event;
        public final long timestamp;

        public EventWithNum(@NonNull VMEvent event, long timestamp) {
            this.event = event;
            this.timestamp = timestamp;
        }

        /**
         * Reads the event first and the timestamp second, matching writeToParcel.
         */
        private EventWithNum(Parcel in) {
            event = in.readParcelable(VMEvent.class.getClassLoader());
            timestamp = in.readLong();
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(event, flags);
            dest.writeLong(timestamp);
        }

        public static final Creator<EventWithNum> CREATOR = new Creator<EventWithNum>() {
            @Override public EventWithNum createFromParcel(Parcel in) {
                return new EventWithNum(in);
            }

            @Override public EventWithNum[] newArray(int size) {
                return new EventWithNum[size];
            }
        };
    }

    void logEvent(VMEvent event, boolean duplicateInDebugger);
}
