package unnamed;

import android.animation.ValueAnimator;

import com.velvador.photostudio.controls.tutorial.DrawCropTutorialLayout;

/** Each frame of the crop tutorial animation sets the hole radius and redraws the layout. */
public final class DrawCropAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final DrawCropTutorialLayout layout;

    public DrawCropAnimationListener(DrawCropTutorialLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        layout.cropEntry.radius = (Float) animation.getAnimatedValue();
        layout.invalidate();
    }
}
