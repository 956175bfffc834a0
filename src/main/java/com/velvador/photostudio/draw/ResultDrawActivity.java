/*
 * Hosts the drawing editor for a processed result. On first creation it reads the crop model,
 * template, processing result and collage bundle from the intent, and closes at once if the
 * processing result is missing. On recreation those fields come back from saved state instead. It
 * then puts a ResultDrawFragment, built from a ResultDraw of these values, into the content frame
 * unless one is already there. Closing without mApplyed set reports a draw cancel to analytics.
 */
package com.velvador.photostudio.draw;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ResultDraw;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

public class ResultDrawActivity extends ToolbarActivity {

    public static final String logTag = UtilsCommon.makeLogTag(ResultDrawActivity.class.getSimpleName());

    @State
    public CropNRotateModel mCropNRotateModel;

    @State
    public TemplateModel mTemplateModel;

    @State
    public ProcessingResultEvent mProcessingResultEvent;

    @State
    public Bundle mCollageBundle;

    /**
     * finish posts the cancel event only while this is false.
     */
    @State
    public boolean mApplyed;

    @Override
    public int getContentContainerLayoutRes() {
        return R.layout.activity_mask;
    }

    public View toolbarPanel;

    @Override
    public void finish() {
        // Needs a template because its id goes into the event.
        if (!mApplyed && mTemplateModel != null) {
            AnalyticsEvent.postprocessingDrawCancel(this, mTemplateModel.id);
        }
        super.finish();
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentBackgroundColor(R.attr.mainBgColor);

        toolbarPanel = findViewById(R.id.mask_editor_toolbar_panel);

        if (savedInstanceState == null) {
            final Bundle receivedExtras = getIntent().getExtras();
            // Only the processing result key is required; the other extras may be absent and read
            // as null.
            if ((receivedExtras == null) || !receivedExtras.containsKey(ProcessingResultEvent.className)) {
                Log.e(logTag, "Empty intent extras!");
                // Returning after finish keeps the fragment from being added.
                finish();
                return;
            }
            mCropNRotateModel = receivedExtras.getParcelable(CropNRotateModel.TAG);
            mTemplateModel = receivedExtras.getParcelable(TemplateModel.EXTRA);
            mProcessingResultEvent = receivedExtras.getParcelable(ProcessingResultEvent.className);
            mCollageBundle = receivedExtras.getParcelable("EXTRA_COLLAGE");
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        final Fragment resultDrawContentFragment = fragmentManager.findFragmentById(R.id.content_frame);
        // After recreation the fragment manager already holds the restored fragment, so a new one
        // is added only when the slot is empty or holds another type.
        if (!(resultDrawContentFragment instanceof ResultDrawFragment)) {
            final ResultDraw resultDraw = new ResultDraw(mTemplateModel, mProcessingResultEvent, mCropNRotateModel, mCollageBundle);

            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            final ResultDrawFragment newFragment = new ResultDrawFragment();
            final Bundle bundle = new Bundle();
            bundle.putParcelable(ResultDraw.EXTRA, resultDraw);
            newFragment.setArguments(bundle);

            transaction.replace(R.id.content_frame, newFragment, ResultDrawFragment.TAG);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Allows the commit even after state was saved, accepting that this transaction may be
            // lost.
            transaction.commitAllowingStateLoss();
        }
    }

}
