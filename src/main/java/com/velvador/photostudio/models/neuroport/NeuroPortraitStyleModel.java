package com.velvador.photostudio.models.neuroport;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;

/**
 * The template of one neuro portrait style: the style's effect, plus the combo that builds the
 * style preview on top of the effect's result.
 */
public class NeuroPortraitStyleModel extends TemplateModel
{
    /**
     * Where the processor keeps the effect's own result when the style combo ran on top of it.
     */
    public static final String EXTRA_CLEAN_STYLE_RESULT = "neuro_clean_style_result";

    public final int mComboId;

    public NeuroPortraitStyleModel(Context context, Settings.NeuroPortrait.Style style)
    {
        super(new TemplateModel(context, style.mEffect));
        mComboId = style.comboId;
    }

    protected NeuroPortraitStyleModel(Parcel in, ClassLoader loader)
    {
        super(in, loader);
        mComboId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(mComboId);
    }

    /**
     * The style effect's result without the preview combo, when one ran; else the event itself.
     */
    public static ProcessingResultEvent getCleanStyleResultEvent(ProcessingResultEvent resultEvent)
    {
        Bundle outOptions = resultEvent != null ? resultEvent.getLastOutOptions() : null;
        ProcessingResultEvent clean = outOptions != null ? (ProcessingResultEvent) outOptions.getParcelable(EXTRA_CLEAN_STYLE_RESULT) : null;
        return clean != null ? clean : resultEvent;
    }

    public static final ClassLoaderCreator<NeuroPortraitStyleModel> CREATOR = new ClassLoaderCreator<NeuroPortraitStyleModel>()
    {
        @Override
        public NeuroPortraitStyleModel createFromParcel(Parcel source)
        {
            return createFromParcel(source, null);
        }

        @Override
        public NeuroPortraitStyleModel createFromParcel(Parcel source, ClassLoader loader)
        {
            return new NeuroPortraitStyleModel(source, loader != null ? loader : NeuroPortraitStyleModel.class.getClassLoader());
        }

        @Override
        public NeuroPortraitStyleModel[] newArray(int size)
        {
            return new NeuroPortraitStyleModel[size];
        }
    };
}
