/*
 * Applies the animator's current value as the alpha of three views held by the player control
 * layout manager, so on each animation update all three fade together.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.StyledPlayerControlViewLayoutManager;

public final class ControlViewFadeListener implements ValueAnimator.AnimatorUpdateListener {
    public final StyledPlayerControlViewLayoutManager layoutManager;

    public ControlViewFadeListener(StyledPlayerControlViewLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        StyledPlayerControlViewLayoutManager proxy = layoutManager;

        // The animator must produce Float values, or this cast fails. Each of b, c and e is
        // null-checked on its own, so a missing view is skipped while the others still fade.
        float alpha = (Float) animation.getAnimatedValue();
        View controlV = proxy.b;

        if (controlV != null) {
            controlV.setAlpha(alpha);
        }

        ViewGroup controlVG = proxy.c;

        if (controlVG != null) {
            controlVG.setAlpha(alpha);
        }

        ViewGroup controlW = proxy.e;

        if (controlW != null) {
            controlW.setAlpha(alpha);
        }
    }
}
