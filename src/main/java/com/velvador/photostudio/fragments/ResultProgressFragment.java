/*
 * Fragment shown while a template is being processed. It shows a progress bar and status text, and
 * while the user waits it offers pairs of templates to vote between, logging each pair shown and
 * each vote as analytics events. While started, it listens on the EventBus for a sticky
 * web-processing event for the current session and opens a web-processing fragment. That
 * fragment's callback restores processor state, returns to the photo chooser, or closes the
 * activity. Progress and interstitial state are saved through the @State fields. The vote counter
 * and the current pair are saved by hand in onSaveInstanceState and read back in onViewCreated.
 */
package com.velvador.photostudio.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.events.WebProcessingEvent;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.services.processing.ProcessorStateData;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.DatabaseQueryFunction;
import unnamed.ResultProgressTemplateCallback;
import unnamed.StringUtils;

public class ResultProgressFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.makeTag(ResultProgressFragment.class.getSimpleName());

    /**
     * Assigned in onViewCreated. Both descriptionCycler and updateProgress write to it.
     */
    public TextView statusText;
    /**
     * Read from the arguments in onCreateView, so updateToolbarTitle does nothing before then.
     */
    public TemplateModel template;

    @State
    public boolean mInterstitialWasShown;
    @State
    public boolean mFirstPreResultInterstitialWasClosed;
    @State
    public boolean mSecondPreResultInterstitialWasClosed;
    @State
    public ProcessingProgressEvent mProgressEvent = new ProcessingProgressEvent(-1, ProcessingProgressState.PREPARING);

    @State
    public ProcessingResultEvent mProcessingResult;

    /**
     * Inflates the processing menu into a ResultActivity toolbar. Tapping any item asks the
     * activity to show the result once it is resumed.
     */
    public final Runnable setupMenuTask = new Runnable() {
        @Override
        public void run() {
            // The task may run after the fragment has closed, so it checks first and does nothing
            // in that case.
            if (UtilsCommon.isFragmentClosed(ResultProgressFragment.this)) {
                return;
            }

            final FragmentActivity activity = getActivity();
            if (activity instanceof ResultActivity) {
                final ResultActivity resultActivity = (ResultActivity) activity;
                resultActivity.inflateToolbarMenu(R.menu.result_processing);

                resultActivity.setMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        if (UtilsCommon.isFragmentClosed(ResultProgressFragment.this)) {
                            // The click is still reported as handled when the fragment is closed.
                            return true;
                        }

                        final FragmentActivity activity = getActivity();
                        if (activity instanceof ResultActivity) {
                            final ResultActivity resultActivity = (ResultActivity) activity;
                            resultActivity.showResultWhenResumed();
                        }

                        return true;
                    }
                });
            }
        }
    };

    /**
     * Bundle keys for the vote state. They are written in onSaveInstanceState and read in
     * onViewCreated.
     */
    private static final String RATE_COUNTER = "rate_counter";
    private static final String RATE_LEFT = "rate_left";
    private static final String RATE_RIGHT = "rate_right";

    /**
     * pendingTemplates is a queue that showNextPair takes two at a time. After each vote, both
     * templates of the pair are appended to votedTemplates.
     */
    public final ArrayList<TemplateModel> pendingTemplates = new ArrayList<>();
    public final ArrayList<TemplateModel> votedTemplates = new ArrayList<>();

    // Shows the progress descriptions one after another, 3 seconds apart, stopping at the last one
    public final Runnable descriptionCycler = new Runnable() {
        public final int[] descriptionResIds = new int[] {
                R.string.progress_description_1,
                R.string.progress_description_2,
                R.string.progress_description_3
        };

        // Not reset on pause or resume, so a resumed cycle carries on from the same index. Once
        // the last text is reached, each resume shows the last text again.
        public int descriptionIndex = 0;

        @Override
        public void run() {
            if (UtilsCommon.isFragmentClosed(ResultProgressFragment.this)) {
                return;
            }
            // statusText is null until onViewCreated runs.
            if (statusText == null) {
                return;
            }

            statusText.setText(descriptionResIds[descriptionIndex]);
            // With three texts: index 0 is shown at once, index 1 after 3 s, index 2 after 6 s,
            // and then 2 equals length − 1, so nothing more is posted.
            if (descriptionIndex < descriptionResIds.length - 1) {
                descriptionIndex += 1;
                statusText.postDelayed(this, 3000);
            }
        }
    };

    /**
     * Handles the three outcomes of the web-processing fragment. Each handler does nothing once
     * this fragment has closed.
     */
    public final ResultWebProcessingFragment.Callback webCallback = new ResultWebProcessingFragment.Callback() {
        @Override
        public void onResult(final Fragment from, final ProcessorStateData processingState) {
            if (UtilsCommon.isFragmentClosed(ResultProgressFragment.this)) {
                return;
            }
            // Passes the returned processor state back to OpeProcessor to continue processing.
            OpeProcessor.restoreState(requireContext(), processingState);
        }

        @Override
        public void onFailure() {
            if (UtilsCommon.isFragmentClosed(ResultProgressFragment.this)) {
                return;
            }
            final FragmentActivity activity = requireActivity();
            if (activity instanceof ResultActivity) {
                final ResultActivity resultActivity = (ResultActivity) activity;
                // Builds a chooser intent for the same template. FLAG_ACTIVITY_CLEAR_TOP removes
                // any activities above an existing chooser instance, and then this activity
                // finishes.
                final Intent intent = NewPhotoChooserActivity.buildIntent(
                        resultActivity,
                        resultActivity.mTemplate,
                        false,
                        true);
                ToolbarActivity.withThemeExtra(resultActivity, intent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultActivity.startActivity(intent);
                resultActivity.finish();
            }
        }

        @Override
        public void onCancel3() {
            if (UtilsCommon.isFragmentClosed(ResultProgressFragment.this)) {
                return;
            }
            requireActivity().finish();
        }
    };

    /**
     * Sets the title only when the host is a ToolbarActivity and template is set. It is called
     * from onAttach and again from onActivityCreated, after onCreateView has read the template.
     */
    public final void updateToolbarTitle() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity && template != null) {
            ((ToolbarActivity) activity).setToolbarTitle(R.string.processing_title);
        }
    }

    /**
     * Being sticky, an event posted before registration in onStart is still delivered. Removing it
     * after use stops it being delivered again on the next onStart. Events from other session ids
     * are ignored. Assumes the host activity is a ResultActivity.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(17)
    public void handle(final WebProcessingEvent event) {
        final ResultActivity activity = (ResultActivity) requireActivity();
        final double sessionId = activity.mSessionId;
        if (!UtilsCommon.isFragmentClosed(this) && event.sessionId == sessionId) {
            EventBus.getDefault().removeStickyEvent(WebProcessingEvent.class);
            ResultWebProcessingFragment.show(activity, event.stateData, template, webCallback);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateToolbarTitle();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        updateToolbarTitle();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        requireContext();

        // The arguments must hold a TemplateModel under TemplateModel.EXTRA, since template is
        // used right away.
        template = getArguments().getParcelable(TemplateModel.EXTRA);

        final boolean isWebProcessingTemplate = !(template instanceof CompositionModel) && template.containsWebProcessing();

        return inflater.inflate(R.layout.result_processing, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any pending cycler post so it does not run while paused. onResume posts it
        // again.
        statusText.removeCallbacks(descriptionCycler);
    }

    @Override
    public void onResume() {
        super.onResume();
        statusText.post(descriptionCycler);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The counter is always saved, but the pair only when both sides are set. Otherwise
        // getParcelable yields null for them on restore.
        outState.putInt(RATE_COUNTER, voteCounter);

        if (leftTemplate != null && rightTemplate != null) {
            outState.putParcelable(RATE_LEFT, leftTemplate);
            outState.putParcelable(RATE_RIGHT, rightTemplate);
        }
    }

    /**
     * Vote state: the number of completed votes, the pair on screen, and the animator whose
     * current child holds the two template cards.
     */
    public int voteCounter;
    public TemplateModel leftTemplate;
    public TemplateModel rightTemplate;
    public ViewAnimator viewAnimator;

    /**
     * The current child of viewAnimator must hold the left card at index 0 and the right card at
     * index 1.
     */
    public final void showTemplatePair(final TemplateModel left, final TemplateModel right) {
        final ViewGroup container = (ViewGroup) viewAnimator.getCurrentView();
        bindTemplate(container.getChildAt(0), left);
        bindTemplate(container.getChildAt(1), right);
    }

    /**
     * Fills one card and hides its vote mark (icon2). Clearing earlier Glide requests on the
     * reused ImageView stops an old preview from landing on it. The tag carries the model to the
     * click listener, and enabling viewAnimator allows votes again.
     */
    public final void bindTemplate(final View view, final TemplateModel model) {
        final Context context = getContext();
        final TextView titleView = view.findViewById(android.R.id.title);
        titleView.setText(LocalizedString.getLocalized(context, model.title));
        view.findViewById(android.R.id.icon2).setVisibility(View.GONE);
        final Uri previewUri = Utils.parseUriOrNull(model.getPreviewUrl(context));
        final ImageView previewView = view.findViewById(android.R.id.primary);
        final RequestManager requestManager = Glide.with(this);
        requestManager.clear(previewView);
        requestManager.asBitmap()
                .load(previewUri)
                .apply(UtilsCommon.getRequestOption(context))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(R.drawable.no_photo_themed)
                .listener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
                .into(previewView);
        view.setTag(model);
        view.setOnClickListener(templateClickListener);
        viewAnimator.setEnabled(true);
    }

    public View.OnClickListener templateClickListener = new View.OnClickListener() {
        // Time of the last accepted vote, used for the 1.5 s debounce.
        public long lastClickTime;

        @Override
        public void onClick(final View view) {
            if (UtilsCommon.isFragmentClosed(ResultProgressFragment.this)) {
                return;
            }
            final Object tag = view.getTag();
            if (!(tag instanceof TemplateModel)) {
                return;
            }
            // viewAnimator's enabled flag acts as a lock. It is turned off for the vote animation
            // and turned back on by bindTemplate.
            if (viewAnimator.isEnabled()) {
                // Ignore clicks that come less than 1.5 seconds after the previous vote
                if (SystemClock.uptimeMillis() - lastClickTime >= 1500) {
                    lastClickTime = SystemClock.uptimeMillis();
                    viewAnimator.setEnabled(false);

                    // Clearing the tag makes another tap on this card fail the instanceof check.
                    view.setTag(null);
                    final TemplateModel clicked = (TemplateModel) tag;

                    // The vote mark fades from 0 to 1 and turns from −30° to 0° over 1 s,
                    // overshooting before it settles.
                    final View icon2 = view.findViewById(android.R.id.icon2);
                    icon2.setAlpha(0f);
                    final ViewPropertyAnimator animator = icon2.animate();
                    icon2.setRotation(-30);
                    animator.rotation(0);
                    icon2.setVisibility(View.VISIBLE);
                    animator.alpha(1f)
                            .setDuration(1000)
                            .setInterpolator(new AnticipateOvershootInterpolator(4f))
                            .setListener(new AnimatorListenerAdapter() {
                                public final void finishVote() {
                                    if (UtilsCommon.isFragmentClosed(ResultProgressFragment.this)) {
                                        return;
                                    }
                                    // Returns without logging or advancing when no pair is set.
                                    if (leftTemplate == null || rightTemplate == null) {
                                        return;
                                    }
                                    final Context context = getContext();
                                    final VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                                    final EventParams.Builder builder = EventParams.builder();
                                    builder.add("selectedTemplateLegacyId", AnalyticsEvent.toAnalyticsValue(clicked.legacyId));
                                    builder.add("leftTemplateLegacyId", AnalyticsEvent.toAnalyticsValue(leftTemplate.legacyId));
                                    builder.add("rightTemplateLegacyId", AnalyticsEvent.toAnalyticsValue(rightTemplate.legacyId));
                                    final EventParams params = builder.getParams();
                                    // The counter is the number of votes before this one, so the
                                    // first vote logs "0".
                                    params.values.put("counter", Integer.toString(voteCounter));
                                    manager.sendEvent("vote_done", params, false);

                                    // Both templates are recorded whichever one was chosen.
                                    votedTemplates.add(leftTemplate);
                                    votedTemplates.add(rightTemplate);

                                    rightTemplate = null;
                                    leftTemplate = null;

                                    voteCounter++;
                                    // Moves to the next child of the animator, and showNextPair
                                    // then binds the new pair into that child.
                                    viewAnimator.showNext();
                                    showNextPair();
                                }

                                @Override
                                public void onAnimationCancel(final Animator animation) {
                                    finishVote();
                                }

                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    finishVote();
                                }
                            })
                            .start();
                }
            }
        }
    };

    /**
     * Starts a background template query when fewer than 4 templates are queued. Then, if no pair
     * is on screen and at least 2 are queued, takes the first two, logs vote_shown and binds them.
     * For example, with 3 queued and no pair, a load starts, the pair takes two, and one remains.
     */
    public final void showNextPair() {
        final Context context = requireContext().getApplicationContext();

        // Load more templates to rate when the queue runs low
        if (pendingTemplates.size() < 4) {
            // The query is tied to this fragment's lifecycle, and its result goes to a callback
            // that holds this fragment.
            KtUtils.executeAsyncOnLifecycle(
                    "getRateRandomTemplates",
                    this,
                    new DatabaseQueryFunction(context), new ResultProgressTemplateCallback(this)
            );
        }

        if (leftTemplate == null || rightTemplate == null) {
            if (pendingTemplates.size() >= 2) {
                leftTemplate = pendingTemplates.remove(0);
                rightTemplate = pendingTemplates.remove(0);
                final VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                final EventParams.Builder builder = EventParams.builder();
                StringUtils.addTwoParams(leftTemplate.legacyId, builder, "leftTemplateLegacyId",
                        rightTemplate.legacyId, "rightTemplateLegacyId");
                final EventParams params = builder.getParams();
                // The counter is the number of votes completed so far.
                params.values.put("counter", Integer.toString(voteCounter));
                manager.sendEvent("vote_shown", params, false);
                showTemplatePair(leftTemplate, rightTemplate);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because registration lasts from onStart to onStop, handle runs only while the fragment
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Stores both events before the context check, so they are saved even when the fragment is
     * detached. For the DONE state the status text is left as it was. Returns false on every path.
     */
    public boolean updateProgress(final ProcessingProgressEvent progressEvent,
                                  final ProcessingResultEvent processingResult) {

        mProgressEvent = progressEvent;
        mProcessingResult = processingResult;

        final Context context = getContext();
        if (context == null) {
            return false;
        }

        final String statusText = progressEvent.buildStatusText(context);
        if (this.statusText != null && progressEvent.state != ProcessingProgressState.DONE) {
            this.statusText.setText(statusText);
        }

        if (progressEvent.state == ProcessingProgressState.DONE && processingResult != null) {
            final boolean firstInterstitialClosed = mFirstPreResultInterstitialWasClosed;
        }

        return false;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        final FragmentActivity activity = requireActivity();

        // Starts with the unknown-progress text until updateProgress replaces it.
        TextView statusText = view.findViewById(android.R.id.text1);
        this.statusText = statusText;
        statusText.setText(R.string.progress_unknown);

        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        Utils.tintProgressBar(activity, progressBar);

        // Shows the stored or restored progress in the new views.
        updateProgress(mProgressEvent, mProcessingResult);

        if (savedInstanceState != null) {
            // The vote state is not in the @State fields, so it is read back here from the keys
            // written in onSaveInstanceState.
            voteCounter = savedInstanceState.getInt(RATE_COUNTER, voteCounter);
            leftTemplate = savedInstanceState.getParcelable(RATE_LEFT);
            rightTemplate = savedInstanceState.getParcelable(RATE_RIGHT);
        }

        // If a result came in before the view was recreated, the activity is asked to show it.
        if (activity instanceof ResultActivity && mProcessingResult != null) {
            ((ResultActivity) activity).showResultWhenResumed();
        }

        // Reattach the callback to a web processing fragment that is already shown
        if (!UtilsCommon.isActivityClosed(activity)) {
            final ResultWebProcessingFragment webFragment = ResultWebProcessingFragment.find(activity);
            if (webFragment != null) {
                // This way the web fragment's outcomes are handled by this fragment instance.
                webFragment.callback = webCallback;
            }
        }
    }
}
