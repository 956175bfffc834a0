package unnamed;

import com.velvador.photostudio.fragments.CompositionInfoFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * A second after the composition shows: the layers (original) button pulses once, as a hint that
 * holding the picture shows the original.
 */
public final class CompositionInfoDelayedRunnable implements Runnable {
    public final CompositionInfoFragment fragment;

    public CompositionInfoDelayedRunnable(CompositionInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFinishingOrDestroyed(fragment) || fragment.layersButton == null) return;
        fragment.layersButton.animate().scaleX(1.2f).scaleY(1.2f)
                .setDuration(fragment.transitionDurationMillis)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        fragment.layersButton.animate().scaleX(1f).scaleY(1f)
                                .setDuration(fragment.transitionDurationMillis).start();
                    }
                }).start();
    }
}
