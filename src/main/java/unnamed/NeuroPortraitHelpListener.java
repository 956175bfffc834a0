package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;

/** Title tap on a neuro portrait: opens the drawing guide (AiDrawingGuideClickListener). */
public final class NeuroPortraitHelpListener implements View.OnClickListener {
    public final AiDrawingGuideClickListener delegate;

    public NeuroPortraitHelpListener(NewPhotoChooserActivity activity) {
        this.delegate = new AiDrawingGuideClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        delegate.onClick(view);
    }
}
