package com.velvador.photostudio.utils.analytics

import android.content.Context
import android.content.res.Configuration
import android.os.Parcel
import com.google.android.material.color.MaterialColors

/**
 * The theme the app is shown in, as analytics reports it: the floating button's background and
 * icon colours, the primary colour (each as #AARRGGBB) and "1" when the night theme is on.
 */
data class ThemeInfo(
    val fabBackground: String?,
    val fabIcon: String?,
    val primary: String?,
    val dark: String?
) {
    /** Reads the four values in the order AnalyticsDeviceInfo writes them. */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

    companion object {
        private fun color(context: Context, attr: Int): String =
            String.format("#%08X", MaterialColors.getColor(context, attr, 0))

        @JvmStatic
        fun fromContext(context: Context): ThemeInfo {
            val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
            return ThemeInfo(
                color(context, com.google.android.material.R.attr.colorSecondary),
                color(context, com.google.android.material.R.attr.colorOnSecondary),
                color(context, androidx.appcompat.R.attr.colorPrimary),
                if (night) "1" else "0"
            )
        }
    }
}
