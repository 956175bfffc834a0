package com.velvador.photostudio.db

import android.util.Log

/**
 * Debug log line of the data sources, written as `tag put "message"`.
 */
infix fun String.put(message: String) {
    Log.d(this, message)
}
