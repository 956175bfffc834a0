package unnamed;

import com.velvador.analytics.vmanalytics.EventParams;

/** Event params builders started with key/value pairs. */
public final class AnalyticsParams {
    private AnalyticsParams() {
    }

    public static EventParams.Builder of(String key1, Object value1, String key2, Object value2) {
        return StringUtils.buildParams(key1, value1, key2, value2);
    }
}
