package unnamed;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.velvador.photostudio.fragments.HistoryFragment;
import com.velvador.photostudio.models.TypedContent;

import java.util.List;

/**
 * Shows each new history list in the fragment and tells the enclosing tabs fragment how many
 * entries there are, so it can update its history tab.
 */
public final class HistoryChangedObserver implements Observer<List<TypedContent>> {
    public final HistoryFragment fragment;

    public HistoryChangedObserver(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(List<TypedContent> items) {
        fragment.showItems(items);
        Fragment parent = fragment.getParentFragment();
        if (parent instanceof HistoryFragment.HistoryChangedListener) {
            ((HistoryFragment.HistoryChangedListener) parent).onHistoryChanged(items == null ? 0 : items.size());
        }
    }
}
