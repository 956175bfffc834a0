/*
 * Builds a dialog that shows a template's title and preview image, with two actions. The main
 * button logs the selection and opens the photo chooser for the template with
 * FLAG_ACTIVITY_CLEAR_TOP; the other opens the composition screen for the same template. The
 * template comes from the arguments, along with an optional parent composition id used only for
 * analytics. The dialog dismisses itself whenever the fragment pauses.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.CompositionEffectActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.controls.ProportionalFrameLayout;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;

public class InfoDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(InfoDialogFragment.class.getSimpleName());

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments there is nothing to show, so it dismisses and returns the base dialog.
        if (args == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        TemplateModel template = args.getParcelable(TemplateModel.EXTRA);

        Activity activity = requireActivity();

        // The effect view is logged only when the collector's add accepts this TAG and legacyId
        // pair.
        if (template != null && AnalyticsWrapper.getFetcher("infodialog_effects_collector").add(TAG, template.legacyId)) {
            // Collect effect/combo for info screen
            AnalyticsEvent.logEffectViews(activity, "combo", null, template.legacyId);
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View infoView = inflater.inflate(R.layout.dialog_info, null, false);

        TextView title = infoView.findViewById(android.R.id.title);
        title.setText(LocalizedString.getLocalized(activity, template.title));

        ImageView image = infoView.findViewById(android.R.id.primary);

        String previewUrl = template.getPreviewUrl(activity);
        // The file extension of the preview URL decides between loading it as a GifDrawable and a
        // still image.
        String extension = MimeTypeMap.getFileExtensionFromUrl(previewUrl);
        boolean gif = AppHelpers.isGifExtension(extension);
        Uri previewUri = Utils.parseUriOrNull(previewUrl);

        ProportionalFrameLayout pfl = infoView.findViewById(R.id.proportionalFrameLayout);
        // The frame takes its aspect ratio from the preview URL before the image arrives, so the
        // layout does not jump.
        pfl.setRatio(template.getPreviewAspect(previewUrl));

        RequestBuilder previewRequestBuilder;
        if (!gif) {
            // Still images are centered inside without any further transformation.
            previewRequestBuilder = (RequestBuilder) GlideUtils.load(Glide.with(this), previewUri)
                    .apply(UtilsCommon.centerInside(activity)).dontTransform();
        } else {
            previewRequestBuilder = Glide.with(this)
                    .as(GifDrawable.class).load(previewUri);
        }

        ((RequestBuilder) previewRequestBuilder.diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(R.drawable.rect_effect_preview_error))
                .listener(com.velvador.photostudio.utils.glide.GlideUtils.ScaleTypeRequestListener.centerCropFitXy).into(image);

        infoView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isFragmentGone(InfoDialogFragment.this)) {
                    return;
                }

                Context context = getContext();

                // A missing parent id is sent as the string "-1".
                AnalyticsEvent.logTemplateSelected(context, template.legacyId,
                        AnalyticsEvent.TemplateSelectedFrom.Composition,
                        Long.toString(args.getLong("parent_composition_id", -1)),
                        template.isVariants());

                Intent intent = NewPhotoChooserActivity.createIntent(context, template);
                // CLEAR_TOP brings an existing chooser forward and closes the activities above it
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);
            }
        });

        infoView.findViewById(R.id.combos_with_effect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isFragmentGone(InfoDialogFragment.this)) {
                    return;
                }

                Intent intent = CompositionEffectActivity.createIntent(getContext(), template);
                startActivity(intent);
            }
        });

        // The back key listener passes back presses to analytics through this fragment.
        AlertDialog d = new AlertDialog.Builder(activity, R.style.Theme_Stckr_Dialog_Translucent)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setView(infoView).create();

        return d;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();

        dismissAllowingStateLoss();
    }
}
