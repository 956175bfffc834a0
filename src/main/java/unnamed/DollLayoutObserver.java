/*
 * Observer that keeps the layout adapter's selected id in step with the observed layout and
 * updates only the rows affected by the change.
 */
package unnamed;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;

import com.velvador.photostudio.doll.DollLayoutGroupAdapter;
import com.velvador.photostudio.doll.DollLayoutListFragment;
import com.velvador.photostudio.models.config.Settings;

public final class DollLayoutObserver implements Observer {
    public final DollLayoutListFragment fragment;

    public DollLayoutObserver(DollLayoutListFragment dollLayoutListFragment) {
        this.fragment = dollLayoutListFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        DollLayoutListFragment dollLayoutListFragment = this.fragment;
        Settings.Doll.Layout layout = (Settings.Doll.Layout) obj;
        DollLayoutGroupAdapter dollLayoutGroupAdapter = dollLayoutListFragment.layoutAdapter;
        // A null layout means no selection, stored as -1.
        int newId = -1;
        if (layout != null) {
            newId = layout.id;
        }
        int oldId = dollLayoutGroupAdapter.selectedId;
        // The same id is a no-op. Otherwise the diff receives the same list twice with the old and
        // new ids, for example 3 and 7, so the only difference it can report comes from the
        // selection.
        if (oldId != newId) {
            dollLayoutGroupAdapter.selectedId = newId;
            DiffUtil.calculateDiff(new DollLayoutGroupAdapter.DiffUtilCallback(dollLayoutGroupAdapter.layouts, dollLayoutGroupAdapter.layouts, oldId, newId)).dispatchUpdatesTo(dollLayoutGroupAdapter.updateCallback);
        }
    }
}
