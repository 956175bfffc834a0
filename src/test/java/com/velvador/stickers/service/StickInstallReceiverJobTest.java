package com.velvador.stickers.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.stickers.R;
import com.velvador.stickers.StickerJobs;
import com.velvador.stickers.activity.SticksCollection;
import com.velvador.stickers.utils.UriHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The sticker collection as the system opens it: a sticker pack's install broadcast reaches the
 * receiver, which opens the collection (another app's install opens nothing); two stickers of the
 * pack are tapped and applied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickInstallReceiverJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void packInstallOpensTheCollectionAndAppliesTheChosenStickers() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // the pack's stickers and previews, as a download leaves them
        for (String dir : new String[]{"sticker", "sticker_preview"}) {
            final boolean preview = dir.equals("sticker_preview");
            StickerJobs.photo(new File(UriHelper.getStickerDir(app, "cats", preview), "red.png"), Color.RED);
            StickerJobs.photo(new File(UriHelper.getStickerDir(app, "cats", preview), "blue.png"), Color.BLUE);
        }

        // the system's delivery of the install broadcast: the receivers whose manifest filters
        // match it get onReceive (Robolectric's own delivery drops the filters' data schemes)
        final Intent installed = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.velvador.stickers_group.cats"));
        final List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(installed, 0);
        assertEquals(1, receivers.size());
        final BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        receiver.onReceive(app, installed);
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SticksCollection.class.getName(), started.getComponent().getClassName());
        assertEquals("com.velvador.stickers_group.cats", started.getStringExtra("installed_pkg"));
        // another app's install opens nothing
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        assertNull(shadowOf(app).getNextStartedActivity());

        final SticksCollection activity = Robolectric.buildActivity(SticksCollection.class, started).setup().get();
        final MenuItem apply = activity.toolbar.getMenu().findItem(R.id.button_apply);
        final RecyclerView grid = activity.findViewById(android.R.id.list);
        PhotoJobs.idleUntil("the pack's stickers", () -> grid.getChildCount() == 2);
        assertTrue(!apply.isVisible());

        StickerJobs.tap(grid.getChildAt(0));
        StickerJobs.tap(grid.getChildAt(1));
        assertTrue(apply.isVisible());
        assertEquals("2", ((TextView) apply.getActionView().findViewById(android.R.id.text1)).getText().toString());
        PhotoJobs.screenshot(activity, "sticks_collection");

        apply.getActionView().performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final List<Uri> chosen = shadowOf(activity).getResultIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse("sticker://cats/blue"), Uri.parse("sticker://cats/red")), chosen);
    }
}
