package com.velvador.analytics.vmanalytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * String-valued event parameters. Values that are null are never stored, and an empty string from
 * putString is dropped too, so getValue returning null means absent, null or empty.
 */
@SuppressWarnings("unused") public class EventParams {

    /**
     * One shared instance, for callers that need an EventParams and have nothing to put in it.
     */
    public static final EventParams INSTANCE = new EventParams();

    @NonNull public final Map<String, String> values = new HashMap<>();

    @NonNull public static Builder builder() {
        // Builder is an inner class, so each builder writes straight into the values map of the
        // EventParams created here.
        return new EventParams().new Builder();
    }

    public class Builder {

        private Builder() {}

        @NonNull public EventParams getParams() {
            return EventParams.this;
        }

        /** A Boolean is stored as putBoolean stores it; other values as putObject does. */
        @NonNull public Builder add(@NonNull String key, Object value) {
            return value instanceof Boolean ? putBoolean(key, (Boolean) value) : putObject(key, value);
        }

        @NonNull public Builder putObject(@NonNull String key, Object value) {
            if (value != null) {
                values.put(key, value.toString());
            }
            return this;
        }

        /**
         * Skips null and "" so that an empty value leaves the key absent.
         */
        @NonNull public Builder putString(@NonNull String key, String value) {
            if (value != null && !value.equals("")) {
                values.put(key, value);
            }
            return this;
        }

        /**
         * Booleans are stored as "1" or "0", never as "true" or "false".
         */
        @NonNull public Builder putBoolean(@NonNull String key, boolean value) {
            values.put(key, value ? "1" : "0");
            return this;
        }
    }

    @Nullable public String getValue(@NonNull String key) {
        return values.get(key);
    }

    /**
     * Writes the map as "{k = v, k = v}". With a=1 and b=2 this gives "{a = 1, b = 2}" in HashMap
     * order, which is unspecified.
     */
    @NonNull public StringBuilder appendTo(@NonNull StringBuilder builder) {
        builder.append("{");
        for (Map.Entry<String, String> e : values.entrySet()) {
            builder.append(e.getKey());
            builder.append(" = ");
            builder.append(e.getValue());
            builder.append(", ");
        }
        // Cuts the trailing ", " after the last entry. An empty map still yields "{}" because "{"
        // alone has length 1.
        int len = builder.length();
        if (len > 2) {
            builder.setLength(len - 2);
        }
        builder.append('}');
        return builder;
    }

    @NonNull @Override public String toString() {
        StringBuilder builder = new StringBuilder(values.size() * 20);
        appendTo(builder);
        return builder.toString();
    }
}
