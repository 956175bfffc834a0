package com.velvador.photostudio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcelable;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.portrait.DollActivityPortrait;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollLayoutResources;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Doll: with the stand-in's config (two doll styles), the photo opens the doll screen as the crop
 * screen opens it for the doll template (after its licence check); the first style's doll is
 * processed, the user picks the other style and sees its doll, processed from the photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DollJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void choosingAStyleShowsItsDollOfThePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        CropNRotateModel photo = new CropNRotateModel(
                new ImageUriPair(new SizedImageUri(JobSteps.photo(app), null), null, null, null), new CropNRotateBase());
        // As CropNRotateFragment starts the doll screen for the doll template.
        TemplateModel template = DollActivity.defaultTemplate;
        Intent intent = new Intent(app, DollActivityPortrait.class);
        intent.putExtras(template.extraParams);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra(CropNRotateModel.TAG, photo);
        intent.putExtra(AdType.EXTRA, (Parcelable) AdType.NONE);
        DollActivity activity = (DollActivity) PhotoJobs.open(intent);
        DollViewModel model = activity.viewModel;
        ProcessingResultEvent first = awaitDoll(model);
        assertEquals(1, model.getSelectedStyle().id);

        // The layouts screen, with the style list, replaces the processing screen once the doll shows.
        PhotoJobs.idleUntil("the style list", () -> activity.findViewById(R.id.doll_style_list) != null);
        RecyclerView styles = activity.findViewById(R.id.doll_style_list).findViewById(android.R.id.list);
        PhotoJobs.idleUntil("the two styles", () -> styles.getChildCount() == 2);
        styles.getChildAt(1).performClick();
        assertEquals(2, model.getSelectedStyle().id);
        ProcessingResultEvent second = awaitDoll(model);
        PhotoJobs.screenshot(activity, "doll");

        assertNotEquals(first.remoteUri, second.remoteUri);
        assertTrue(second.remoteUri.toString().startsWith(server.baseUrl() + "/result/"));
        // Style and layout each invert the colours in the stand-in, so the doll shows the photo's own.
        Bitmap doll = BitmapFactory.decodeFile(second.localUri.getPath());
        // The crop, left as it opened, keeps the whole photo.
        assertEquals("40x30", doll.getWidth() + "x" + doll.getHeight());
        assertTrue(Color.red(doll.getPixel(5, 15)) > 0xC0);
        assertTrue(Color.red(doll.getPixel(35, 15)) < 0x40);
    }

    private static ProcessingResultEvent awaitDoll(DollViewModel model) {
        PhotoJobs.idleUntil("the doll", () -> model.layoutState.getValue() != null
                && model.layoutState.getValue().status == DollResourcesState.Status.OK);
        DollLayoutResources layout = model.layoutState.getValue().data;
        return layout.event;
    }
}
