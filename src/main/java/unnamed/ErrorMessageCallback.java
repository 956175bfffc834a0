/*
 * Callback that shows a toast with an error's localized message, or a fixed text when there is no
 * message to show.
 */
package unnamed;

import android.content.Context;

import com.velvador.photostudio.fragments.EasterEggDialogFragment;
import com.velvador.photostudio.utils.KtUtils;

public final class ErrorMessageCallback implements KtUtils.OnPostExecute<Throwable> {
    public final Context context;

    public ErrorMessageCallback(Context context2) {
        this.context = context2;
    }

    @Override
    public final void onResult(Throwable error) {
        String prefsName = EasterEggDialogFragment.prefsName;
        // A null error and an error whose localized message is null both lead to the fallback
        // text.
        String message = error == null ? null : error.getLocalizedMessage();
        EasterEggDialogFragment.showToast(context, message == null ? "All remote links are dead" : message);
    }
}
