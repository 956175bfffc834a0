package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;

/** Tap on the category header: back to the category screen, as BackToCategoryClickListener does. */
public final class CategoryClickListener implements View.OnClickListener {
    public final BackToCategoryClickListener delegate;

    public CategoryClickListener(NewPhotoChooserActivity activity) {
        this.delegate = new BackToCategoryClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        delegate.onClick(view);
    }
}
