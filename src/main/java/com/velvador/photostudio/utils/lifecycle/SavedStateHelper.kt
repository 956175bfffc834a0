/*
 * Restores and then registers saved state for a host under a fixed key. Subclasses do this from
 * their constructor, and the companion init does it for any provider. Both paths wait until the
 * host's lifecycle reaches CREATED before touching the registry.
 */
package com.velvador.photostudio.utils.lifecycle

import androidx.lifecycle.coroutineScope

abstract class SavedStateHelper(activityOrFragment: ActivityOrFragment, key: String) : SavedStateProvider {

    init {
        val lifecycle = activityOrFragment.lifecycle
        val savedStateRegistry = activityOrFragment.savedStateRegistry
        lifecycle.coroutineScope.launchWhenCreated {
            // The registry hands out restored state for a key once, and later calls return null.
            val savedState = savedStateRegistry.consumeRestoredStateForKey(key)
            if (savedState == null) {
                // Clears any provider already under the key, since registering the same key twice
                // throws.
                savedStateRegistry.unregisterSavedStateProvider(key)
            } else {
                restoreState(savedState)
            }
            // Registered after restoring, so the next save asks this object for its current state.
            savedStateRegistry.registerSavedStateProvider(key, this@SavedStateHelper)
        }
    }

    companion object {
        /**
         * Registers provider under key in the owner's saved state, and hands it the state saved
         * under that key once the owner is created again.
         */
        @JvmStatic
        fun init(activityOrFragment: ActivityOrFragment, key: String, provider: SavedStateProvider) {
            val lifecycle = activityOrFragment.lifecycle
            val savedStateRegistry = activityOrFragment.savedStateRegistry
            lifecycle.coroutineScope.launchWhenCreated {
                val savedState = savedStateRegistry.consumeRestoredStateForKey(key)
                if (savedState == null) {
                    savedStateRegistry.unregisterSavedStateProvider(key)
                } else {
                    provider.restoreState(savedState)
                }
                savedStateRegistry.registerSavedStateProvider(key, provider)
            }
        }
    }
}
