/*
 * Filename filter, shared through INSTANCE, that ignores the directory and accepts a name ending
 * in ".apk" in any letter case; for example "App.APK" passes.
 */
package unnamed;

import com.google.firebase.crashlytics.ndk.JniNativeApi;

import java.io.File;
import java.io.FilenameFilter;

public final class ApkFileFilter implements FilenameFilter {

    public static final ApkFileFilter INSTANCE =
            new ApkFileFilter();

    public ApkFileFilter() {
    }

    @Override
    public boolean accept(File directory, String name) {
        boolean nativeApi =
                JniNativeApi.a;
        return name.toLowerCase().endsWith(".apk");
    }
}
