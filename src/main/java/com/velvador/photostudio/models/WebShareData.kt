/*
 * Carries the settings for a web share (two Uris, provider ids, a hashtag, three flags, and
 * Instagram and Snapchat sub-records) and flattens them into an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same order. The two sub-records
 * are written inline by their own writeToParcel, so their layouts become part of this one.
 */
package com.velvador.photostudio.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.velvador.photostudio.utils.KtUtils

data class WebShareData(
    val shareUrl: Uri?,
    val remoteResultUri: Uri?,
    val providers: IntArray?,
    val hashtag: String?,
    val noSound: Boolean,
    val autoSave: Boolean,
    val closeAfterShare: Boolean,
    val igData: WebShareIgData,
    val scData: WebShareSnapchatData
) : Parcelable {

    override fun writeToParcel(out: Parcel, i: Int) {
        out.writeParcelable(shareUrl, i)
        out.writeParcelable(remoteResultUri, i)
        out.writeIntArray(providers)
        out.writeString(hashtag)
        // Booleans are written as 1 or 0 and read back with != 0, so any nonzero int reads as
        // true.
        out.writeInt(if (noSound) 1 else 0)
        out.writeInt(if (autoSave) 1 else 0)
        out.writeInt(if (closeAfterShare) 1 else 0)
        // The sub-records go in with no class header, so the reader calls their CREATORs directly
        // in this same order rather than using readParcelable.
        igData.writeToParcel(out, i)
        scData.writeToParcel(out, i)
    }

    companion object {
        val TAG: String = KtUtils.getTag2(WebShareData::class)
        val EXTRA: String = TAG

        @JvmField
        val CREATOR: Parcelable.Creator<WebShareData> =
            object : Parcelable.Creator<WebShareData> {

                override fun createFromParcel(parcel: Parcel): WebShareData {
                    return WebShareData(
                        parcel.readParcelable<Uri>(WebShareData::class.java.classLoader),
                        parcel.readParcelable<Uri>(WebShareData::class.java.classLoader),
                        parcel.createIntArray(),
                        parcel.readString(),
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        WebShareIgData.CREATOR.createFromParcel(parcel),
                        WebShareSnapchatData.CREATOR.createFromParcel(parcel),
                    )
                }

                override fun newArray(i: Int): Array<WebShareData?> {
                    return arrayOfNulls<WebShareData?>(i)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }
}
