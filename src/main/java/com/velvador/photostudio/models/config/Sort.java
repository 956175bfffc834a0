/*
 * Holds server-driven ordering rules for content ids, read from and written to JSON with the
 * config Gson. top and pos both map a device parameter name to a table keyed by value prefixes,
 * with "other" as the fallback key. getTopIds and getPosIds look up each parameter in the
 * analytics device parameters built with country. For each parameter they take the first table key
 * that is a case-insensitive prefix of the device value, then merge the chosen id lists or
 * position maps across parameters.
 */
package com.velvador.photostudio.models.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public class Sort {
    private static final String OTHER = "other";
    public static final String TAG = UtilsCommon.getTag(Sort.class.getSimpleName());

    /**
     * Parameter name, then value prefix, then the ids to put at the top, e.g. {"param": {"ab": [5,
     * 9], "other": [1]}}.
     */
    public HashMap<String, HashMap<String, long[]>> top;
    /**
     * Parameter name, then value prefix, then a map from list position to id.
     */
    public HashMap<String, HashMap<String, LinkedHashMap<Integer, Long>>> pos;

    public static Sort create(String json) {
        final Gson gson = Helper.getConfigGson();
        return gson.fromJson(json, Sort.class);
    }

    public static String getSortJson(Sort sort) {
        if (null == sort) return null;
        final Gson gson = Helper.getConfigGson();
        return gson.toJson(sort);
    }

    public ArrayList<Long> getTopIds(final Context context) {
        if (top == null) return null;
        final AnalyticsDeviceInfo analyticsDeviceInfo = AnalyticsDeviceInfo
                .getInstanceWithCallback(context, null);
        final LinkedHashMap<String, String> paramsWithCountry = analyticsDeviceInfo.buildParamsWithCountry(context);

        final ArrayList<Long> result = new ArrayList<>();
        final String defaultKey = OTHER;
        final Set<String> keys = top.keySet();
        // HashMap order decides which parameter is merged first, and so the order of ids in the
        // result.
        for (String key : keys) {
            final HashMap<String, long[]> innerElement = top.get(key);
            if (UtilsCommon.isEmptyMap(innerElement)) continue;
            final String deviceInfoValue = paramsWithCountry.get(key);
            long[] potentialAnswer = null;
            long[] defaultAnswer = innerElement.get(defaultKey);
            if (!TextUtils.isEmpty(deviceInfoValue)) {
                final String deviceInfoValueLC = deviceInfoValue.toLowerCase(Locale.US);
                final Set<String> innerKeys = innerElement.keySet();
                // The first key in HashMap order that is a case-insensitive prefix of the device
                // value wins; an empty key is a prefix of every value.
                for (String configInfoValue : innerKeys) {
                    if (configInfoValue == null
                            || !deviceInfoValueLC.startsWith(configInfoValue.toLowerCase(Locale.US))) continue;
                    potentialAnswer = innerElement.get(configInfoValue);
                    // Once a prefix matches, the "other" fallback is discarded, so a matched but
                    // empty list adds nothing for this parameter.
                    defaultAnswer = null;
                    break;
                }
            }
            final long[] answer = UtilsCommon.isEmptyLongArray(potentialAnswer)
                    ? UtilsCommon.isEmptyLongArray(defaultAnswer) ? null : defaultAnswer : potentialAnswer;
            if (answer == null) continue;
            for (long anAnswer : answer) {
                // Ids already added by an earlier parameter are skipped; lists [5, 9] and [9, 2]
                // give [5, 9, 2].
                if (result.contains(anAnswer)) continue;
                result.add(anAnswer);
            }
        }
        return UtilsCommon.isEmptyCollection(result) ? null : result;
    }

    public TreeMap<Integer, Long> getPosIds(final Context context) {
        if (pos == null) return null;
        final AnalyticsDeviceInfo analyticsDeviceInfo = AnalyticsDeviceInfo
                .getInstanceWithCallback(context, null);
        final LinkedHashMap<String, String> paramsWithCountry = analyticsDeviceInfo.buildParamsWithCountry(context);

        final TreeMap<Integer, Long> result = new TreeMap<>();
        final String defaultKey = OTHER;
        final Set<String> keys = pos.keySet();
        for (String key : keys) {
            final HashMap<String, LinkedHashMap<Integer, Long>> innerElement = pos.get(key);
            if (UtilsCommon.isEmptyMap(innerElement)) continue;
            final String deviceInfoValue = paramsWithCountry.get(key);
            LinkedHashMap<Integer, Long> potentialAnswer = null;
            LinkedHashMap<Integer, Long> defaultAnswer = innerElement.get(defaultKey);
            if (!TextUtils.isEmpty(deviceInfoValue)) {
                final String deviceInfoValueLC = deviceInfoValue.toLowerCase(Locale.US);
                final Set<String> innerKeys = innerElement.keySet();
                for (String configInfoValue : innerKeys) {
                    if (configInfoValue == null
                            || !deviceInfoValueLC.startsWith(configInfoValue.toLowerCase(Locale.US))) continue;
                    potentialAnswer = innerElement.get(configInfoValue);
                    defaultAnswer = null;
                    break;
                }
            }
            final LinkedHashMap<Integer, Long> answer = UtilsCommon.isEmptyMap(potentialAnswer)
                    ? UtilsCommon.isEmptyMap(defaultAnswer) ? null : defaultAnswer : potentialAnswer;
            if (answer == null) continue;
            final Set<Integer> answerIds = answer.keySet();
            for (Integer key2 : answerIds) {
                // The first parameter to claim a position keeps it; null or negative positions are
                // skipped, and the TreeMap iterates in ascending position.
                if (key2 == null || key2 < 0 || result.get(key2) != null) continue;
                result.put(key2, answer.get(key2));
            }
        }
        if (result.size() == 0) return null;
        result.toString();
        return result;
    }

    public String getSortJson() {
        final Gson gson = Helper.getConfigGson();
        return gson.toJson(this);
    }
}
