/*
 * Acts as an entry point for launcher shortcuts: it maps the intent action to a screen, starts it
 * and closes itself. The "feeling lucky" action does not finish at once. It starts a
 * lifecycle-bound async load held in loadJob and posts a ShortcutOpenMainRunnable after 7 seconds.
 * That runnable uses cancelJob to decide whether the load is still pending and, if so, falls back
 * to openMainActivity. onDestroy also cancels the job, so the load cannot outlive the activity.
 */
package com.velvador.photostudio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

import kotlinx.coroutines.Job;

import unnamed.ShortcutLoadTask;
import unnamed.ShortcutResultCallback;

public class ShortcutActivity extends BaseActivity {

    public static final String LOG_TAG = UtilsCommon.getTag(ShortcutActivity.class.getSimpleName());

    /**
     * Set only for the feeling-lucky action; otherwise it stays null and cancelJob returns false.
     */
    public Job loadJob;

    @Override
    public boolean isExternalEntryPoint() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Passes null so no saved state is restored. A recreated instance then closes below, so a
        // shortcut is acted on only once.
        super.onCreate(null);

        if (savedInstanceState != null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final String action = intent.getAction();
        // An intent with no action has nothing to dispatch, so the activity simply closes.
        if (TextUtils.isEmpty(action)) {
            finish();
            return;
        }

        Intent newIntent = null;
        switch (action) {
            case "com.velvador.photostudio.action.feeling_lucky":
                // The handler runs on the main looper, so the timeout runnable runs on the UI
                // thread. The handler is also given to the result callback.
                final Handler handler = new Handler(getMainLooper());
                // gives up on the lucky pick after the timeout and opens the main screen
                handler.postDelayed(new ShortcutOpenMainRunnable(this), 7000L);
                loadJob = KtUtils.executeAsyncOnLifecycle("feelingLucky", this, new ShortcutLoadTask(this, getApplicationContext()), new ShortcutResultCallback(this, handler));
                // Returns without finish(): the activity stays alive until the load or the timeout
                // acts.
                return;

            case "com.velvador.photostudio.action.tab_best": {
                newIntent = MainActivity.createContentIntent(this, 1000, FeedFragment.FeedType.BEST, null);
                // NEW_TASK with CLEAR_TOP brings the main screen to the front over whatever was
                // above it, instead of stacking another copy.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            }

            case "com.velvador.photostudio.action.tab_tranding": {
                newIntent = MainActivity.createContentIntent(this, 1000, FeedFragment.FeedType.TRENDING, null);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            }

            case "com.velvador.photostudio.action.my_profile": {
                newIntent = MainActivity.createTabIntent(this, 1100, null);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            }
        }

        if (newIntent == null) {
            // An action that matches no case leaves newIntent null and falls back to the plain
            // main screen.
            openMainActivity();
        } else {
            startActivity(newIntent);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a still-running load so it cannot act after the activity is gone.
        cancelJob();
    }

    /**
     * Returns true only when loadJob is set and not yet completed, and cancel(null) returns
     * normally.
     * It returns false if anything throws.
     */
    public final boolean cancelJob() {
        try {
            if (loadJob != null && !loadJob.isCompleted()) {
                loadJob.cancel(null);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void openMainActivity() {
        startActivity(MainActivity.createMainIntent(this));
    }
}
