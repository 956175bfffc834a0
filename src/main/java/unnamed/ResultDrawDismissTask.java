/*
 * Runnable that, while its ResultDrawFragment is active, dismisses the popup, simulates a press on
 * cropButton and toggles crop mode. It then posts a ResultDrawDelayedTask for the fragment on
 * collageView after one second.
 */
package unnamed;

import android.widget.PopupWindow;

import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class ResultDrawDismissTask implements Runnable {
    public final ResultDrawFragment fragment;
    public final PopupWindow popup;

    public ResultDrawDismissTask(ResultDrawFragment resultDrawFragment, PopupWindow popupWindow) {
        this.fragment = resultDrawFragment;
        this.popup = popupWindow;
    }

    @Override
    public final void run() {
        ResultDrawFragment resultDrawFragment = fragment;
        PopupWindow popupWindow = popup;
        Objects.requireNonNull(resultDrawFragment);
        // When the fragment is inactive nothing runs, and the popup is left as it is.
        if (!UtilsCommon.isFragmentInactive(resultDrawFragment)) {
            popupWindow.dismiss();
            // The simulated press comes before toggleCropMode, and the follow-up task is posted
            // only after the toggle.
            Utils.simulatePress(resultDrawFragment.cropButton);
            resultDrawFragment.toggleCropMode();
            // View.postDelayed takes milliseconds, so 1000L means the task runs on the UI thread
            // about one second later.
            resultDrawFragment.collageView.postDelayed(new ResultDrawDelayedTask(resultDrawFragment), 1000L);
        }
    }
}
