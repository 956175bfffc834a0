/*
 * Contract a camera host implements: permission checks and requests, the output Uri, capture
 * lifecycle notifications and cancellation.
 */
package com.velvador.camera;

import android.net.Uri;

public interface CameraCallback {
    boolean hasPermission(boolean withStorage, String permission, String firstReason);
    boolean requestPermissions(boolean withStorage, String... permissions);
	
	Uri getOutputUri();

    void onCaptureStarted();
	void onPhotoCaptured(Uri imageUri, boolean fromCamera);
	void onCameraClosed();
	
	void onCancel2();
}
