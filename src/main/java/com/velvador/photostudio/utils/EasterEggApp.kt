/*
 * Holds a companion app's package name and the content provider uri built from it.
 */
package com.velvador.photostudio.utils

import android.net.Uri

object EasterEggApp {
	val pkgName = "com.velvador.easteregg"

	val uriContentProvider: Uri = Uri.parse("content://${pkgName}/photolabpro")
}
