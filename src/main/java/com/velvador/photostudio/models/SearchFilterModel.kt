/*
 * Pairs a catalog filter with localized display text as a TypedContent item of type
 * "search_filter". It is parcelled as the nested filter followed by the text in JSON form.
 */
package com.velvador.photostudio.models

import android.os.Parcel
import android.os.Parcelable
import com.velvador.photostudio.models.config.Localized
import com.velvador.photostudio.models.config.LocalizedString
import com.velvador.photostudio.utils.KtUtils

class SearchFilterModel(val filterInfo: SearchFilterInfo, val text: LocalizedString) : TypedContent(
        calcId(filterInfo),
        TYPE
    ), Parcelable {

    /**
     * This field is not written to the parcel, so an unparcelled copy starts at 0.
     */
    var count = 0

    /**
     * Both reads use non-null assertions, so a null result from either read throws instead of
     * building a model.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable<SearchFilterInfo>(SearchFilterInfo::class.java.classLoader)!!,
        LocalizedString.fromJson(parcel.readString())!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(filterInfo, flags)
        parcel.writeString(Localized.getJson(text))
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getFilterName(): String {
        return filterInfo.name
    }


    companion object {

        private const val TYPE = "search_filter"

        @JvmField
        val CREATOR = object : Parcelable.Creator<SearchFilterModel> {
            override fun createFromParcel(parcel: Parcel): SearchFilterModel {
                return SearchFilterModel(parcel)
            }

            override fun newArray(size: Int): Array<SearchFilterModel?> {
                return arrayOfNulls(size)
            }
        }

        val TAG = KtUtils.getTag2(SearchFilterModel::class)


        // Mixes a fixed marker into the filter's hash to build the content id
        fun calcId(filterInfo: SearchFilterInfo): Long {
            // toLong sign-extends the Int hash, so a negative hash sets all of the upper 32 bits
            // of the id.
            return (0xC3500L or filterInfo.hashCode().toLong())
        }
    }

}
