/*
 * Holds the Snapchat part of a web share: sticker and attachment URLs, caption text, and an
 * optional sticker position, rotation and size, flattened into a Parcel. writeToParcel and
 * createFromParcel must handle the eight fields in the same order. WebShareData embeds this layout
 * inline in its own parcel, so any change here shifts what it reads.
 */
package com.velvador.photostudio.models

import android.os.Parcel
import android.os.Parcelable
import com.velvador.photostudio.utils.KtUtils

data class WebShareSnapchatData(
    val stickerUrl: String?,
    val attachmentUrl: String?,
    val captionText: String?,
    val stickerPosX: Double?,
    val stickerPosY: Double?,
    val stickerRotation: Double?,
    val stickerWidth: Double?,
    val stickerHeight: Double?
) : Parcelable {

    /**
     * For example, stickerPosX = 0.5 with stickerPosY = null writes int 1, then double 0.5, then
     * int 0 with no double after it. The reader sees 1 and takes 0.5, then sees 0 and yields null.
     */
    override fun writeToParcel(out: Parcel, i: Int) {
        // Strings need no presence flag because writeString and readString carry null themselves.
        out.writeString(stickerUrl)
        out.writeString(attachmentUrl)
        out.writeString(captionText)
        // Each nullable value is preceded by a presence flag (0 = null, 1 = value follows)
        if (stickerPosX == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(stickerPosX!!)
        }
        if (stickerPosY == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(stickerPosY!!)
        }
        if (stickerRotation == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(stickerRotation!!)
        }
        if (stickerWidth == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(stickerWidth!!)
        }
        if (stickerHeight == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(stickerHeight!!)
        }
    }

    companion object {
        val TAG: String = KtUtils.getTag2(WebShareSnapchatData::class)
        val EXTRA: String = TAG

        @JvmField
        val CREATOR: Parcelable.Creator<WebShareSnapchatData> =
            object : Parcelable.Creator<WebShareSnapchatData> {

                override fun createFromParcel(parcel: Parcel): WebShareSnapchatData {
                    // Each flag is tested against 0, so any nonzero flag means a double follows.
                    // Dropping a flag or reordering these arguments would misalign every later
                    // read.
                    return WebShareSnapchatData(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readDouble(),
                        if (parcel.readInt() == 0) null else parcel.readDouble(),
                        if (parcel.readInt() == 0) null else parcel.readDouble(),
                        if (parcel.readInt() == 0) null else parcel.readDouble(),
                        if (parcel.readInt() == 0) null else parcel.readDouble(),
                    )
                }

                override fun newArray(i: Int): Array<WebShareSnapchatData?> {
                    return arrayOfNulls<WebShareSnapchatData?>(i)
                }
            }
    }

    /**
     * Returning 0 declares that the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

}
