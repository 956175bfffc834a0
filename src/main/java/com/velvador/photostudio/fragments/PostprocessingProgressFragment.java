/*
 * Shows a processing progress screen with a tinted progress bar and a status line. Callers push
 * ProcessingProgressEvent values through updateProgress. The latest one is stored, and kept across
 * recreation by the Icepick state. onViewCreated feeds that stored event back through
 * updateProgress, so a rebuilt view shows the last status. Before any event arrives, the screen
 * shows the PREPARING status.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PostprocessingProgressFragment extends ToolbarFragment
{
	public static final String TAG = UtilsCommon.makeTag(PostprocessingProgressFragment.class.getSimpleName());

	/** The flag tells whether the progress belongs to a constructor session. */
	public static PostprocessingProgressFragment newInstance(boolean isConstructor) {
		PostprocessingProgressFragment fragment = new PostprocessingProgressFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_constructor", isConstructor);
		fragment.setArguments(args);
		return fragment;
	}

	@State
    public ProcessingProgressEvent mProgressEvent = new ProcessingProgressEvent(-1, ProcessingProgressState.PREPARING);

    public TextView progressText;

	// The event is stored even when there is no context or view, so it shows once the view exists.
	// The method returns false in every case.
	public boolean updateProgress(ProcessingProgressEvent progressEvent)
	{
        this.mProgressEvent = progressEvent;
		boolean result = false;

		Context context = getContext();
		if (context == null) {
			return result;
		}

        ProcessingProgressState prevState =  progressEvent.state;

        String result1 = progressEvent.buildStatusText(context);

		// A DONE event leaves the previous text in place. progressText is null before the view is
		// created and after it is destroyed.
		if (progressText != null && progressEvent.state != ProcessingProgressState.DONE) {
			progressText.setText(result1);
		}

		return result;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.result_processing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity context = getActivity();
        // The layout must contain a TextView with android.R.id.text1 and a ProgressBar with
        // R.id.progressBar.
        progressText = (TextView) view.findViewById(android.R.id.text1);
        Utils.tintProgressBar(context, (ProgressBar) view.findViewById(R.id.progressBar));

		updateProgress(this.mProgressEvent);
    }

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Cleared so later updateProgress calls do not touch a view that is no longer shown.
		progressText = null;
	}
}
