/*
 * Ties a subscriber's EventBus registration to an Android lifecycle. bindSubscriber records each
 * subscriber once in a weak-reference list, registers it at once if the owner already reached the
 * target state, and adds an observer that registers on start or resume, unregisters on stop or
 * pause, and drops the subscriber from the list on destroy. The fragment and activity helpers bind
 * the owner itself at STARTED.
 */
package com.velvador.photostudio.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus

class EventBusUtils {

	companion object {

		private val subscribers = ArrayList<WeakReference<Any>>()

		fun registerSubscriber(subscriber: Any) {
			val eventBus = EventBus.getDefault()

			// Keeps repeated start or resume events from registering twice, which EventBus rejects
			// by throwing.
			if (eventBus.isRegistered(subscriber))
				return

			eventBus.register(subscriber)
		}

		fun bindSubscriber(owner: LifecycleOwner, state: Lifecycle.State, subscriber: Any): LifecycleObserver? {
			// Matches by equality of the referenced object; binding the same subscriber again
			// returns null and adds no observer until its destroy event removes it.
			val containsFragment = subscribers.any { it.get() == subscriber }

			if (!containsFragment)
				subscribers.add(WeakReference(subscriber))
			else
				return null

			// The events that addObserver replays to the new observer are absorbed by the guard in
			// registerSubscriber.
			if (owner.lifecycle.currentState.isAtLeast(state))
				registerSubscriber(subscriber)

			// RESUMED pairs with resume and pause; any other state uses start and stop.
			val observer = if (state == Lifecycle.State.RESUMED)
				object : LifecycleObserver {
					@OnLifecycleEvent(Lifecycle.Event.ON_RESUME) fun onResume() = registerSubscriber(subscriber)
					@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)  fun onPause() {
						EventBus.getDefault().unregister(subscriber)
					}
					@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)  fun onDestroy() {
						subscribers.removeAll { it.get() == subscriber }
					}
				}
			else object : LifecycleObserver {
				@OnLifecycleEvent(Lifecycle.Event.ON_START) fun onStart() = registerSubscriber(subscriber)
				@OnLifecycleEvent(Lifecycle.Event.ON_STOP)  fun onStop() {
					EventBus.getDefault().unregister(subscriber)
				}
				@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)  fun onDestroy() {
					subscribers.removeAll { it.get() == subscriber }
				}
			}
			owner.lifecycle.addObserver(observer)
			return observer
		}

		@JvmStatic
		fun bindToFragment(fragment: Fragment): LifecycleObserver? {
			return bindSubscriber(fragment, Lifecycle.State.STARTED, fragment)
		}

		@JvmStatic
		fun bindToActivity(activity: FragmentActivity): LifecycleObserver? {
			return bindSubscriber(activity, Lifecycle.State.STARTED, activity)
		}
	}
}
