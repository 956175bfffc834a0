package unnamed;

import android.content.Context;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.deeplink.DeepLinkType;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.CategoryModel;

import kotlin.jvm.functions.Function0;

/** Loads the forced category of the photo chooser from the database; null without an id. */
public final class CategoryModelTask implements Function0<CategoryModel> {
    public final Context context;
    public final Integer categoryId;

    public CategoryModelTask(NewPhotoChooserActivity activity, Integer categoryId) {
        this.context = activity.getApplicationContext();
        this.categoryId = categoryId;
    }

    @Override
    public CategoryModel invoke() {
        if (categoryId == null || categoryId <= 0) return null;
        Object content = DbHelper.getInstance(context).loadDeepLinkContent(categoryId, DeepLinkType.Category);
        return content instanceof CategoryModel ? (CategoryModel) content : null;
    }
}
