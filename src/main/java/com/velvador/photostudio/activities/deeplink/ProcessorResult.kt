/*
 * Carries `DeepLinkProcessor`'s decision: an intent to start or job input to launch, plus the
 * `syncFollow`, `waitConfig` and `finishWork` flags. It is Parcelable so `DeepLinksActivity` can
 * save it. `equals`, `hashCode`, `toString` and the parcel all cover the five constructor
 * properties and leave out `redirected` and `errorShown`.
 */
package com.velvador.photostudio.activities.deeplink

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

class ProcessorResult(var intent: Intent? = null,
                      var jobInputData: DeepLinkJobInputData? = null,
                      var syncFollow: Boolean = false,
                      var waitConfig: Boolean = false,
                      var finishWork: Boolean = false) : Parcelable {

    /**
     * Processing flags: a redirect was already made, an error was already shown. They are not
     * parcelled.
     */
    var redirected = false
    var errorShown = false

    /**
     * The flags are not checked here, so a result with only `finishWork` set still counts as
     * empty.
     */
    val isEmpty: Boolean
        get() = intent == null && jobInputData == null

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProcessorResult) return false

        if (intent != other.intent) return false
        if (jobInputData != other.jobInputData) return false
        if (syncFollow != other.syncFollow) return false
        if (waitConfig != other.waitConfig) return false
        return finishWork == other.finishWork
    }

    override fun hashCode(): Int {
        // Folds the fields together with the multiplier 31; all-null and all-false fields give 0.
        var result = intent?.hashCode() ?: 0
        result = 31 * result + (jobInputData?.hashCode() ?: 0)
        result = 31 * result + if (syncFollow) 1 else 0
        result = 31 * result + if (waitConfig) 1 else 0
        result = 31 * result + if (finishWork) 1 else 0
        return result
    }


    override fun toString(): String {
        return "ProcessorResult(intent=$intent, deepLinkJobInputData=$jobInputData, syncFollow=$syncFollow, waitConfig=$waitConfig, finishWork=$finishWork)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order here must match the read order in `createFromParcel` exactly.
        parcel.writeParcelable(intent, flags)
        // A 0/1 marker comes before the job data, since it is written with its own `writeToParcel`
        // and null cannot be written that way.
        if (jobInputData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            jobInputData!!.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (syncFollow) 1 else 0)
        parcel.writeInt(if (waitConfig) 1 else 0)
        parcel.writeInt(if (finishWork) 1 else 0)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ProcessorResult> = object : Parcelable.Creator<ProcessorResult> {
            override fun createFromParcel(`in`: Parcel): ProcessorResult {
                // Uses `ProcessorResult`'s class loader to unmarshal the intent.
                val intent: Intent? = `in`.readParcelable(ProcessorResult::class.java.classLoader)

                // Kotlin evaluates arguments left to right, so the reads follow the write order:
                // marker, job data, then the three flags.
                return ProcessorResult(
                        intent,
                        if (`in`.readInt() == 0) null else DeepLinkJobInputData.CREATOR.createFromParcel(`in`),
                        `in`.readInt() != 0,
                        `in`.readInt() != 0,
                        `in`.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<ProcessorResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
