package unnamed;

import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Background part of choosing web photos: a web photo is already online, so it is its own remote
 * copy; each is recorded among the recents with its search id and celebrity.
 */
public final class WebSelectionTask implements Function0<List<CropNRotateModel>> {
    public final Context context;
    public final List<Uri> uris;
    public final String iws;
    public final String celebrity;

    public WebSelectionTask(Context context, List<Uri> uris, String iws, String celebrity) {
        this.context = context.getApplicationContext();
        this.uris = uris;
        this.iws = iws;
        this.celebrity = celebrity;
    }

    @Override
    public List<CropNRotateModel> invoke() {
        RecentImageSource recent = RecentImageSource.getInstance(context);
        ArrayList<CropNRotateModel> models = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            if (UtilsCommon.isEmptyUri(uri)) continue;
            recent.addRemote(uri, iws, celebrity);
            models.add(new CropNRotateModel(new ImageUriPair(uri, null, uri, celebrity)));
        }
        return models;
    }
}
