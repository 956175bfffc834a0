package com.velvador.photostudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.media.MediaFormat;
import android.net.NetworkCapabilities;
import android.os.Environment;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The host's part that Robolectric leaves out, done as Android does it before Application.onCreate:
 * the process is named after the package; the manifest's content providers (FirebaseInitProvider,
 * androidx.startup's InitializationProvider, the Facebook SDK's) are created, highest initOrder
 * first; the device is online on a default, validated network with the internet capability; its
 * external storage is mounted; it has an H.264 encoder whose buffers hold a frame (Robolectric's
 * default codec takes 512 bytes; here frames pass through as they are); the installed package has
 * its signing certificate and install source.
 */
public class TestPhotoLab extends PhotoLab {
    @Override
    public void onCreate() {
        // Android's VM: Retrofit and OkHttp take the Android platform (callbacks on the main thread).
        System.setProperty("java.vm.name", "Dalvik");
        getApplicationInfo().processName = getPackageName();
        PackageManager pm = getPackageManager();
        shadowOf(pm).setInstallSourceInfo(getPackageName(), null, null);
        PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo(getPackageName());
        installed.signatures = new Signature[] {new Signature("3082010a0282010100c0ffee")};
        installed.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(installed.signingInfo).setSignatures(installed.signatures);

        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                8 << 20, 8 << 20, (in, out) -> out.put(in)));

        // A new process has no WorkManager or androidx.startup instance yet; the test JVM keeps those
        // of earlier tests' applications.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Nor an event bus: Robolectric drops the main looper's queued messages after each test,
        // and an earlier test's bus may be left waiting for its main-thread delivery that never runs.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        try {
            ProviderInfo[] providers = pm.getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
