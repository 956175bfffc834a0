/*
 * Toolbar fragment that only inflates the doll_processing layout and tints its progress bar; it
 * keeps no state of its own.
 */
package com.velvador.photostudio.doll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class DollProgressFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.createTag(DollProgressFragment.class.getSimpleName());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doll_processing, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tinting runs after inflation, once the progress bar view exists in the fragment's view.
        Utils.tintProgressBar(getActivity(), view.findViewById(R.id.progressBar));
    }
}
