/*
 * Observer that keeps the doll style adapter's selected id in step with the observed
 * Settings.Doll.Style and updates the list through DiffUtil. A null style maps to id -1. When the
 * id changes, it writes the new id to the adapter's selectedId first, then diffs the resources
 * list using the old and new ids and dispatches the result to listUpdateCallback.
 */
package unnamed;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;

import com.velvador.photostudio.doll.DollStyleGroupAdapter;
import com.velvador.photostudio.doll.DollStyleListFragment;
import com.velvador.photostudio.doll.DollStyleResources;
import com.velvador.photostudio.models.config.Settings;

import java.util.List;

public final class DollStyleObserver implements Observer {

    public final DollStyleListFragment fragment;

    public DollStyleObserver(DollStyleListFragment dollStyleListFragment) {
        fragment = dollStyleListFragment;
    }

    @Override
    public void onChanged(Object t) {

        DollStyleListFragment dollStyleListFragment =
                fragment;
        Settings.Doll.Style style =
                (Settings.Doll.Style) t;
        DollStyleGroupAdapter styleAdapter =
                dollStyleListFragment.styleAdapter;
        int newId;
        if (style == null) {
            newId = -1;
        } else {
            newId = style.id;
        }
        int selectedId = styleAdapter.selectedId;
        // The same id again, e.g. 3 followed by 3, returns without touching the adapter, so a
        // repeated emission costs no diff.
        if (selectedId != newId) {
            styleAdapter.selectedId = newId;

            List<DollStyleResources> oldList =
                    styleAdapter.resources;
            // The same list reference is passed as both old and new, so only the two ids given to
            // the callback differ between the two sides of the diff.
            List<DollStyleResources> newList =
                    styleAdapter.resources;
            DollStyleGroupAdapter
                    .DiffUtilCallback
                    diffUtilCallback =
                    new DollStyleGroupAdapter
                            .DiffUtilCallback(
                            oldList,
                            newList,
                            selectedId,
                            newId);

            DiffUtil
                    .calculateDiff(diffUtilCallback)
                    .dispatchUpdatesTo(styleAdapter.listUpdateCallback);
        }
    }
}
