package unnamed;

import android.view.View;

import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Shows the hand hint over the loaded image, fading in, while nothing has been drawn and the
 * tutorial is not playing.
 */
public final class ShowHandHintRunnable implements Runnable {
    public final ResultDrawFragment fragment;

    public ShowHandHintRunnable(ResultDrawFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFragmentDead(fragment) || fragment.handOverlay == null) return;
        if (fragment.hasEditableSteps() || fragment.mCurrentPainter.useDefaultActions) return;
        View hand = fragment.handOverlay;
        hand.setTranslationX(0);
        hand.setTranslationY(0);
        hand.setAlpha(0);
        hand.setVisibility(View.VISIBLE);
        hand.animate().alpha(1).setDuration(500).start();
    }
}
