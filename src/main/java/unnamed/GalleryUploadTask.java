package unnamed;

import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

/**
 * Background part of choosing photos from the gallery: each photo is recorded among the recent
 * images and becomes a model to crop; empty uris are skipped.
 */
public final class GalleryUploadTask implements Function0<List<CropNRotateModel>> {
    public final List<Pair<Uri, Object>> pairs;
    public final Context context;

    public GalleryUploadTask(List<Pair<Uri, Object>> pairs, Context context) {
        this.pairs = pairs;
        this.context = context;
    }

    @Override
    public List<CropNRotateModel> invoke() {
        RecentImageSource recent = RecentImageSource.getInstance(context);
        ArrayList<CropNRotateModel> models = new ArrayList<>(pairs.size());
        for (Pair<Uri, Object> pair : pairs) {
            Uri uri = pair.getFirst();
            if (UtilsCommon.isEmptyUri(uri)) continue;
            recent.recordChosen(uri, null);
            models.add(new CropNRotateModel(new ImageUriPair(uri, null, null, null)));
        }
        return models;
    }
}
