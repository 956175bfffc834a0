package com.velvador.photostudio;

import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.FirebaseApp;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers,
 * FirebaseInitProvider among them, before Application.onCreate; Robolectric creates them after.
 * An installed package also has its install source recorded, which Robolectric leaves empty.
 */
public class TestPhotoLab extends PhotoLab {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).setInstallSourceInfo(getPackageName(), null, null);
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
