/*
 * Bundles the parameters of one deep-link job into a Parcelable value so it can be carried between
 * Android components. The secondary constructor builds it without combo-builder data. The private
 * Parcel constructor reads the fields back in the exact order writeToParcel writes them, and
 * CREATOR hands that reader to the framework.
 */
package com.velvador.photostudio.activities.deeplink

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.web.WebComboBuilderUtils

data class DeepLinkJobInputData(
    val uri: Uri,
    val linkType: DeepLinkType,
    val id: Int,
    val parentId: Int,
    val v1: String?,
    val v2: String?,
    val inForeground: Boolean,
    val action: String?,
    var async: Boolean,
    val analyticsType: AnalyticsEvent.DeeplinkType?,
    val clearActivityStack: Boolean,
    val webComboBuilderData: WebComboBuilderUtils.Data?,
) : Parcelable {

    /**
     * Passes null for webComboBuilderData, so callers that have no combo-builder data can leave it
     * out.
     */
    constructor (
        uri: Uri,
        linkType: DeepLinkType,
        id: Int,
        parentId: Int,
        v1: String?,
        v2: String?,
        inForeground: Boolean,
        action: String?,
        async: Boolean,
        type: AnalyticsEvent.DeeplinkType?,
        clearActivityStack: Boolean,
    ) : this(
        uri, linkType, id, parentId, v1, v2, inForeground, action, async, type, clearActivityStack, null,
    )

    /**
     * Reads must match writeToParcel field for field, since reordering either side shifts every
     * later value. The uri and linkType reads use !!, so a parcel missing them throws
     * NullPointerException.
     */
    private constructor(parcel: Parcel) : this(
        uri = parcel.readParcelable(DeepLinkJobInputData::class.java.classLoader)!!,
        linkType = parcel.readParcelable(DeepLinkJobInputData::class.java.classLoader)!!,
        id = parcel.readInt(),
        parentId = parcel.readInt(),
        v1 = parcel.readString(),
        v2 = parcel.readString(),
        inForeground = parcel.readInt() != 0,
        action = parcel.readString(),
        async = parcel.readInt() != 0,
        analyticsType = parcel.readParcelable(DeepLinkJobInputData::class.java.classLoader),
        clearActivityStack = parcel.readInt() != 0,
        webComboBuilderData = parcel.readParcelable(DeepLinkJobInputData::class.java.classLoader),
    )

    /**
     * Each Boolean is written as an int: true becomes 1, and the reader turns it back to true
     * because 1 != 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(uri, flags)
        out.writeParcelable(linkType, flags)
        out.writeInt(id)
        out.writeInt(parentId)
        out.writeString(v1)
        out.writeString(v2)
        out.writeInt(if (inForeground) 1 else 0)
        out.writeString(action)
        out.writeInt(if (async) 1 else 0)
        out.writeParcelable(analyticsType, flags)
        out.writeInt(if (clearActivityStack) 1 else 0)
        out.writeParcelable(webComboBuilderData, flags)
    }

    /**
     * Android finds this object through the class's static CREATOR field when it rebuilds
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<DeepLinkJobInputData> {

        override fun createFromParcel(parcel: Parcel): DeepLinkJobInputData {
            return DeepLinkJobInputData(parcel)
        }

        override fun newArray(size: Int): Array<DeepLinkJobInputData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returning 0 declares that the flattened contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
