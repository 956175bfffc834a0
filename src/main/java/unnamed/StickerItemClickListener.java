package unnamed;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.wastickers.SNDStickerSender;
import com.velvador.photostudio.wastickers.WAImage;
import com.velvador.photostudio.wastickers.activities.WANewStickersActivity;
import com.velvador.photostudio.wastickers.fragments.SNDStickersResultFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Tap on a sticker. On the new stickers screen it does what "create stickers" does. Among the
 * user's stickers it shares the sticker through the system's chooser.
 */
public final class StickerItemClickListener implements OnItemClickListener {
    public final WANewStickersActivity activity;
    public final View createStickersView;
    public final SNDStickersResultFragment resultFragment;
    public final Context context;

    public StickerItemClickListener(WANewStickersActivity activity, View createStickersView) {
        this.activity = activity;
        this.createStickersView = createStickersView;
        this.resultFragment = null;
        this.context = activity;
    }

    public StickerItemClickListener(SNDStickersResultFragment fragment, Context context) {
        this.activity = null;
        this.createStickersView = null;
        this.resultFragment = fragment;
        this.context = context;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        if (activity != null) {
            if (!UtilsCommon.isFinishingOrDestroyed(activity)) createStickersView.performClick();
            return;
        }
        if (UtilsCommon.isFragmentUnavailable(resultFragment) || resultFragment.isStateSaved()) return;
        GroupRecyclerViewAdapter.PositionInfo info = ((GroupRecyclerViewAdapter) resultFragment.recyclerView.getAdapter())
                .findPositionInfo(holder.getBindingAdapterPosition());
        WAImage image = info == null ? null : resultFragment.stickerAdapter.getItem(info.localPosition);
        if (image != null) new SNDStickerSender().send(context, image.comboId, resultFragment, image.getDisplayUri());
    }
}
