/*
 * Animator update listener that casts each animated value of a ValueAnimator to Float and passes
 * it to the layout manager's a. The animator must produce floats, e.g. one from
 * ValueAnimator.ofFloat; an int animator would make the cast throw ClassCastException. A null
 * layout manager throws NullPointerException on the first update.
 */
package unnamed;

import android.animation.ValueAnimator;

import com.google.android.exoplayer2.ui.StyledPlayerControlViewLayoutManager;

import java.util.Objects;

public final class StyledPlayerLayoutAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final StyledPlayerControlViewLayoutManager layoutManager;

    public StyledPlayerLayoutAnimatorListener(StyledPlayerControlViewLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        StyledPlayerControlViewLayoutManager controlViewLayoutManager =
                layoutManager;
        Objects.requireNonNull(
                controlViewLayoutManager
        );
        Float alpha = (Float)
                valueAnimator
                        .getAnimatedValue();
        controlViewLayoutManager.a(alpha);
    }
}
