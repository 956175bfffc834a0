/*
 * Base dialog fragment that saves and restores its annotated fields with Icepick and serves as an
 * ActivityOrFragment by exposing its child fragment manager and activity theming. markLaunched()
 * stamps pausedAtMillis, onResume() clears it, and isRecentlyPaused() reads it. The nested
 * listener logs back-key releases to analytics.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.Icepick;

public class BaseDialogFragment extends AppCompatDialogFragment implements ActivityOrFragment {
  /**
   * Holds SystemClock.elapsedRealtime() from markLaunched(); onResume() sets it back to 0.
   */
  public long pausedAtMillis;

  @Override
  public Intent applyExtraTheme(Intent intent) {
    FragmentActivity activity = getActivity();
    return ToolbarActivity.withThemeExtra(activity, intent);
  }

  public boolean isRecentlyPaused() {
    // Example: markLaunched() at 10,000 ms and a call at 13,000 ms gives 3,000, so true; after
    // onResume() zeroes the field the difference is the whole elapsed realtime.
    long passedSinceStoppedMillis = SystemClock.elapsedRealtime() - pausedAtMillis;

    // true within 5 seconds after markLaunched(), otherwise the host activity decides
    if (passedSinceStoppedMillis < 5000L) {
      return true;
    }

    FragmentActivity activity = getActivity();
    // Past the window, true only when the host is a BaseActivity with its state already saved.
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

  @Deprecated
  @Override
  public void dismiss() {
    super.dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Prepares the argument and saved-state bundles before super.onCreate() reads them; Icepick
    // restores fields afterwards.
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
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Icepick.saveInstanceState(this, outState);
  }

  @Override
  public FragmentManager getSupportFragmentManager() {
    // Callers treating this as an activity add fragments nested inside this dialog.
    return getChildFragmentManager();
  }

  /**
   * Logs a back key release to analytics.
   */
  public static class OnAnalyticsBackKeyListener implements DialogInterface.OnKeyListener {
    public final Context context;
    public final String screenName;

    public OnAnalyticsBackKeyListener(Fragment fragment) {
      this(fragment, UtilsCommon.getScreenName(fragment.getClass()));
    }

    public OnAnalyticsBackKeyListener(Fragment fragment, String screenName) {
      // requireContext() throws when the fragment is not attached.
      this.context = fragment.requireContext();
      this.screenName = screenName;
    }

    public boolean shouldSkipAnalytics() {
      return false;
    }

    public boolean shouldConsumeBackKey() {
      return false;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
      // Returning false leaves finishing contexts, other keys and back presses other than the
      // release to the dialog; a null event counts as a release.
      if (UtilsCommon.isContextFinishing(context)
          || (keyCode != KeyEvent.KEYCODE_BACK)
          || (event != null && event.getAction() != KeyEvent.ACTION_UP)) {
        return false;
      }

      if (!shouldSkipAnalytics()) {
        AnalyticsEvent.logBackButton(context, false, screenName);
      }

      // Default false lets the dialog also handle back; subclasses override both hooks.
      return shouldConsumeBackKey();
    }
  }
}
