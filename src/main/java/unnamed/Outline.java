package unnamed;

import com.velvador.analytics.vmanalytics.EventParams;

/** Analytics helper: puts two key/value pairs into a params builder. */
public final class Outline {
    private Outline() {
    }

    public static void putParamPair(String value1, EventParams.Builder builder, String key1, String value2, String key2) {
        StringUtils.addTwoParams(value1, builder, key1, value2, key2);
    }
}
