package com.velvador.photostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.velvador.photostudio.activities.ExternalAppEntryPointActivity;
import com.velvador.photostudio.activities.deeplink.DeepLinksActivity;
import com.velvador.stickers.activity.SticksCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The ways in that the system and other apps take, as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
public class EntryPointsTest {
    /** The system hands PACKAGE_ADDED to the receivers whose manifest filters match it. */
    @Test
    public void anInstalledStickerPackOpensTheCollection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.velvador.stickers_group.cats")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SticksCollection.class.getName(), started.getComponent().getClassName());
        assertEquals("com.velvador.stickers_group.cats", started.getStringExtra("installed_pkg"));

        deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void deliver(Application app, Intent intent) throws ReflectiveOperationException {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        Class<?> receiver = Class.forName(receivers.get(0).activityInfo.name);
        ((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    @Test
    public void linksAndSharedImagesFromOtherAppsReachTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(DeepLinksActivity.class.getName(), resolve(app, new Intent(Intent.ACTION_VIEW, Uri.parse("photostudio://navigate/url?url=x"))));
        assertEquals(DeepLinksActivity.class.getName(), resolve(app, new Intent(Intent.ACTION_VIEW, Uri.parse("https://photostudio.example/fx/12"))));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        assertEquals(ExternalAppEntryPointActivity.class.getName(), resolve(app, share));
    }

    private static String resolve(Application app, Intent intent) {
        return app.getPackageManager().resolveActivity(intent.addCategory(Intent.CATEGORY_DEFAULT), 0).activityInfo.name;
    }
}
