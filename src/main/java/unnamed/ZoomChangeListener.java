/*
 * Keeps the drawing brush of ResultDrawFragment in step with zoom: on each zoom change it reads
 * the fragment's current radius, sets it as the painter's stroke width and refreshes the radius
 * preview. The zoom value passed in is not used, and the listener does nothing while the fragment
 * is unavailable.
 */
package unnamed;

import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.utils.UtilsCommon;

public final class ZoomChangeListener implements StickersImageView.OnZoomChangeListener {
    public final ResultDrawFragment fragment;

    public ZoomChangeListener(ResultDrawFragment resultDrawFragment) {
        this.fragment = resultDrawFragment;
    }

    @Override
    public final void onZoomChanged(float f) {
        ResultDrawFragment resultDrawFragment = this.fragment;
        if (!UtilsCommon.isFragmentUnavailable(resultDrawFragment)) {
            float radius = resultDrawFragment.currentRadius();
            resultDrawFragment.mCurrentPainter.strokeWidth = radius;
            resultDrawFragment.updateRadiusPreview(radius);
        }
    }
}
