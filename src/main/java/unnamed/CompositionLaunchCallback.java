/*
 * Runs after a background task ends and, unless the document's template models are invalid, hides
 * the progress indicator, builds a CompositionModel carrying analytics names and starts one of
 * three screens, picked by the clicked view id and the activity type. The Throwable passed to
 * onResult is never read, so the same navigation happens whether or not the task failed. The host
 * fragment starts the intent after the theme extra step, which uses the host's activity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.velvador.photostudio.activities.CompositionCommentsActivity;
import com.velvador.photostudio.activities.CompositionRepostsActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.client.CompositionAPI.Comment;
import com.velvador.photostudio.client.CompositionAPI.Doc;
import com.velvador.photostudio.client.CompositionAPI.User;
import com.velvador.photostudio.client.CompositionAPI.UserActivity;
import com.velvador.photostudio.fragments.ProfileInfoFragment;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;

/**
 * Opens the screen that matches a user activity entry: the photo chooser, the comments
 * or the reposts of the composition.
 */
public final class CompositionLaunchCallback implements KtUtils.OnPostExecute<Throwable> {

    /**
     * Fragment that starts the chosen screen; its activity is also passed to the theme extra step.
     */
    public final ProfileInfoFragment host;
    public final Doc doc;
    /**
     * Activity whose progress indicator is hidden and which builds the photo chooser intent.
     */
    public final ToolbarActivity activity;
    public final UserActivity.Type actionType;
    /**
     * Author of the activity entry; may be null, and then an anonymous analytics name is built
     * from the doc id.
     */
    public final User user;
    public final Context context;
    /**
     * View id of the clicked control; android.R.id.icon2 opens the photo chooser whatever the
     * activity type.
     */
    public final int actionId;
    /**
     * Only read for NEW_COMMENT, where it goes into the comments deep link.
     */
    public final Comment comment;

    public CompositionLaunchCallback(ProfileInfoFragment host,
                                     Doc doc,
                                     ToolbarActivity activity,
                                     UserActivity.Type actionType,
                                     User user,
                                     Context context,
                                     int actionId,
                                     Comment comment) {
        this.host = host;
        this.doc = doc;
        this.activity = activity;
        this.actionType = actionType;
        this.user = user;
        this.context = context;
        this.actionId = actionId;
        this.comment = comment;
    }

    @Override
    public void onResult(Throwable error) {
        final Doc doc = this.doc;
        final ToolbarActivity activity = this.activity;
        final UserActivity.Type actionType = this.actionType;
        final User user = this.user;
        final Context context = this.context;
        final int actionId = this.actionId;
        final Comment comment = this.comment;

        // Returns before the progress indicator is hidden, so with invalid template models the
        // indicator stays as it is and nothing opens.
        if (doc.isInvalidTemplateModels()) {
            return;
        }

        activity.setProgressVisible(false);
        String actionName = actionType.getAnalyticsName();
        // Example: a user with uid 42 gives "42"; with no user the name comes from
        // Doc.createAnonAnalyticName(doc.id).
        String fullUserName = user != null ? Integer.toString(user.uid) : Doc.createAnonAnalyticName(doc.id);
        CompositionModel model = new CompositionModel(context, doc, actionName, fullUserName, -1);
        Intent intent;

        // icon2 is tested first, so a click on it opens the photo chooser even for a comment or
        // repost entry.
        if (actionId == android.R.id.icon2 || actionType == UserActivity.Type.LIKE) {
            // Only this branch logs an analytics event before navigating.
            AnalyticsEvent.logCompositionTemplateSelected(context, model.getAnalyticId(), -1, actionName, fullUserName);
            intent = NewPhotoChooserActivity.createIntent(activity, model);
        } else if (actionType == UserActivity.Type.NEW_COMMENT) {
            intent = CompositionCommentsActivity.createDeepLinkIntent(context, model, comment);
        } else if (actionType == UserActivity.Type.REPOST) {
            intent = CompositionRepostsActivity.newIntent(context, model);
        } else {
            // Any other type opens nothing, although the progress indicator has already been
            // hidden.
            return;
        }

        // Runs before startActivity, so whatever this step adds to the intent reaches the new
        // screen.
        ToolbarActivity.withThemeExtra(host.getActivity(), intent);
        host.startActivity(intent);
    }
}
