package com.velvador.photostudio.livedata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import androidx.lifecycle.LiveData;

/**
 * Whether external storage is mounted and writable. Follows the media mount broadcasts while it
 * has observers; one instance per process.
 */
public class StorageLiveData extends LiveData<Boolean> {

    private static volatile StorageLiveData instance;

    private final Context appContext;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setValue(isStorageMounted());
        }
    };

    private StorageLiveData(Context context) {
        super(isStorageMounted());
        appContext = context.getApplicationContext();
    }

    public static StorageLiveData getInstance(Context context) {
        StorageLiveData localInstance = instance;
        if (localInstance == null) {
            synchronized (StorageLiveData.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new StorageLiveData(context);
                }
            }
        }
        return localInstance;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onActive() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addDataScheme("file");
        appContext.registerReceiver(receiver, filter);
        setValue(isStorageMounted());
    }

    @Override
    protected void onInactive() {
        appContext.unregisterReceiver(receiver);
    }
}
