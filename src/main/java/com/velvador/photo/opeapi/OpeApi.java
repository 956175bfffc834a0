package com.velvador.photo.opeapi;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.velvador.photo.opeapi.exceptions.OpeApiException;
import com.velvador.photo.opeapi.methods.Avatar;
import com.velvador.photo.opeapi.methods.BaseMethod;
import com.velvador.photo.opeapi.methods.Caricature;
import com.velvador.photo.opeapi.methods.Collage;
import com.velvador.photo.opeapi.methods.WhiteMark;
import com.velvador.photo.opeapi.retrofit.Api;
import com.velvador.photo.opeapi.retrofit.FacePoints;
import com.velvador.photo.opeapi.retrofit.Mask;
import com.velvador.photo.opeapi.retrofit.ProcessQueueResult;
import com.velvador.photo.opeapi.retrofit.ProcessResult;
import com.velvador.photo.opeapi.retrofit.RawProcessResult;
import com.velvador.photo.opeapi.retrofit.ResultVariant;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.utils.LicensingHelper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.photostudio.utils.network.ServerHosts;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * The photo-processing server's client. A task is queued with an XML description of the images
 * and the method to apply (addtask), and its result is then polled by request id (getresult).
 * The server's address is the processing host, rewritten by the app's test-server switch like
 * the social API's.
 */
public class OpeApi {
    public static final String BASE_URL = "https://opeapi.ws.example/";

    public final Context context;
    public final Api api;
    /** The app's signing certificate hash, sent with each task. */
    public final String appHash;
    @Nullable
    public final LicensingHelper.VerificationData verificationData;

    public OpeApi(Context context, OkHttpClient client, String appHash,
                  @Nullable LicensingHelper.VerificationData verificationData) {
        this.context = context.getApplicationContext();
        this.appHash = appHash;
        this.verificationData = verificationData;
        this.api = new Retrofit.Builder()
                .baseUrl(ServerHosts.resolve(Utils.rewriteUrlString(this.context, BASE_URL, RestClient.isUseTestServer(this.context))))
                .client(client != null ? client : OkHttpUtils.getDefaultClient(this.context))
                .addConverterFactory(SimpleXmlConverterFactory.create(new Persister(new AnnotationStrategy())))
                .build()
                .create(Api.class);
    }

    /**
     * Queues processing of images with the model's template. remoteTemplateId and step name a
     * composition's step (both null for a plain template). Returns the request id.
     */
    public String pushImageToProcessQueue(Context context, @Nullable String remoteTemplateId, @Nullable Integer step,
                                          ProcessingModel model, ImageProcessModel[] images,
                                          @Nullable String specialTransparent, int outputSize,
                                          @Nullable Bundle methodOptions) throws IOException, OpeApiException {
        final String data = buildRequestXml(model, images, specialTransparent, outputSize, methodOptions);
        final Call<ProcessQueueResult> call = verificationData != null
                ? api.pushToQueue(remoteTemplateId, step, context.getPackageName(), data, appHash, null,
                verificationData.signedData, verificationData.signature)
                : api.pushToQueue(remoteTemplateId, step, context.getPackageName(), data, appHash, null);
        final ProcessQueueResult result = execute(call);
        result.throwIfError();
        if (TextUtils.isEmpty(result.mRequestId)) {
            throw new OpeApiException(null, "Empty request id");
        }
        return result.mRequestId;
    }

    /**
     * The result of requestId: null while it is in progress. Variants, masks and face points of a
     * done result go into outOptions.
     */
    @Nullable
    public Uri fetchResultUri(Context context, String requestId, @Nullable Bundle outOptions) throws IOException, OpeApiException {
        final ProcessResult result = execute(api.getResultUri(requestId));
        if (result.isInProgress()) return null;
        result.throwIfError();
        if (TextUtils.isEmpty(result.mResultUrl)) {
            throw new OpeApiException(null, "Empty result url");
        }
        if (outOptions != null) {
            if (result.mVariants != null && !result.mVariants.isEmpty()) {
                outOptions.putParcelableArrayList(ResultVariant.EXTRA, new ArrayList<>(result.mVariants));
            }
            if (result.mMasks != null && !result.mMasks.isEmpty()) {
                outOptions.putParcelableArrayList(Mask.EXTRA, new ArrayList<>(result.mMasks));
            }
            final FacePoints facePoints = FacePoints.parse(result.mFacePoints);
            if (facePoints != null) {
                outOptions.putParcelable(FacePoints.EXTRA, facePoints);
            }
        }
        return Uri.parse(result.mResultUrl);
    }

    /** The raw result of requestId, every element by its path: null while it is in progress. */
    @Nullable
    public RawProcessResult fetchRawProcessResult(String requestId) throws IOException, OpeApiException {
        final RawProcessResult result = execute(api.getRawResult(requestId));
        if (result.isInProgress()) return null;
        result.throwIfError();
        return result;
    }

    private static <T> T execute(Call<T> call) throws IOException {
        final Response<T> response = call.execute();
        if (!response.isSuccessful()) {
            throw new HttpException(response.code(), response.message());
        }
        final T body = response.body();
        if (body == null) {
            throw new HttpException(response.code(), "Empty body");
        }
        return body;
    }

    /** The method the template's api type asks for. */
    static BaseMethod createMethod(ProcessingModel model, @Nullable Bundle methodOptions) {
        final String templateName = model.templateModel.getProcessingLegacyId();
        final boolean animated = model.templateModel.animated;
        switch (model.getApiType()) {
            case AVATAR:
                return new Avatar(templateName, animated);
            case CARICATURE:
                return new Caricature(templateName, animated);
            default:
                return new Collage(templateName, model.user_text, animated, methodOptions);
        }
    }

    static String buildRequestXml(ProcessingModel model, ImageProcessModel[] images, @Nullable String specialTransparent,
                                  int outputSize, @Nullable Bundle methodOptions) {
        final StringBuilder sb = new StringBuilder("<image_process_call>\n");
        for (int i = 0; i < images.length; i++) {
            final ImageProcessModel image = images[i];
            sb.append("<image_url order=\"").append(i + 1).append('"');
            if (image.crop != null) {
                sb.append(String.format(Locale.US, " crop=\"%f,%f,%f,%f\"",
                        image.crop.left, image.crop.top, image.crop.right, image.crop.bottom));
            }
            if (image.rotation != null) {
                sb.append(" rotate=\"").append(image.rotation).append('"');
            }
            if (image.mirrorMode != 0) {
                sb.append(" flip=\"").append(image.mirrorMode).append('"');
            }
            sb.append('>').append(escape(image.target != null && image.target.uri != null ? image.target.uri.toString() : ""))
                    .append("</image_url>\n");
        }
        sb.append("<methods_list>\n<method>\n").append(createMethod(model, methodOptions).toXml()).append("</method>\n");
        if (!TextUtils.isEmpty(model.watermark)) {
            sb.append("<method>\n").append(new WhiteMark(model.watermark).toXml()).append("</method>\n");
        }
        sb.append("</methods_list>\n");
        if (outputSize > 0) {
            sb.append("<result_size>").append(outputSize).append("</result_size>\n");
        }
        if (specialTransparent != null) {
            sb.append(specialTransparent).append('\n');
        }
        return sb.append("</image_process_call>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
