/*
 * Holds the portrait layout activity, its layout resources and the view fragment in public mutable
 * fields, typed as a sticker drawable LimitCallback; it declares no methods of its own.
 */
package unnamed;

import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayoutResources;
import com.velvador.stickers.controls.MutableClipImageStickerDrawable;

public final class NeuroPortraitLimitCallback implements MutableClipImageStickerDrawable.LimitCallback {
    public NeuroPortraitLayoutActivity activity;
    public NeuroLayoutResources layoutResources;
    public NeuroPortraitLayoutViewFragment fragment;
}
