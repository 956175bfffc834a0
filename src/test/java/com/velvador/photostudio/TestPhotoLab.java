package com.velvador.photostudio;

import com.google.firebase.FirebaseApp;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers,
 * FirebaseInitProvider among them, before Application.onCreate; Robolectric creates them after.
 */
public class TestPhotoLab extends PhotoLab {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
