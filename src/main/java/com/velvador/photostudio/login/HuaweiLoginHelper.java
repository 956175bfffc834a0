package com.velvador.photostudio.login;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velvador.photostudio.activities.CompositionLoginActivity;

/**
 * Sign-in with a Huawei ID. Huawei's account service is a host service that this build does not
 * carry, so this is a plain stand-in: it keeps what the login screen gives it and never signs in.
 */
public class HuaweiLoginHelper {

    /** Hears the sign-in outcome; none comes from the stand-in. */
    public interface HuaweiCallback {
    }

    public final Fragment fragment;
    @Nullable
    public final CompositionLoginActivity.From from;
    public final int requestCode;
    public final HuaweiCallback callback;

    public HuaweiLoginHelper(Fragment fragment, @Nullable CompositionLoginActivity.From from, int requestCode,
                             HuaweiCallback callback) {
        this.fragment = fragment;
        this.from = from;
        this.requestCode = requestCode;
        this.callback = callback;
    }
}
