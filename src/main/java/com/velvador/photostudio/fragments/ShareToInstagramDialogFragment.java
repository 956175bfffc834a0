/*
 * Shows a dialog that offers a hashtag to copy and a button that sends a prepared share intent to
 * Instagram. newInstance packs the intent and options into the arguments, and onCreateView reads
 * them back. It checks which Instagram activities can handle the intent: one match is targeted
 * directly, and several matches are shown as a horizontal list in place of the button. launchShare
 * logs the share, starts the activity and closes the dialog. The optional Callback hears of
 * success, failure or cancellation.
 */
package com.velvador.photostudio.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.ShareAppsAdapter;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ShareToInstagramItemClickListener;

/**
 * The public fields hold state read from the arguments in onCreateView, and onClick and
 * launchShare use it later. callback may stay null, and every use checks it first.
 */
public class ShareToInstagramDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String fragmentTag = UtilsCommon.makeLogTag(ShareToInstagramDialogFragment.class.getSimpleName());
    public Intent shareIntent;
    public String hashtag;
    public String templateLegacyId;
    public Callback callback;
    public ShareAppsAdapter appsAdapter;

    public static ShareToInstagramDialogFragment newInstance(ActivityOrFragment owner,
                                                             Intent shareIntent,
                                                             String templateLegacyId,
                                                             String hashtag,
                                                             boolean showChooserIfPossible,
                                                             String customTitle,
                                                             String customText) {
        // Returns null, adding nothing, when the owner cannot host fragments, so callers must
        // handle a null result.
        if (Utils.isActivityOrFragmentUnavailable(owner))
            return null;
        final FragmentManager supportFragmentManager = owner.getSupportFragmentManager();
        final Fragment fragment = supportFragmentManager.findFragmentByTag(fragmentTag);
        // Any earlier dialog under the same tag is removed first, so at most one of these dialogs
        // is added through this method.
        if (fragment != null) {
            final FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.remove(fragment);
            // commitAllowingStateLoss lets this run even after the owner's state was saved, at the
            // cost of the removal being lost if the state is restored.
            transaction.commitAllowingStateLoss();
        }

        final ShareToInstagramDialogFragment result = new ShareToInstagramDialogFragment();
        // Options go through the arguments bundle rather than fields, so they survive re-creation
        // of the fragment, and onCreateView reads them with the same keys.
        final Bundle args = new Bundle();
        args.putParcelable(Intent.EXTRA_INTENT, shareIntent);
        args.putString("template_legacy_id", templateLegacyId);
        args.putString("hashtag", hashtag);
        args.putBoolean("show_chooser", showChooserIfPossible);
        args.putString("custom_title", customTitle);
        args.putString("custom_text", customText);
        result.setArguments(args);

        final FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.add(result, fragmentTag);
        transaction.commitAllowingStateLoss();
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Photo_Styled_DialogInstShare);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog resultDialog = super.onCreateDialog(savedInstanceState);
        // Back-key presses go through the base class's analytics listener, so they can be reported
        // before the dialog closes.
        resultDialog.setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this));
        final Window window = resultDialog.getWindow();
        if (window != null) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        return resultDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.dialog_share_to_instagramm, container, false);

        final Bundle args = getArguments();
        // Without a share intent the bare layout is returned and no click listeners are attached,
        // so the dialog cannot share.
        if (args == null || !args.containsKey(Intent.EXTRA_INTENT))
            return result;

        final BaseActivity activity = (ToolbarActivity) requireActivity();

        final Context context = requireContext();
        final Resources resources = context.getResources();

        shareIntent = args.getParcelable(Intent.EXTRA_INTENT);
        templateLegacyId = args.getString("template_legacy_id");
        hashtag = args.getString("hashtag");
        if (TextUtils.isEmpty(hashtag))
            hashtag = Settings.getShareIgTag(context);

        final boolean showChooser = args.getBoolean("show_chooser");
        final String customTitle = args.getString("custom_title");
        final String customText = args.getString("custom_text");

        if (!TextUtils.isEmpty(customTitle)) {
            final TextView titleTv = result.findViewById(android.R.id.title);
            titleTv.setText(customTitle);
        }

        if (!TextUtils.isEmpty(customText)) {
            final TextView textTv = result.findViewById(android.R.id.text1);
            textTv.setText(customText);
            textTv.setVisibility(View.VISIBLE);
        }

        // Gives the container the Material 3 alert-dialog surface, using elevation overlay and
        // corner size, because the custom layout has no dialog frame of its own.
        final MaterialShapeDrawable boundsDrawable = MaterialShapeDrawable.createWithElevationOverlay(context, resources.getDimension(com.google.android.material.R.dimen.m3_alert_dialog_elevation));
        boundsDrawable.setCornerSize(resources.getDimension(com.google.android.material.R.dimen.m3_alert_dialog_corner_size));
        final View bounds = result.findViewById(R.id.bgContainer);
        bounds.setBackground(boundsDrawable);

        result.findViewById(android.R.id.closeButton).setOnClickListener(this);
        final TextView hashtagTv = result.findViewById(android.R.id.edit);
        hashtagTv.setText(hashtag);
        result.findViewById(android.R.id.copy).setOnClickListener(this);
        final Button instagramButton = result.findViewById(android.R.id.button1);
        instagramButton.setOnClickListener(this);
        if (showChooser) {
            // Works on a copy, so that setting the package here does not change shareIntent.
            // Clearing the component lets the query match every Instagram activity for the
            // intent's action and type instead of one fixed class.
            final Intent intent = new Intent(shareIntent);
            intent.setPackage("com.instagram.android");
            intent.setComponent(null);

            final PackageManager pm = context.getPackageManager();

            @SuppressLint("QueryPermissionsNeeded") final List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);

            boolean showList = false;

            // With no Instagram activity found, the button stays and still launches the unchanged
            // shareIntent.
            if (UtilsCommon.isEmpty(activityList)) {
                return result;
            } else
                //for only one instagram icon
                if (activityList.size() == 1) {
                    final ResolveInfo resolveInfo = activityList.get(0);
                    // With exactly one match, shareIntent itself is made explicit for that
                    // activity, so the button launches Instagram directly without a system
                    // chooser.
                    shareIntent.setClassName(AppShareItem.getPackageNameOrNull(resolveInfo), resolveInfo.activityInfo.name);
                } else {
                    showList = true;
                }

            // With two or more matches, the button is hidden and each activity becomes an item in
            // a horizontal list.
            if (showList) {
                instagramButton.setVisibility(View.GONE);
                final RecyclerView recyclerView = result.findViewById(R.id.recyclerView);
                recyclerView.setVisibility(View.VISIBLE);

                final LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);

                // Shares the activity's recycled view pool, so item views can be reused across
                // lists in the same screen.
                recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

                appsAdapter = new ShareAppsAdapter(context, new ShareToInstagramItemClickListener(this));

                final List<AppShareItem> convertedList = new ArrayList<>(activityList.size());
                for (final ResolveInfo resolveInfo : activityList) {
                    // Each ResolveInfo is wrapped as an image share item. The list click listener
                    // is given this fragment.
                    final AppShareItem appShareItem = new AppShareItem(null, ProcessingResultEvent.Kind.IMAGE, resolveInfo);
                    convertedList.add(appShareItem);
                }

                appsAdapter.setItems(convertedList);
                final GroupRecyclerViewAdapter groupAdapter = new GroupRecyclerViewAdapter(fragmentTag, Collections.<GroupAdapter>singletonList(appsAdapter));
                recyclerView.setAdapter(groupAdapter);
            }
        }

        return result;
    }

    /**
     * Sends the analytics event before trying to start, so it is logged even when the start fails.
     * Any Throwable from startActivity is reported, shown as an error and passed to
     * callback.onShareError. In both cases the dialog is then dismissed.
     */
    public final void launchShare(Intent intentToLaunch) {
        final Context context = requireContext();
        VMAnalyticManager mAnalyticManager = AnalyticsWrapper.getAnalyticManager(context);

        EventParams.Builder builder = EventParams.builder();
        builder.putObject("templateLegacyId", AnalyticsEvent.toAnalyticsValue(templateLegacyId));
        mAnalyticManager.sendEvent("share_to_instagram", builder.getParams(), false);

        try {
            startActivity(intentToLaunch);

            if (callback != null) {
                callback.onShared();
            }
        } catch (final Throwable throwable) {
            AnalyticsUtils.reportException(throwable, getContext());
            throwable.printStackTrace();
            AppHelpers.showError(context, fragmentTag, throwable);

            if (callback != null) {
                callback.onShareError(throwable);
            }
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs only when the dialog is cancelled, for example by back or an outside touch. The
        // close button dismisses instead, so it calls callback.onCancel itself.
        if (callback != null) {
            callback.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after the fragment is detached or finishing are ignored, since the
        // handlers below need its activity.
        if (UtilsCommon.isFragmentUnavailable(this)) {
            return;
        }

        if (v == null) {
            return;
        }

        if (v.getId() == android.R.id.closeButton) {
            if (callback != null) {
                callback.onCancel();
            }
            dismissAllowingStateLoss();
        } else if (v.getId() == android.R.id.copy) {
            final Activity activity = requireActivity();
            try {
                final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clip = ClipData.newPlainText("hashtag", hashtag);
                clipboard.setPrimaryClip(clip);
                // Hides the copy button once the hashtag is on the clipboard, so it cannot be
                // pressed again. On failure the button stays visible.
                v.setVisibility(View.GONE);
            } catch (Throwable th) {
                th.printStackTrace();
                String message = th.getLocalizedMessage();
                // Prefers the localized message. A toast is shown only if some message exists;
                // otherwise the error is only printed.
                if (message == null) {
                    message = th.getMessage();
                }
                if (message != null) {
                    Utils.showToastText(activity, message, ToastType.ERROR);
                }
            }
        } else if (v.getId() == android.R.id.button1) {
            launchShare(shareIntent);
        }
    }

    /**
     * Lets the owner react to the end of the dialog. Each dialog ends in at most one call:
     * onShared, onShareError or onCancel.
     */
    public interface Callback {
        void onShared();

        void onCancel();

        void onShareError(Throwable error);
    }
}
