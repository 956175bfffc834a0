package com.velvador.photostudio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.Icepick;

/**
 * Base of the screen fragments hosted by a ToolbarActivity: restores and saves the @State fields,
 * reaches the host activity in the forms the screens ask for, and blocks repeated taps for a short
 * while after a screen has been launched.
 */
public class ToolbarFragment extends Fragment implements ActivityOrFragment {
    /**
     * Holds SystemClock.elapsedRealtime() from markLaunched(); onResume() sets it back to 0.
     */
    public long pausedAtMillis;

    /**
     * Id of the combo being shared from this screen; 0 when none.
     */
    public long compId;

    @Override
    public Intent applyExtraTheme(@NonNull Intent intent) {
        return ToolbarActivity.withThemeExtra(getActivity(), intent);
    }

    /**
     * True within 5 seconds after markLaunched(), otherwise the host activity decides: a
     * BaseActivity reports its own 5-second window after its markLaunched() through isStateSaved().
     */
    public boolean isRecentlyPaused() {
        long passedSinceStoppedMillis = SystemClock.elapsedRealtime() - pausedAtMillis;
        if (passedSinceStoppedMillis < 5000L) {
            return true;
        }
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity && ((BaseActivity) activity).isStateSaved();
    }

    @Override
    public boolean isDead() {
        return UtilsCommon.isFinishingOrDestroyed(this);
    }

    @Override
    public void markLaunched() {
        pausedAtMillis = SystemClock.elapsedRealtime();
    }

    //region Host activity
    /**
     * The host activity, or null once it is finishing or destroyed.
     */
    public FragmentActivity getAliveActivity() {
        FragmentActivity activity = getActivity();
        return UtilsCommon.isActivityInvalid(activity) ? null : activity;
    }

    public BaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    public ToolbarActivity getToolbarActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof ToolbarActivity ? (ToolbarActivity) activity : null;
    }
    //endregion

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate, which restores child fragments from savedInstanceState; Icepick
        // restores its fields only after that.
        UtilsCommon.prepareBundles(getContext(), getArguments(), savedInstanceState);
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        pausedAtMillis = 0L;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @NonNull
    @Override
    public FragmentManager getSupportFragmentManager() {
        // Fragments opened through this object are added to this fragment's child manager.
        return getChildFragmentManager();
    }
}
