package unnamed;

import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * The image padding of the drawing view changed: the brush radius depends on the shown image size,
 * so the painter and the preview get it again (as on zoom).
 */
public final class ImagePaddingListener implements StickersImageView.OnImagePaddingChangeListener {
    public final ResultDrawFragment fragment;

    public ImagePaddingListener(ResultDrawFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onImagePaddingChanged() {
        if (UtilsCommon.isFragmentUnavailable(fragment)) return;
        float radius = fragment.currentRadius();
        fragment.mCurrentPainter.strokeWidth = radius;
        fragment.updateRadiusPreview(radius);
    }
}
