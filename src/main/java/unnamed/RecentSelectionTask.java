package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import com.velvador.stickers.models.Size;

import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.SizedImageUri;

import kotlin.jvm.functions.Function0;

/**
 * Background part of choosing a recent photo: its source, cached copy and remote (uploaded) copy
 * become the model, so it need not be uploaded again; the choice is recorded among the recents.
 */
public final class RecentSelectionTask implements Function0<CropNRotateModel> {
    public final Context context;
    public final String cacheFile;
    public final String sourceUri;
    public final String iws;
    public final Size originalSize;
    public final String remoteUri;
    public final Size uploadSize;
    public final String celebrity;

    public RecentSelectionTask(PhotoChooserPagerFragment fragment, String cacheFile, String sourceUri, String iws,
                               Size originalSize, String remoteUri, Size uploadSize, String celebrity) {
        this.context = fragment.requireContext().getApplicationContext();
        this.cacheFile = cacheFile;
        this.sourceUri = sourceUri;
        this.iws = iws;
        this.originalSize = originalSize;
        this.remoteUri = remoteUri;
        this.uploadSize = uploadSize;
        this.celebrity = celebrity;
    }

    @Override
    public CropNRotateModel invoke() {
        if (TextUtils.isEmpty(sourceUri)) return null;
        Uri source = Uri.parse(sourceUri);
        Uri cache = TextUtils.isEmpty(cacheFile) ? null : Uri.parse(cacheFile);
        SizedImageUri remote = TextUtils.isEmpty(remoteUri) ? null : new SizedImageUri(Uri.parse(remoteUri), uploadSize);
        RecentImageSource.getInstance(context).recordChosen(source, iws);
        return new CropNRotateModel(new ImageUriPair(new SizedImageUri(source, originalSize), cache, remote, celebrity));
    }
}
