package com.velvador.photo.opeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.CacheAndUpload;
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

import okhttp3.OkHttpClient;

/**
 * The photo-processing path against the stand-in: the image upload (CacheAndUpload), then
 * OpeApi's add task and get result, whose result URL is the stand-in's rendered image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpeApiServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void uploadedImageIsProcessedAndItsResultFetched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", photo);

        SizedImageUri uploaded = CacheAndUpload.uploadFile(context, null, Uri.fromFile(photo), null, null);
        assertTrue(uploaded.uri.toString().startsWith(server.baseUrl() + "/upload/"));

        TemplateModel template = new TemplateModel(1L, "Test", false, 1, null, false, false, null, "fx",
                ProcessingModel.ApiType.AVATAR.getId(), 0, false, null, 1, null, null, 1f, null, 1f,
                null, null, 1f, null, false, null, null);
        ImageProcessModel[] images = {new ImageProcessModel(null, uploaded, null, null, 0, null, false)};
        OpeApi opeApi = new OpeApi(context, new OkHttpClient(), "hash", null);
        String requestId = opeApi.pushImageToProcessQueue(context, null, null,
                new ProcessingModel(context, template), images, null, 0, null);

        Uri result = opeApi.fetchResultUri(context, requestId, null);
        assertNotNull(result);
        assertEquals(server.baseUrl() + "/result/" + requestId + ".png", result.toString());
    }
}
