/*
 * Hosts the stickers tab fragment and closes itself whenever the stickers config from Settings
 * stops passing WAConfig.isValid. The fragment is placed under its tag in onCreate. Validity is
 * checked again on every resume and on each settings-changed event handled on the main thread. The
 * screen therefore does not stay open on a config that lacks combos, effects or stickers.
 */
package com.velvador.photostudio.wastickers.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.activities.UploaderSensitiveActivity;
import com.velvador.photostudio.events.ConfigSettingsChangedEvent;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudio.wastickers.fragments.SNDStickersTabFragment;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WAStickersActivity extends UploaderSensitiveActivity {

    private static final String TAG = UtilsCommon.getTag(WAStickersActivity.class.getSimpleName());

    @Override
    public int getContentContainerLayoutRes() {
        return R.layout.wa_stickers_activity_content_container;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigSettingsChangedEvent event) {
        if (!WAConfig.isValid(Settings.getStickers(this))) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A new fragment is committed on a fresh start, or after recreation when no fragment with
        // the tag survived; replace swaps out whatever already sits in content_frame.
        if (fragmentManager.findFragmentByTag(SNDStickersTabFragment.TAG) == null || savedInstanceState == null) {
            Fragment fragment = new SNDStickersTabFragment();
            fragment.setArguments(new Bundle());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment, SNDStickersTabFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same check as the event handler, run on each resume so that a config which became
        // invalid in the meantime also closes the screen.
        if (!WAConfig.isValid(Settings.getStickers(this))) {
            finish();
        }
    }
}
