package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.portrait.CompositionCommentsActivityPortrait;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.fragments.CompositionCommentFragment;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

/**
 * Comments screen for one composition. It is closed at once when comments are disabled or no
 * composition is available.
 */
public class CompositionCommentsActivity extends ToolbarActivity {

    private static final String logTag = UtilsCommon.makeLogTag(CompositionCommentsActivity.class.getSimpleName());

    private static final String EXTRA_COMMENT_JSON = "comment_json";
    private static final String EXTRA_FROM_DEEP_LINK = "from_deep_link";

    @State
    public CompositionModel mCompositionModel;

    @State
    public Boolean mFromDeepLink;

    public Toolbar toolbar;

    public static Intent createIntent(Context context, CompositionModel compositionModel) {
        Class cls = Utils.shouldHoldPortrait(context) ? CompositionCommentsActivityPortrait.class : CompositionCommentsActivity.class;
        Intent intent = new Intent(context, cls);
        intent.putExtra(TemplateModel.EXTRA, compositionModel);
        return intent;
    }

    /**
     * The deep-link form adds the comment as JSON plus a flag. The flag switches the back icon and
     * the Up target.
     */
    public static Intent createDeepLinkIntent(Context context, CompositionModel compositionModel, CompositionAPI.Comment comment) {
        Intent intent = createIntent(context, compositionModel);
        intent.putExtra(EXTRA_COMMENT_JSON, RestClient.getGson().toJson(comment));
        intent.putExtra(EXTRA_FROM_DEEP_LINK, true);
        return intent;
    }

    @Override
    public int getContentContainerLayoutRes() {
        return R.layout.activity_comments;
    }

    @Override
    public void trackSidebarOpen(AnalyticsEvent.SidebarActionType actionType) {
        super.trackSidebarOpen(actionType);
        if (UtilsCommon.isFinishingOrDestroyed(this)) return;
        Fragment f = getSupportFragmentManager().findFragmentByTag(CompositionCommentFragment.logTag);
        if (f instanceof CompositionCommentFragment) {
            ((CompositionCommentFragment) f).hideKeyboard();
        }
    }

    @Override
    public void setAppBarColor(int color) {
        View appBar = findViewById(R.id.toolbar_container);
        if (appBar != null) {
            appBar.setBackgroundColor(color);
        }
    }

    @Override
    public void updateTitle() {
        setToolbarTitle(R.string.mixes_comments);
        Boolean fromDeepLink = mFromDeepLink;
        // Null-safe check: a back arrow after a deep link, a close icon otherwise, including
        // before mFromDeepLink is set.
        showIconButton(fromDeepLink != null && fromDeepLink ? R.drawable.ic_back : R.drawable.stckr_ic_close);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Settings.isAllowComments(this)) {
            finish();
            return;
        }
        setContentBackgroundColor(R.attr.mainBgColor);


        Intent intent = getIntent();

        // Analytics is logged only on first creation. On recreation the model is not re-read from
        // the intent here.
        if (savedInstanceState == null) {
            mCompositionModel = intent.getParcelableExtra(TemplateModel.EXTRA);
            String compositionId = null;
            if (mCompositionModel != null) {
                compositionId = mCompositionModel.getAnalyticId();
            }
            String from = null;
            if (mCompositionModel != null) {
                from = mCompositionModel.source;
            }
            VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(this);
            EventParams.Builder params = EventParams.builder();
            params.put("compositionId", AnalyticsEvent.formatId(compositionId));
            params.put("from", from);
            analyticManager.logEvent("comments_screen_shown", params.build(), false);
        }


        // If no model is available, the screen finishes. This also applies after recreation.
        if (mCompositionModel == null) {
            finish();
            return;
        }

        final String commentJson = intent.getStringExtra(EXTRA_COMMENT_JSON);
        // The flag is taken from the intent on every create and replaces any restored value.
        mFromDeepLink = intent.getBooleanExtra(EXTRA_FROM_DEEP_LINK, false);
        if (mFromDeepLink) {
            updateTitle();
        }

        toolbar = findViewById(R.id.action_toolbar);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(
                CompositionCommentFragment.logTag);

        // A new fragment is added only when none with this tag exists. After recreation the
        // existing one is kept with its state.
        if (fragment == null) {
            CompositionModel compositionModel = mCompositionModel;
            final CompositionCommentFragment commentFragment = new CompositionCommentFragment();
            Bundle args = new Bundle();
            args.putParcelable(TemplateModel.EXTRA, compositionModel);
            args.putString(EXTRA_COMMENT_JSON, commentJson);
            commentFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, commentFragment,
                    CompositionCommentFragment.logTag);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public Intent getParentIntent() {
        // Both the field and the intent extra are checked, so a deep-link launch is detected even
        // if the field is unset.
        if (mFromDeepLink == null || !mFromDeepLink) {
            Intent intent = getIntent();
            if (intent == null || !intent.getBooleanExtra("from_deep_link", false)) {
                return super.getParentIntent();
            }
        }

        Intent photoChooserDeepLinkActivity = NewPhotoChooserActivity.createDeepLinkIntent(this, mCompositionModel);
        // NEW_TASK together with CLEAR_TOP makes Up go to the photo chooser, clearing activities
        // above any existing instance of it.
        photoChooserDeepLinkActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return photoChooserDeepLinkActivity;
    }
}
