/*
 * Shows a finished neuro-portrait result beside the cropped original photo and asks the user to
 * vote on it. onCreateView reads the style, processing result and crop models from the arguments
 * and decides whether mask editing is on. onViewCreated sizes the image frame, loads both images
 * and wires the two vote buttons, and onActivityCreated sets up the toolbar in a ResultActivity
 * host. A thumbs-down vote opens a web banner and finishes the host. A thumbs-up vote starts
 * postprocessing under request code 4656, and any result returned for that code finishes the host
 * as well.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.WebBannerActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.neuroport.NeuroPortraitStyleModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.glide.Crop;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastCompat;
import com.velvador.stickers.utils.toast.ToastType;
import com.velvador.stickers.utils.toast.ToastUtils;

public class NeuroPortraitPreviewFragment extends ToolbarFragment implements View.OnClickListener {
    public static final String TAG = UtilsCommon.getTag(NeuroPortraitPreviewFragment.class.getSimpleName());
    public NeuroPortraitStyleModel styleModel;
    public ProcessingResultEvent processingEvent;
    public CropNRotateModel[] cropModels;
    public ImageView resultImage;
    public boolean editMaskEnabled;
    /**
     * Static, so the mask-edit hint toast is shown at most once while the class stays loaded,
     * across every instance of this fragment.
     */
    public static boolean maskHintShown;

    public NeuroPortraitPreviewFragment() {}

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            ResultActivity act = (ResultActivity) activity;
            act.clearToolbarMenu();
            act.setToolbarTitle(R.string.result_title);
            act.showIconButton(R.drawable.ic_back);
            // editMaskEnabled is set in onCreateView, which runs before this callback, so the
            // mask-edit menu is added only when the result has body masks and the setting allows
            // editing.
            if (editMaskEnabled) {
                act.inflateToolbarMenu(R.menu.mask_edit_only);
            }
        }
    }


    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4656 is the same request code that onClick passes to startActivityForResult, so the host
        // closes once postprocessing returns, whatever the result code.
        if (requestCode == 4656) {
            Activity activity = getActivity();
            activity.finish();
        }
    }

    @Override public void onClick(View v) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        final boolean thumbsUp = v.getId() == android.R.id.button1;
        FragmentActivity activity = getActivity();

        // The vote is logged before branching, so both thumbs-up and thumbs-down are recorded.
        // button1 counts as thumbs-up and any other view counts as thumbs-down.
        AnalyticsEvent.onNeuroPortraitVoteDone(activity, styleModel.legacyId, styleModel.mComboId, thumbsUp, processingEvent.trackingInfo);

        if (!thumbsUp) {
            activity.startActivity(WebBannerActivity.createIntentWithoutParams(activity, new Banner("ai-drawing__try-another", activity), true));
            activity.finish();
            return;
        }

        // The check runs again because starting an activity with a transition after state has been
        // saved is not allowed. This path returns without finishing the host.
        if (UtilsCommon.isDead(this) || isStateSaved()) {
            return;
        }

        if ( !Settings.isValidNeuroPortrait(activity) ) {
            Log.e(TAG, "InvalidNeuroPortrait Settings");
            Utils.showToastText(activity, getString(R.string.error_unknown, "InvalidNeuroPortrait Settings"), ToastType.ERROR);
            activity.finish();
            return;
        }


        AnalyticsEvent.screenNeuroPortraitsStyle(activity);

        Settings.preloadNeuroOverlays(activity);

        // The overlay preload and markLaunched both run before the postprocessing activity is
        // started.
        markLaunched();
        Intent intent = PostprocessingActivity.createIntent(activity,
                processingEvent, styleModel, null, Postprocessing.Kind.NEURO_PORTRAIT, null, true);
        ToolbarActivity.withThemeExtra(getActivity(), intent);
        // The shared-element name "collage" ties resultImage to the matching view in the started
        // activity for the transition.
        Bundle bundle = Utils.makeTransitionBundle(activity, new Pair<>(resultImage, "collage"));
        ActivityCompat.startActivityForResult(activity, intent, 4656, bundle);
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments are read without a null check, so the fragment must always be created with
        // arguments holding these three entries.
        Bundle args = getArguments();

        styleModel = args.getParcelable(TemplateModel.EXTRA);
        processingEvent = args.getParcelable(ProcessingResultEvent.className);
        cropModels = Utils.getParcelableArrayFromBundle(args, CropNRotateModel.TAG, CropNRotateModel[].class);
        editMaskEnabled = EditableMask.hasBodyMasks(processingEvent) && Settings.isNeuroPortraitEditMaskEnable(getContext());

        View view = inflater.inflate(R.layout.fragment_neuro_portrait_preview, container, false);

        return view;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();

        resultImage = view.findViewById(R.id.preview_result);
        ImageView origImage = view.findViewById(R.id.preview_original);
        Size size = processingEvent.getLastSize();
        // The frame is resized only when a result size is known and crop models are present.
        // Otherwise the layout keeps its own size.
        if (size != null && ! UtilsCommon.isEmptyArray(cropModels) ) {
            Resources resources = getResources();
            int divider = resources.getDimensionPixelOffset(R.dimen.combo_comment_divider);
            DisplayMetrics metrics = resources.getDisplayMetrics();
            if (resources.getBoolean(R.bool.landscape)) {
                int width = UtilsCommon.dpToPx(500);
                // In landscape the frame is a fixed 500dp wide. Each image gets half of that width
                // minus the divider, and its height follows the result's aspect ratio.
                int height = (int) ((width - divider) / 2 / Utils.getValidScaleOrOne((float) size.width / (float) size.height));
                View frame = view.findViewById(R.id.images_frame);
                ViewGroup.LayoutParams params = frame.getLayoutParams();
                params.width = width;
                params.height = height;
                frame.setLayoutParams(params);
            } else {
                // In portrait the frame keeps its layout width and only its height is set. For
                // example, with a 1080px screen, a 20px divider and an 800x1000 result: (1080 −
                // 20) / 2 = 530 as an int, and 530 / 0.8 gives 662.5, which is stored as 662.
                int width = metrics.widthPixels;
                int height = (int) ((width - divider) / 2 / Utils.getValidScaleOrOne((float) size.width / (float) size.height));
                View frame = view.findViewById(R.id.images_frame);
                ViewGroup.LayoutParams params = frame.getLayoutParams();
                params.height = height;
                frame.setLayoutParams(params);
            }
        }

        Glide.with(this).asBitmap().load(processingEvent.localUri).apply(UtilsCommon.getDecodeFormat(context))
                .signature( new ObjectKey(processingEvent.trackingInfo) ) // cache keyed by tracking info
                .into(resultImage);
        // Only the first crop model is shown. Its cached URI is used when present, otherwise the
        // source URI, and the image is cropped and rotated by that model and only ever scaled
        // down.
        if (! UtilsCommon.isEmptyArray(cropModels) ) {
            Uri uri = cropModels[0].uriPair.cache;
            if (UtilsCommon.isEmptyUri(uri)) {
                uri = cropModels[0].uriPair.source.uri;
            }
            Glide.with(this).asBitmap().load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply(UtilsCommon.getDecodeFormat(context))
                    .transform(new Crop(cropModels[0].cropNRotate, false), new GlideUtils.FitCenterOnlyDownscale())
                    .into(origImage);
        }

        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setOnClickListener(this);

        // These run only when the fragment is first created, so a recreation after a configuration
        // change does not log the screen again or repeat the hint.
        if (null == savedInstanceState) {
            AnalyticsEvent.onScreenNeuroPortraitPoll(context);

            if (editMaskEnabled && ! maskHintShown) {
                int margin = UtilsCommon.dpToPx(36);
                ToastCompat toastCompat = ToastUtils.makeText(context, R.string.mask_edit_hint, ToastType.TIP);
                // The hint sits 36dp from the top-right corner, next to where the mask-edit menu
                // item is added to the toolbar.
                toastCompat.setGravity(Gravity.TOP | Gravity.RIGHT, margin, margin);
                toastCompat.show();
                maskHintShown = true;
            }
        }
    }
}
