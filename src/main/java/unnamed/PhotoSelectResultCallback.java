package unnamed;

import android.text.TextUtils;

import androidx.activity.result.ActivityResultCallback;

import com.google.gson.Gson;
import com.velvador.photostudio.utils.web.processors.NativePhotoSelectProcessor;

import java.util.Locale;

/**
 * Photos chosen for a web page's nativePhotoSelect: hands them to the page's callback function as
 * {"photos":[...]}; a cancelled choice gives {"photos":null}.
 */
public final class PhotoSelectResultCallback
        implements ActivityResultCallback<NativePhotoSelectProcessor.PhotoSelectResult[]> {
    public final NativePhotoSelectProcessor processor;

    public PhotoSelectResultCallback(NativePhotoSelectProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void onActivityResult(NativePhotoSelectProcessor.PhotoSelectResult[] results) {
        String func = processor.getJsCallbackFunc();
        if (TextUtils.isEmpty(func)) return;
        processor.setJsCallbackFunc(null);
        String json = results == null ? "null" : new Gson().toJson(results);
        processor.getJsController().enqueueScript(String.format(Locale.US, "%s({\"photos\":%s})", func, json));
    }
}
