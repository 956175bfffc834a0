package unnamed;

import com.velvador.photostudio.draw.ResultDrawFragment;

/**
 * Posted after a brush or eraser tap: fades the brush radius preview out again. A new tap
 * removes the pending one first (showRadiusPreview(true)).
 */
public final class HideHandOverlayRunnable implements Runnable {
    public final ResultDrawFragment fragment;

    public HideHandOverlayRunnable(ResultDrawFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showRadiusPreview(false);
    }
}
