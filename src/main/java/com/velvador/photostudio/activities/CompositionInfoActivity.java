/*
 * Shows details of one composition inside a CompositionInfoFragment under a close-icon toolbar.
 * The composition comes from the Intent on first creation and from saved state after that.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.fragments.CompositionInfoFragment;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

public class CompositionInfoActivity extends ToolbarActivity {
    private static final String TAG = UtilsCommon.getTag(CompositionInfoActivity.class.getSimpleName());

    public static final int DEFAULT_VALUE = 0;

    @State
    public CompositionModel mCompositionModel;

    @Override
    public void updateTitle() {
        showIconButton(R.drawable.stckr_ic_close);
        setToolbarTitle(R.string.mixes_info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.get(this);
        // The Intent is read only when there is no saved state, so a restored model is not
        // overwritten.
        if (savedInstanceState == null) {
            mCompositionModel = getIntent().getParcelableExtra(TemplateModel.EXTRA);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only when none with its tag exists. After recreation, the restored
        // fragment keeps its own arguments.
        if (fragmentManager.findFragmentByTag(CompositionInfoFragment.TAG) == null) {
            Fragment fragment = new CompositionInfoFragment();
            Bundle args = new Bundle();
            // The fragment gets the composition under the same TemplateModel.EXTRA key the
            // activity read it from.
            args.putParcelable(TemplateModel.EXTRA, mCompositionModel);
            fragment.setArguments(args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.content_frame, fragment, CompositionInfoFragment.TAG);
            transaction.commit();
        }
    }
}
