package unnamed;

import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.exceptions.CouldNotOpenImageException;
import com.velvador.photostudio.fragments.PostprocessingViewFragment;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

/**
 * The shown result failed to load. When its file is gone (MissingFileFunction returned the uri),
 * the user is told that the image cannot be opened; otherwise the load error is reported.
 */
public final class ImageLoadErrorHandler implements KtUtils.OnPostExecute<Object> {
    public final PostprocessingViewFragment.TransitionAsyncImageLoader loader;
    public final Uri imageUri;
    public final Exception error;

    public ImageLoadErrorHandler(PostprocessingViewFragment.TransitionAsyncImageLoader loader, Uri imageUri, Exception error) {
        this.loader = loader;
        this.imageUri = imageUri;
        this.error = error;
    }

    @Override
    public void onResult(Object missingUri) {
        Context context = loader.getContext2();
        if (missingUri != null) {
            ErrorHandler.showErrorToast(context, new CouldNotOpenImageException());
        } else if (error != null) {
            AnalyticsUtils.reportException(error, context);
        }
    }
}
