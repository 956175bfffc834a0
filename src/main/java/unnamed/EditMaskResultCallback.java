package unnamed;

import android.text.TextUtils;

import androidx.activity.result.ActivityResultCallback;

import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.utils.web.WebActionUriParser;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Masks edited for a web page's editMask action: the page's callback gets the mask urls in the
 * order they were sent (the edited url where a mask was changed), e.g. func(["u1","u2"]).
 * Nothing is sent when the editor was left without a result.
 */
public final class EditMaskResultCallback implements ActivityResultCallback<ArrayList<EditableMask>> {
    public final WebActionUriParser.EditMaskEventProcessor processor;

    public EditMaskResultCallback(WebActionUriParser.EditMaskEventProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void onActivityResult(ArrayList<EditableMask> masks) {
        String func = processor.callbackFunc;
        if (masks == null || TextUtils.isEmpty(func)) return;
        JSONArray urls = new JSONArray();
        for (EditableMask mask : masks) {
            urls.put(!TextUtils.isEmpty(mask.mEditedMaskUrl) ? mask.mEditedMaskUrl : mask.mMask.url);
        }
        processor.onMasksResult(func + "(" + urls + ")");
    }
}
