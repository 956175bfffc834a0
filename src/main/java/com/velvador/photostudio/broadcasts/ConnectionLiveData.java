/*
 * Publishes the device's connectivity as a LiveData Boolean and tells listeners when connectivity
 * returns. observeConnection lazily builds one process-wide instance and attaches a separate
 * observer for each caller, bound to that caller's lifecycle. While any observer is active,
 * onActive seeds the current state and registers a connectivity broadcast receiver that posts each
 * change, and onInactive unregisters it. Each RestoreConnectionObserver remembers the last state
 * it saw and calls its listener only on a change from disconnected to connected.
 */
package com.velvador.photostudio.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

public class ConnectionLiveData extends LiveData<Boolean> {

    public static volatile ConnectionLiveData instance;

    public static void observeConnection(
        Context context, LifecycleOwner lifecycleOwner, RestoreConnectionListener listener
    ) {
        // Double-checked locking on the volatile field builds a single instance even if several
        // threads call this at once. Only the first caller's context is used, reduced to its
        // application context.
        if (instance == null) {
            synchronized (ConnectionLiveData.class) {
                if (instance == null) {
                    instance = new ConnectionLiveData(context);
                }
            }
        }

        // Each call adds a new observer. LiveData removes it when the given lifecycle is
        // destroyed.
        instance.observe(lifecycleOwner, new RestoreConnectionObserver(context, listener));
    }


    public Context appContext;

    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without extras is ignored and posts nothing.
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(
                        ConnectivityManager.EXTRA_NETWORK_INFO
                    );
                    boolean connected = false;
                    // A network that is still connecting already counts as connected.
                    if ((ni != null) && ni.isConnectedOrConnecting()) {
                        connected = true;
                    }

                    // Notify all observers
                    postValue(connected);
                }
            }
            catch (Throwable e) {
                AnalyticsUtils.reportException(e, null);
                e.printStackTrace();
            }
        }
    };


    public ConnectionLiveData(final Context context) {
        appContext = context.getApplicationContext();
    }


    @Override
    public void onActive() {
        // Sets the current state right away, so active observers get a value before any broadcast
        // arrives.
        setValue(UtilsCommon.isNetworkConnected(appContext));

        IntentFilter filter = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION
        );

        appContext.registerReceiver(networkReceiver, filter);
    }


    @Override
    public void onInactive() {
        // Must pair with the registration in onActive(). Unregistering a receiver that is not registered
        // throws.
        appContext.unregisterReceiver(networkReceiver);
    }


    public interface RestoreConnectionListener {
        void onConnectionRestored();
    }


    public static class RestoreConnectionObserver implements Observer<Boolean> {

        public final RestoreConnectionListener listener;
        public boolean wasConnected;


        @Override
        public void onChanged(Boolean isConnected) {
            // A null value is ignored and leaves wasConnected unchanged.
            if (isConnected != null) {
                // Only a change to connected fires. For example, false then true fires the
                // listener, while true then true, or true then false, does not, so repeated true
                // values fire once.
                if (
                    wasConnected != isConnected
                        && isConnected
                ) {
                    listener.onConnectionRestored();
                }

                wasConnected = isConnected;
            }
        }


        private RestoreConnectionObserver(
            Context context, RestoreConnectionListener listener
        ) {
            this.listener = listener;

            // Seeding from the live network state means that, if the device is already connected,
            // the value delivered on first observation does not fire the listener.
            this.wasConnected = UtilsCommon.isNetworkConnected(context);
        }
    }
}
