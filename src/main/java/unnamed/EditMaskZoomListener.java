package unnamed;

import com.velvador.photostudio.fragments.EditMaskFragment;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * The mask editor was zoomed: the brush keeps its on-screen size, so the painter and the preview
 * get the zoom-adjusted radius again.
 */
public final class EditMaskZoomListener implements StickersImageView.OnZoomChangeListener {
    public final EditMaskFragment fragment;

    public EditMaskZoomListener(EditMaskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onZoomChanged(float zoom) {
        if (UtilsCommon.isFragmentUnavailable(fragment) || fragment.mActivePainter == null) return;
        float radius = fragment.currentRadius();
        fragment.mActivePainter.strokeWidth = radius;
        fragment.sizeRadiusPreview(radius);
    }
}
