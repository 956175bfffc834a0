/*
 * Holds the Instagram part of a web share: a tag-dialog flag and optional share targets.
 * WebShareData writes it inline and reads it back through CREATOR, field by field in matching
 * order.
 */
package com.velvador.photostudio.models

import android.os.Parcel
import android.os.Parcelable
import com.velvador.photostudio.utils.KtUtils

data class WebShareIgData(
    val showIgTagDialog: Boolean,
    val igShareTo: Array<String>?
) : Parcelable {

    override fun writeToParcel(out: Parcel, i: Int) {
        // The flag is read back with != 0, and a null igShareTo round-trips as null through
        // writeStringArray and createStringArray.
        out.writeInt(if (showIgTagDialog) 1 else 0)
        out.writeStringArray(igShareTo)
    }

    companion object {
        val TAG: String = KtUtils.getTag2(WebShareIgData::class)
        val EXTRA: String = TAG

        @JvmField
        val CREATOR: Parcelable.Creator<WebShareIgData> =
            object : Parcelable.Creator<WebShareIgData> {

                override fun createFromParcel(parcel: Parcel): WebShareIgData {
                    return WebShareIgData(
                        parcel.readInt() != 0,
                        parcel.createStringArray()
                    )
                }

                override fun newArray(i: Int): Array<WebShareIgData?> {
                    return arrayOfNulls<WebShareIgData?>(i)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }
}
