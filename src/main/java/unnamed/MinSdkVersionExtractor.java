/*
 * Version extractor that takes a Context as its Object argument and returns the app's
 * minSdkVersion as a decimal string, for example "21".
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.firebase.platforminfo.LibraryVersionComponent$VersionExtractor;

public final class MinSdkVersionExtractor implements LibraryVersionComponent$VersionExtractor {

    public static final MinSdkVersionExtractor INSTANCE = new MinSdkVersionExtractor();

    // ApplicationInfo.minSdkVersion exists from API 24 on.
    @Override
    public final String a(Object obj) {
        // An argument that is not a Context throws ClassCastException.
        ApplicationInfo applicationInfo = ((Context) obj).getApplicationInfo();
        // This empty default is returned when getApplicationInfo gives null or the device runs an
        // API level below 24.
        String str = "";
        if (applicationInfo != null && Build.VERSION.SDK_INT >= 24) {
            str = String.valueOf(applicationInfo.minSdkVersion);
        }
        return str;
    }
}
