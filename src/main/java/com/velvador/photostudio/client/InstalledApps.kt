package com.velvador.photostudio.client

/**
 * Immutable holder for a list of strings, compared by value.
 */
data class InstalledApps(val apps: List<String>)
