/*
 * Shows a composition's result next to a text editor and sends the edited description to the
 * server. The caller passes the composition and its current description through the Intent.
 * onCreate places a preview fragment and an editor fragment. The editor calls back through
 * onDescriptionSubmitted, which sends the text as JSON. On success it broadcasts a
 * DescriptionChangedEvent and returns the new text as the activity result. finish hides the soft
 * keyboard first, if the editor still has focus.
 */
package com.velvador.photostudio.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.portrait.CompositionEditActivityPortrait;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.events.DescriptionChangedEvent;
import com.velvador.photostudio.fragments.CompositionPostEditorFragment;
import com.velvador.photostudio.fragments.CompositionPostPreviewFragment;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompositionEditActivity extends ToolbarActivity implements CompositionPostEditorFragment.DescriptionEditor {
    private static final String TAG = UtilsCommon.getTag(CompositionEditActivity.class.getSimpleName());

    @State
    public CompositionModel mCompositionModel;
    @State
    public String mCurrentDescription;

    /**
     * Opens the portrait subclass when Utils.shouldHoldPortrait says so. The model and text go
     * under TemplateModel.EXTRA and Intent.EXTRA_TEXT, the same keys onCreate and updateTitle
     * read.
     */
    public static Intent createIntent(Context context, final CompositionModel compositionModel, String currentDescription) {
        final Intent intent = new Intent(context,
                Utils.shouldHoldPortrait(context)
                        ? CompositionEditActivityPortrait.class
                        : CompositionEditActivity.class);
        intent.putExtra(TemplateModel.EXTRA, compositionModel);
        intent.putExtra(Intent.EXTRA_TEXT, currentDescription);
        return intent;
    }

    @Override
    public void finish() {
        // The editor is found by the tag it was added with in onCreate. If it is absent or dead,
        // the keyboard step is skipped and the activity just finishes.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CompositionPostEditorFragment.TAG);
        if (fragment instanceof CompositionPostEditorFragment) {
            CompositionPostEditorFragment editorFragment = (CompositionPostEditorFragment) fragment;
            if (!UtilsCommon.isFragmentDead(editorFragment)) {
                // Hide the keyboard only while the description field still holds focus
                EditText editText = editorFragment.editText;
                if (editText != null && editText == editorFragment.requireActivity().getCurrentFocus()) {
                    Utils.hideKeyboard(editorFragment.requireActivity(), editorFragment.editText);
                }
            }
        }
        super.finish();
    }

    @Override
    public void updateTitle() {
        // The title depends on the description passed in the Intent, not on the field. A null or
        // empty text gives the "add description" title, and any other text gives the "edit
        // description" title.
        String description = getIntent() == null ? null : getIntent().getStringExtra(Intent.EXTRA_TEXT);
        setToolbarTitle(TextUtils.isEmpty(description) ? R.string.mixes_comments_add_description : R.string.mixes_comments_edit_description);
        showIconButton(R.drawable.ic_back);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Settings.get(this);
        // With no Intent there is no composition to edit, so the activity closes before any view
        // or fragment is built.
        if (intent == null) {
            finish();
            return;
        }
        // Both fields are read from the Intent on every creation, including a recreation with
        // saved state.
        mCompositionModel = intent.getParcelableExtra(TemplateModel.EXTRA);
        mCurrentDescription = intent.getStringExtra(Intent.EXTRA_TEXT);
        setContentBackgroundColor(R.attr.mainBgColor);

        ViewGroup container = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_composition_post, container, true);

        AppHelpers.padForNavigationBar(this, findViewById(R.id.editor));

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(com.google.android.material.R.id.content);
        // A new preview is added unless the slot already holds a CompositionPostPreviewFragment
        // with the preview tag. Any other fragment in that slot is removed in the same
        // transaction.
        if (fragment == null || !(fragment instanceof CompositionPostPreviewFragment) || !CompositionPostPreviewFragment.TAG.equals(fragment.getTag())) {
            // The video URL wins whenever it is non-empty. For example, an empty resultVideoUrl
            // falls back to resultUrl.
            String resultUrl = TextUtils.isEmpty(mCompositionModel.resultVideoUrl) ? mCompositionModel.resultUrl : mCompositionModel.resultVideoUrl;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.add(com.google.android.material.R.id.content,
                    CompositionPostPreviewFragment.newInstance(Utils.parseUriOrNull(resultUrl), null, null, 0.0F),
                    CompositionPostPreviewFragment.TAG);
            transaction.commit();
        }

        fragmentManager = getSupportFragmentManager();
        // The editor is added only when the editor container is empty. After recreation, the
        // restored editor fragment is kept instead of a fresh one.
        if (fragmentManager.findFragmentById(R.id.editor) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment editorFragment = new CompositionPostEditorFragment();
            Bundle args = new Bundle();
            // The editor receives the starting description under the same EXTRA_TEXT key, plus an
            // "is_edit" flag set to true.
            args.putString(Intent.EXTRA_TEXT, mCurrentDescription);
            args.putBoolean("is_edit", true);
            editorFragment.setArguments(args);
            transaction.replace(R.id.editor, editorFragment, CompositionPostEditorFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    public void onDescriptionSubmitted(final View rootView, final String newDescription) {

        // The view stays disabled until one of the callbacks runs. This blocks a second submission
        // while a request is in flight.
        rootView.setEnabled(false);

        // A null or empty previous description counts as adding one; anything else is logged as an
        // edit.
        if (TextUtils.isEmpty(mCurrentDescription)) {
            AnalyticsEvent.logAddDescription(this, mCompositionModel.getAnalyticId());
        } else {
            AnalyticsEvent.logEditComment(this, mCompositionModel.getAnalyticId(), AnalyticsEvent.CommentOwner.Description);
        }

        // The body is the description wrapped in CompositionAPI.DescriptionHolder and turned into
        // JSON by the shared Gson instance.
        String json = RestClient.getGson()
                .toJson(new CompositionAPI.DescriptionHolder(newDescription));
        RestClient.getClient(this).setDescription(mCompositionModel.id, json)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // If the activity died before the response arrived, no view or result is
                        // touched.
                        if (UtilsCommon.isDead(CompositionEditActivity.this))
                            return;

                        rootView.setEnabled(true);

                        // The success path runs only when handleResponseError returns true.
                        // Otherwise the view is re-enabled and the screen stays open.
                        if (ErrorHandler.handleResponseError(CompositionEditActivity.this, response)) {
                            EventBus.getDefault().post(new DescriptionChangedEvent(mCompositionModel.id, newDescription));
                            Intent intent = new Intent();
                            // The new text goes back under EXTRA_TEXT, the same key the caller
                            // used to pass the old one.
                            intent.putExtra(Intent.EXTRA_TEXT, newDescription);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable e) {
                        if (UtilsCommon.isDead(CompositionEditActivity.this))
                            return;

                        rootView.setEnabled(true);

                        // A network failure re-enables the view so the user can retry, and shows
                        // the error in the coordinator layout.
                        ErrorHandler.showError(CompositionEditActivity.this, e, getCoordinatorLayout());
                    }
                });
    }
}
