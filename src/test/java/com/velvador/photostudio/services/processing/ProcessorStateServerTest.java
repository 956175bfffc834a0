package com.velvador.photostudio.services.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The effect job as the app runs it: a photo uploaded, then ProcessorState queues the template,
 * polls until the result is ready (processUntilReady) and downloads it (runProcessing). The
 * stand-in's result is the photo with its colours inverted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessorStateServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void templateJobEndsWithInvertedPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getCacheDir(), "photo.png");
        BufferedImage input = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                input.setRGB(x, y, 0x204080);
            }
        }
        ImageIO.write(input, "png", photo);

        Uri source = Uri.fromFile(photo);
        SizedImageUri uploaded = CacheAndUpload.uploadFile(context, null, source, null, null);
        CropNRotateModel crop = new CropNRotateModel(
                new ImageUriPair(new SizedImageUri(source, null), null, uploaded, null), new CropNRotateBase());
        TemplateModel template = new TemplateModel(1L, "Test", false, 1, null, false, false, null, "fx",
                ProcessingModel.ApiType.AVATAR.getId(), 0, false, null, 1, null, null, 1f, null, 1f,
                null, null, 1f, null, false, null, null);

        // Built as the screens build it (InternalProcessor), with no clients of its own.
        ProcessorState processorState = new ProcessorState(context, 1d,
                new ImageProcessModel[]{crop.toImageProcessModel()}, null, template, null,
                AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.Template),
                new CropNRotateModel[]{crop}, null, 3, 0, false, null, null, false, 0,
                new CoroutineOrThread());
        processorState.processUntilReady();
        ProcessingResultEvent result = processorState.runProcessing();

        assertNotNull(result);
        assertTrue(result.remoteUri.toString().startsWith(server.baseUrl() + "/result/"));
        BufferedImage output = ImageIO.read(new File(result.localUri.getPath()));
        assertEquals(4, output.getWidth());
        assertEquals(3, output.getHeight());
        assertEquals(0xDFBF7F, output.getRGB(2, 1) & 0xFFFFFF);
    }
}
