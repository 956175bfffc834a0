/*
 * Abstracts an activity or fragment host by combining lifecycle, saved-state, view-model,
 * result-launcher and extra-theme roles with accessors for its activity, context and fragment
 * manager, so helpers can accept either kind.
 */
package com.velvador.photostudio.utils.lifecycle

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner

interface ActivityOrFragment : LifecycleOwner, OnExtraTheme, ActivityResultCaller,
    SavedStateRegistryOwner, ViewModelStoreOwner {

    fun getActivity(): Activity

    fun requireActivity(): Activity

    fun requireContext(): Context

    fun getSupportFragmentManager(): FragmentManager

    fun getViewLifecycleOwner(): LifecycleOwner

    /**
     * Nullable, unlike requireContext, so callers must handle a missing context.
     */
    fun getContext(): Context?

    fun isDead(): Boolean

    fun isStateSaved(): Boolean

    fun markLaunched()

}
