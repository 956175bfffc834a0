/*
 * When the observed doll style changes, replaces the adapter's layout list with the style's
 * layouts, or with null when the style is null. It then dispatches a DiffUtil result between the
 * old and new lists to the adapter's update callback, rather than refreshing the whole list.
 */
package unnamed;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;

import com.velvador.photostudio.doll.DollLayoutGroupAdapter;
import com.velvador.photostudio.doll.DollLayoutListFragment;
import com.velvador.photostudio.models.config.Settings;

import java.util.ArrayList;
import java.util.List;

public final class DollLayoutStyleObserver implements Observer {
    public final DollLayoutListFragment fragment;

    public DollLayoutStyleObserver(DollLayoutListFragment proxy) {
        fragment = proxy;
    }

    @Override
    public final void onChanged(Object o) {
        DollLayoutListFragment proxy = fragment;

        Settings.Doll.Style style = (Settings.Doll.Style) o;
        DollLayoutGroupAdapter adapter = proxy.layoutAdapter;

        ArrayList<Settings.Doll.Layout> layouts = style != null ? style.layouts : null;
        // The old list is read before the field is overwritten because the diff callback needs
        // both lists. The current selected id is passed as both the old and the new selection.
        List<Settings.Doll.Layout> list = adapter.layouts;
        adapter.layouts = layouts;
        DiffUtil.calculateDiff(new DollLayoutGroupAdapter.DiffUtilCallback(list, layouts, adapter.selectedId, adapter.selectedId)).dispatchUpdatesTo(adapter.updateCallback);
    }
}
