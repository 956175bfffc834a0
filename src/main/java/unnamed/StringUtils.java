package unnamed;

import android.os.Bundle;
import android.util.Log;

import com.velvador.analytics.vmanalytics.EventParams;

/**
 * Small string, event-parameter and arithmetic helpers shared by the app.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** A builder holding each part in order. */
    public static StringBuilder newBuilder(Object... parts) {
        StringBuilder builder = new StringBuilder();
        appendAll(builder, parts);
        return builder;
    }

    public static String concat(Object... parts) {
        return newBuilder(parts).toString();
    }

    /** The prefix and value joined, in a builder of the given initial capacity. */
    public static String concat(int capacity, String prefix, int value) {
        return new StringBuilder(capacity).append(prefix).append(value).toString();
    }

    /** For example "url[", 2, "]" gives "url[2]". */
    public static String indexedKey(String prefix, int index, String suffix) {
        return prefix + index + suffix;
    }

    /** Appends each part to the builder, in order. */
    public static void appendAll(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
    }

    /** The builder's text followed by the parts. */
    public static String buildString(StringBuilder builder, Object... parts) {
        appendAll(builder, parts);
        return builder.toString();
    }

    public static Bundle createArgs(String key, String value) {
        Bundle args = new Bundle();
        args.putString(key, value);
        return args;
    }

    /** Params builder holding the two key/value pairs. */
    public static EventParams.Builder buildParams(String key1, Object value1, String key2, Object value2) {
        EventParams.Builder builder = EventParams.builder();
        builder.add(key1, value1);
        builder.add(key2, value2);
        return builder;
    }

    /** Puts value1 under key1 and value2 under key2. */
    public static void addTwoParams(String value1, EventParams.Builder builder, String key1, String value2, String key2) {
        builder.add(key1, value1);
        builder.add(key2, value2);
    }

    public static void logJoined(String message, String value, String tag) {
        Log.e(tag, message + value);
    }

    public static void logWithTag(String message, String value, String tag) {
        Log.i(tag, message + value);
    }

    /** One hash step: (base + hash of value, 0 for null) * multiplier. */
    public static int combineHash(Object value, int base, int multiplier) {
        return (base + (value != null ? value.hashCode() : 0)) * multiplier;
    }

    /** from + (to - from) * fraction, with start added instead of from. */
    public static float interpolate(float to, float from, float fraction, float start) {
        return start + (to - from) * fraction;
    }

    /** value / divisor * multiplier + offset, e.g. a text-size relative offset. */
    public static float map(float divisor, float value, float multiplier, float offset) {
        return value / divisor * multiplier + offset;
    }
}
