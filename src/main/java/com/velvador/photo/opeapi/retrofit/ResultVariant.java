/*
 * Models one processing result parsed from a <result> element, with a template name, URL text,
 * step number and limit, and carries it through Parcels and Bundles. The nested Step class groups
 * variants by step number in ascending order, so multi-step result choices can be shown. Each Step
 * also tracks how many entries have been checked against its limit.
 */
package com.velvador.photo.opeapi.retrofit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "result", strict = false)
public class ResultVariant implements Parcelable {

    /**
     * Both create methods end in the Parcel constructor, and the class loader argument is not
     * used.
     */
    public static final ClassLoaderCreator<ResultVariant> CREATOR = new ClassLoaderCreator<ResultVariant>() {
        @Override
        public ResultVariant createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ResultVariant createFromParcel(Parcel source, ClassLoader classLoader) {
            return new ResultVariant(source);
        }

        @Override
        public ResultVariant[] newArray(int size) {
            return new ResultVariant[size];
        }
    };
    /**
     * Bundle key under which getAltResults expects the ArrayList of variants.
     */
    public static final String EXTRA = ResultVariant.class.getSimpleName() ;
    @Attribute(name = "template_name", required = false)
    public String templateName;
    @Text(required = false)
    public String url;
    /**
     * Missing attributes leave step and limit at 0, which the code treats as a single step with
     * the default limit.
     */
    @Attribute(name = "step", required = false)
    public int step;
    @Attribute(name = "limit", required = false)
    public int limit;

    public ResultVariant() {
        //need noargs for simple framework parser
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Reordering either side corrupts
     * the unparcelled values.
     */
    public ResultVariant(Parcel in) {

        this.templateName = in.readString();
        this.url = in.readString();
        this.step = in.readInt();
        this.limit = in.readInt();
    }

    /**
     * @param bundle with ArrayList of ResultVariant
     * @return list of {@link ResultVariant}
     */
    public static ArrayList<ResultVariant> getAltResults(Bundle bundle) {
        // Returns null for a null bundle or a missing key.
        return bundle != null ? bundle.getParcelableArrayList(EXTRA) : null;
    }

    /**
     * @param variant variant to check
     * @return true if the variant has a non-empty template name
     */
    public static boolean isValid(ResultVariant variant) {
        return variant != null && !TextUtils.isEmpty(variant.templateName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A step of 0 or a negative step means the variant is not part of a multi-step sequence.
     */
    public boolean isMultiStepVariant() {
        return step > 0;
    }

    @Override
    public String toString() {
        return templateName == null ? "null" : templateName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.templateName);
        dest.writeString(this.url);
        dest.writeInt(this.step);
        dest.writeInt(this.limit);
    }

    /**
     * One group of variants that share a step number, together with how many of them may be
     * checked.
     */
    public static class Step implements Parcelable {

        public static final int DEFAULT_LIMIT = 1;
        public static final ClassLoaderCreator<Step> CREATOR = new ClassLoaderCreator<Step>() {
            @Override
            public Step createFromParcel(Parcel source, ClassLoader loader) {
                return new Step(source, loader);
            }

            @Override
            public Step createFromParcel(Parcel source) {
                // Falls back to Step's own class loader so the nested ResultVariant list can be
                // unparcelled.
                return createFromParcel(source, Step.class.getClassLoader());
            }

            @Override
            public Step[] newArray(int size) {
                return new Step[size];
            }
        };
        public final ArrayList<ResultVariant> resultVariants;
        public final int limit;
        public final ArrayList<Integer> checked;

        /**
         * Read order must mirror writeToParcel: variants, then limit, then checked.
         */
        public Step(Parcel in, ClassLoader loader) {
            resultVariants = UtilsCommon.readParcelableArrayList(in, loader);
            limit = in.readInt();
            checked = new ArrayList<>(limit);
            in.readList(checked, Integer.class.getClassLoader());
        }

        /**
         * @param resultVariants list of {@link ResultVariant}
         *                       with equal {@link ResultVariant#step} values.
         *                       Assume limit is always equal
         *                       and writes in {@link ResultVariant#limit}
         */
        public Step(ArrayList<ResultVariant> resultVariants) {
            this.resultVariants = resultVariants;
            // The limit is taken from the first variant and never drops below 1. A first variant
            // with limit 3 gives 3, and a limit of 0 or an empty list gives 1.
            this.limit = Math.max(DEFAULT_LIMIT, UtilsCommon.isEmpty(resultVariants) ? DEFAULT_LIMIT : resultVariants.get(0).limit);
            this.checked = new ArrayList<>(limit);
        }

        /**
         * Groups variants into Steps ordered by ascending step number. Steps 2, 0 and 2 produce
         * two Steps: key 1 holding the step-0 variant, and key 2 holding both step-2 variants.
         */
        public static ArrayList<Step> createSteps(ArrayList<ResultVariant> resultVariants) {
            final ArrayList<Step> out = new ArrayList<>();
            TreeMap<Integer, ArrayList<ResultVariant>> map = new TreeMap<>();
            for (ResultVariant variant : resultVariants) {
                // Unset or non-positive steps are filed under key 1, so they merge with any
                // variants whose step is 1.
                final int key = variant.step > 0 ? variant.step : DEFAULT_LIMIT;
                ArrayList<ResultVariant> variants = map.get(key);
                if (variants == null) {
                    map.put(key, variants = new ArrayList<>());
                }
                variants.add(variant);
            }
            // TreeMap iteration keeps the Steps in ascending key order.
            for (Map.Entry<Integer, ArrayList<ResultVariant>> entry : map.entrySet()) {
                out.add(new Step(entry.getValue()));
            }
            return out;
        }

        /**
         * Is multi variant steps
         */
        public static boolean isMulti(ArrayList<Step> steps) {
            if (UtilsCommon.isEmpty(steps)) return false;
            // True when there is more than one step, or when a single step allows more than one
            // check. A single step with limit 1 gives false.
            return steps.size() > 1 || steps.get(0).limit > DEFAULT_LIMIT;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public boolean isLimitCountChecked() {
            // Counts entries in checked only. A step with limit 2 is full once two entries are
            // present.
            return checked.size() >= limit;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            UtilsCommon.writeList(dest, resultVariants, flags);
            dest.writeInt(limit);
            dest.writeList(checked);
        }

    }
}
