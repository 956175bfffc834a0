package unnamed;

import com.velvador.photostudio.adapters.PhotoChooserMultiSelectAdapter;
import com.velvador.photostudio.fragments.PhotoMultiListFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.LinkedList;

import androidx.core.util.Pair;

/**
 * Photos of the selection whose file is gone (neither a recent copy nor the source is there):
 * their slots are cleared, so they must be chosen again.
 */
public final class CheckPhotoCallback implements KtUtils.OnPostExecute<LinkedList<Pair<String, CropNRotateModel>>> {
    public final PhotoMultiListFragment fragment;

    public CheckPhotoCallback(PhotoMultiListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(LinkedList<Pair<String, CropNRotateModel>> missing) {
        if (UtilsCommon.isDead(fragment) || missing == null || missing.isEmpty()) return;
        PhotoChooserMultiSelectAdapter adapter = fragment.getAdapter();
        if (adapter == null) return;
        boolean changed = false;
        for (Pair<String, CropNRotateModel> pair : missing) {
            int index = adapter.models.indexOf(pair.second);
            if (index >= 0) {
                adapter.models.set(index, null);
                changed = true;
            }
        }
        if (changed) {
            adapter.notifyDataSetChanged();
            fragment.updatePagerMode();
        }
    }
}
