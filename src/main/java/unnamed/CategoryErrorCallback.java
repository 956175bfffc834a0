package unnamed;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.models.CategoryModel;
import com.velvador.photostudio.utils.KtUtils;

/** Result of CategoryModelTask: a found category is bound (CategoryModelCallback); none is ignored. */
public final class CategoryErrorCallback implements KtUtils.OnPostExecute<CategoryModel> {
    public final CategoryModelCallback delegate;

    public CategoryErrorCallback(NewPhotoChooserActivity activity) {
        this.delegate = new CategoryModelCallback(activity);
    }

    @Override
    public void onResult(CategoryModel result) {
        delegate.onResult(result);
    }
}
