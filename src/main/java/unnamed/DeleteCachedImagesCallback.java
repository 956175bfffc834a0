package unnamed;

import android.content.Context;

import com.velvador.photostudio.fragments.EasterEggDialogFragment;
import com.velvador.photostudio.utils.KtUtils;

/** Tells the outcome of DeleteCachedImagesTask in a toast. */
public final class DeleteCachedImagesCallback implements KtUtils.OnPostExecute<Throwable> {
    public final Context context;

    public DeleteCachedImagesCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(Throwable error) {
        String message = error == null ? null : error.getLocalizedMessage();
        EasterEggDialogFragment.showToast(context, message == null ? "Cached images deleted" : message);
    }
}
