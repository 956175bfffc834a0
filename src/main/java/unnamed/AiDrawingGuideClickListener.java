/*
 * Opens the web banner screen for the "ai-drawing__guide" banner when the view is clicked. It
 * launches that screen from the photo chooser activity the listener holds.
 */
package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.WebBannerActivity;
import com.velvador.photostudio.models.Banner;
import com.velvador.stickers.utils.UtilsCommon;

public final class AiDrawingGuideClickListener implements View.OnClickListener {
    public final NewPhotoChooserActivity activity;

    public AiDrawingGuideClickListener(NewPhotoChooserActivity proxy) {
        activity = proxy;
    }

    @Override
    public final void onClick(View v) {
        NewPhotoChooserActivity proxy = activity;

        // A click that arrives while the activity is finishing is ignored, so no new screen is
        // started from it.
        if (UtilsCommon.isActivityFinishing(proxy)) {
            return;
        }

        proxy.startActivity(
                WebBannerActivity.createIntentWithoutParams(
                    proxy,
                    new Banner("ai-drawing__guide", proxy),
                    true
                )
        );
    }
}
