package com.velvador.photostudio.models.neuroport;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;

/**
 * Entry into neuro portraits: the photo is picked for the first configured style, whose result
 * the style list and the layouts then build on.
 */
public class NeuroPortraitHelper
{

    public static boolean isNeuroPortrait(@Nullable TemplateModel templateModel)
    {
        return templateModel instanceof NeuroPortraitStyleModel;
    }

    /**
     * The photo chooser for the first style, on the camera when the config asks for it; retry is
     * true when the user comes back to try another photo. Null when no style is configured.
     */
    @Nullable
    public static Intent builtPhotoChooserIntent(Context context, boolean retry)
    {
        NeuroPortraitStyleModel style = Settings.getNeuroFirstStyleEffect(context);
        if (style == null)
        {
            return null;
        }
        return NewPhotoChooserActivity.createCameraIntent(context, style, Settings.isNeuroPortraitCamera(context, retry));
    }

    @Nullable
    public static Intent builtEntryPointIntent(Context context)
    {
        return builtPhotoChooserIntent(context, false);
    }
}
