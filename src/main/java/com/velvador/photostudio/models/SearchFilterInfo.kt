/*
 * Describes a search filter by name, two feature flags, an optional numeric flag and an icon
 * resource, and carries it across Parcel boundaries. FILTERS is the fixed catalog and FILTERS_MAP
 * indexes it by name. getKeywords and getSuggestions both use that map to turn ids from Settings
 * into catalog entries, and they drop any id the catalog lacks.
 */
package com.velvador.photostudio.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import java.util.ArrayList
import java.util.Locale

class SearchFilterInfo(val name: String,
                       val isFace: Boolean = false,
                       val isAnimated: Boolean = false,
                       val flag: Int?,
                       val  iconRes: Int) : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel writes them: name, isFace, isAnimated,
     * nullable flag, iconRes. Changing one side without the other shifts every later field.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        UtilsCommon.readBooleanCompat(parcel),
        UtilsCommon.readBooleanCompat(parcel),
        UtilsCommon.readNullableInt(parcel),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // Booleans are written with writeBoolean when UtilsCommon reports support, and as 1 or 0
        // ints otherwise, to pair with readBooleanCompat on the read side.
        if (UtilsCommon.supportsParcelBoolean()) {
            parcel.writeBoolean(isFace)
        } else {
            parcel.writeInt(if (isFace) 1 else 0)
        }
        if (UtilsCommon.supportsParcelBoolean()) {
            parcel.writeBoolean(isAnimated)
        } else {
            parcel.writeInt(if (isAnimated) 1 else 0)
        }
        UtilsCommon.writeNullableInt(parcel, flag)
        parcel.writeInt(iconRes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<SearchFilterInfo> {
            override fun createFromParcel(parcel: Parcel): SearchFilterInfo {
                return SearchFilterInfo(parcel)
            }

            override fun newArray(size: Int): Array<SearchFilterInfo?> {
                return arrayOfNulls(size)
            }
        }

        val TAG = KtUtils.getTag2(SearchFilterInfo::class)

        val FILTERS = listOf(
            SearchFilterInfo("face_detection", true, false, null, R.drawable.ic_face_detection),
            SearchFilterInfo("animated", false, true, null, R.drawable.ic_animated),
            SearchFilterInfo("background_replacement", false, false, 8, R.drawable.ic_background_replacement),
            SearchFilterInfo("figure_detection", false, false, 1, R.drawable.ic_figure),
            SearchFilterInfo("animal_face_detection", false, false, 3, R.drawable.ic_animal_detection),
            SearchFilterInfo("sky_changer", false, false, 6, R.drawable.ic_sky_changer),
            SearchFilterInfo("cat_face_detection", false, false, 4, R.drawable.ic_cat_detection),
            SearchFilterInfo("dog_face_detection", false, false, 5, R.drawable.ic_dog_detection),
            SearchFilterInfo("clothes_detection", false, false, 2, R.drawable.ic_clothes_detection),
            SearchFilterInfo("hair_detection", false, false, 0, R.drawable.ic_hair_detection),
            SearchFilterInfo("neuro_portrait", false, false, 12, R.drawable.ic_neuro_portrait),
            SearchFilterInfo("has_sound", false, false, 7, R.drawable.ic_music)
        )

        /**
         * associateBy keeps the last entry for a repeated name. The names in FILTERS are distinct,
         * so each name maps to its single entry.
         */
        val FILTERS_MAP = FILTERS.associateBy(SearchFilterInfo::name)

        @JvmStatic
        fun getKeywords(context: Context, searchText: String?): List<SearchFilterInfo>? {
            if (TextUtils.isEmpty(searchText)) {
                return null
            }

            val keywords = Settings.getSearchKeywords(context) ?: return null

            val result = ArrayList<SearchFilterInfo>(keywords.size)

            for (key in keywords.keys) {

                val filterInfo = FILTERS_MAP[key] ?: continue

                val value = keywords.getValue(key)

                // A null keyword value counts as no match. searchText is non-null here because
                // empty text returned early.
                val fit = value?.lowercase(Locale.ROOT)?.contains(searchText!!.lowercase(Locale.ROOT)) ?: false

                if (fit) {
                    result += filterInfo
                }
            }
            return result
        }

        fun getSuggestions(context: Context) : List<SearchFilterModel> {
            // Unlike getKeywords, this returns an empty list rather than null when settings hold
            // no suggestions.
            val suggestions = Settings.getSearchSuggestions(context) ?: return emptyList()

            val result = ArrayList<SearchFilterModel>(suggestions.size)

            for (suggestion in suggestions) {
                val filterInfo= FILTERS_MAP[suggestion.id] ?: continue
                // A suggestion without a title is skipped by the continue inside the argument, so
                // no model is built with a null text.
                result += SearchFilterModel(filterInfo, suggestion.title ?: continue)
            }

            return result
        }
    }
}
