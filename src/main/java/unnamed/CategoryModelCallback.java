/*
 * Post-execute callback that stores a loaded CategoryModel on the photo chooser activity and binds
 * it.
 */
package unnamed;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.models.CategoryModel;
import com.velvador.photostudio.utils.KtUtils;

import java.util.Objects;

public final class CategoryModelCallback implements KtUtils.OnPostExecute {
    public final NewPhotoChooserActivity activity;

    public CategoryModelCallback(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Object obj) {
        Objects.requireNonNull(activity);
        // A null result leaves the activity's category and views untouched; only a non-null result
        // replaces mCategoryModel, and it does so before bindCategory runs so binding sees the new
        // model.
        if (obj != null) {
            activity.mCategoryModel = (CategoryModel) obj;
            activity.bindCategory();
        }
    }
}
