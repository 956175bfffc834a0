/*
 * Fans each drawable invalidate, schedule and unschedule call out to every live callback in a list
 * of weak references, after the library MultiCallback's own handling through super. Callers
 * subscribe and unsubscribe with updateCallbacks, which also drops references whose callback has
 * been collected, so the list holds no strong links to the callbacks.
 */
package com.velvador.stickers.controls;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.droidsonroids.gif.MultiCallback;

public class VisibilityMultiCallback extends MultiCallback {

    /**
     * Copy-on-write: each loop walks a snapshot, so updateCallbacks can remove entries while
     * iterating and dispatch never sees a half-changed list.
     */
    public final CopyOnWriteArrayList<CallbackWeakReference> callbacks = new CopyOnWriteArrayList<CallbackWeakReference>();

    /**
     * Equality compares referents by identity, which lets addIfAbsent and remove match a callback
     * held by a different reference object; two cleared references compare equal.
     */
    public static final class CallbackWeakReference extends WeakReference<Drawable.Callback> {
        public CallbackWeakReference(final Drawable.Callback callback) {
            super(callback);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null || CallbackWeakReference.class != obj.getClass()) return false;
            if (this.get() != ((CallbackWeakReference) obj).get()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final Drawable.Callback callback = this.get();
            // Equal references hold the same object, so their hash codes agree; cleared references
            // all hash to 0.
            return (callback != null ? callback.hashCode() : 0);
        }
    }

    /**
     * Adds or removes the specified {@link android.graphics.drawable.Drawable.Callback} as a listener.
     * @param callback Drawable.Callback to subscribe or unsubscribe.
     * @param subscribe Adds Drawable.Callback when true and removes otherwise.
     * @return true if there is at least one subscribed Drawable.Callback after this operation.
     */
    public boolean updateCallbacks(final Drawable.Callback callback, final boolean subscribe) {
        // Example: with A and B subscribed, updateCallbacks(A, false) leaves B and returns true; a
        // later updateCallbacks(B, false) empties the list and returns false.
        for (final CallbackWeakReference callbackReference : callbacks) {
            final Drawable.Callback weakCallback = callbackReference.get();
            if (weakCallback == null || (weakCallback == callback && !subscribe)) {
                callbacks.remove(callbackReference); // collected or unsubscribed Callback
            }
        }
        if (subscribe) {
            // addIfAbsent relies on the equals above, so subscribing the same callback twice keeps
            // one entry.
            callbacks.addIfAbsent(new CallbackWeakReference(callback));
        }
        return !callbacks.isEmpty();
    }

    @Override
    public void invalidateDrawable(final Drawable who) {
        super.invalidateDrawable(who);
        // Cleared references are skipped here; they are removed only on the next updateCallbacks.
        for (final CallbackWeakReference callbackReference : callbacks) {
            final Drawable.Callback weakCallback = callbackReference.get();
            if (weakCallback != null) {
                weakCallback.invalidateDrawable(who);
            }
        }
    }

    @Override
    public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        super.scheduleDrawable(who, what, when);
        for (final CallbackWeakReference callbackReference : callbacks) {
            final Drawable.Callback weakCallback = callbackReference.get();
            if (weakCallback != null) {
                weakCallback.scheduleDrawable(who, what, when);
            }
        }
    }

    @Override
    public void unscheduleDrawable(final Drawable who, final Runnable what) {
        super.unscheduleDrawable(who, what);
        for (final CallbackWeakReference callbackReference : callbacks) {
            final Drawable.Callback weakCallback = callbackReference.get();
            if (weakCallback != null) {
                weakCallback.unscheduleDrawable(who, what);
            }
        }
    }
}
