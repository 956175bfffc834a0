/*
 * Pairs the registry's Bundle-saving callback with restoreState to read that Bundle back.
 */
package com.velvador.photostudio.utils.lifecycle

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry

interface SavedStateProvider : SavedStateRegistry.SavedStateProvider {

    fun restoreState(savedState: Bundle)
}
