/*
 * Pairs a template with its processing request data and maps the template's numeric api type onto
 * the ApiType enum. user_text and watermark are always null when built through this constructor.
 */
package com.velvador.photostudio.models;

import android.content.Context;

public class ProcessingModel {

    public final TemplateModel templateModel;
    public final String user_text;
    public final String watermark;

    public ProcessingModel(final Context context, final TemplateModel templateModel) {
        this.templateModel = templateModel;
        user_text = null;
        watermark = null;
    }

    /**
     * Unknown ids make ApiType.get throw IllegalStateException.
     */
    public ApiType getApiType() {
        return ApiType.get(templateModel.apiType);
    }

    public enum ApiType {
        DEFAULT(0),
        AVATAR(1),
        CARICATURE(2),
        UNDEFINED(3),
        MULTI_VARIANT_SELECTION(4),

        /**
         * Ids are not contiguous (101 follows 4), so lookups scan the values instead of indexing
         * by id.
         */
        WEB_PROCESSING(101);

        private final int mId;

        ApiType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Linear scan over the constants: get(101) returns WEB_PROCESSING, while get(5) throws.
         */
        public static ApiType get(final int id) {
            for (final ApiType apiType : ApiType.values()) {
                if (id == apiType.getId()) {
                    return apiType;
                }
            }

            throw new IllegalStateException("Undefined apiType id = " + id);
        }

        /**
         * Ids come out in declaration order, [0, 1, 2, 3, 4, 101], and include UNDEFINED.
         */
        public static int[] getSupportedApiTypesArray() {
            final ApiType[] values = ApiType.values();
            final int[] ids = new int[values.length];

            for (int i = 0, length = ids.length; i < length; i++) {
                ids[i] = values[i].getId();
            }

            return ids;
        }
    }
}
