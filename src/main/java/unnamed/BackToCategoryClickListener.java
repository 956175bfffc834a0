/*
 * Click handler that, while the NewPhotoChooserActivity is still usable, logs a "back_to_category"
 * button tap and then reopens CategoryActivity for the activity's category model. Both steps
 * dereference templateModel and mCategoryModel, so both must be non-null before a click, or a
 * NullPointerException is thrown.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.velvador.photostudio.activities.CategoryActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class BackToCategoryClickListener implements View.OnClickListener {

    public final NewPhotoChooserActivity activity;

    public BackToCategoryClickListener(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        NewPhotoChooserActivity photoChooserActivity =
                activity;
        // A listener built with a null activity throws NullPointerException here, before the
        // availability check.
        Objects.requireNonNull(
                photoChooserActivity
        );

        boolean nonContainerCallback =
                UtilsCommon.isActivityUnavailable(photoChooserActivity);
        // A click that arrives after the activity has become unavailable is ignored: no event is
        // logged and no activity is started.
        if (!nonContainerCallback) {

            String legacyId =
                    photoChooserActivity.templateModel.legacyId;

            String categoryModelLegacyId =
                    photoChooserActivity.mCategoryModel.legacyId;

            String buttonTapped =
                    AnalyticsEvent.TAG;

            String screenName =
                    "back_to_category";
            String
                    componentScreenName =
                    AnalyticsUtils
                            .getComponentScreenName(
                                    photoChooserActivity);

            // The template's and the category's legacy ids go with the event; the last three
            // arguments are passed as null.
            AnalyticsEvent
                    .logButtonTapped(
                            photoChooserActivity,
                            screenName,
                            componentScreenName,
                            legacyId,
                            categoryModelLegacyId,
                            null,
                            null,
                            null);

            Intent intent =
                    CategoryActivity
                            .createIntent(
                                    photoChooserActivity,
                                    photoChooserActivity.mCategoryModel
                            );
            // CLEAR_TOP with SINGLE_TOP: if a CategoryActivity is already in the task, the
            // activities above it are finished and that instance gets the intent through
            // onNewIntent instead of being recreated.
            int flags =
                    Intent
                            .FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP;

            intent
                    .addFlags(flags);

            photoChooserActivity
                    .startActivity(intent);
        }
    }
}
