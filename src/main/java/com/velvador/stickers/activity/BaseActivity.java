/*
 * Keeps state shared by every screen that extends it: before the superclass restores anything, it
 * points the launch intent's extras and any saved bundle at the app's class loader. It then
 * measures the real display once per process into the static DisplayDimension fields. The options
 * menu hooks all return false. onStart and onStop call the analytics tracker in mirror order
 * around the superclass calls.
 */
package com.velvador.stickers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.stickers.utils.DisplayDimension;

/**
 * Base screen that sets up class loaders for restored state, caches display size once per process,
 * suppresses the options menu and brackets visibility with the sticker analytics tracker's start/stop calls.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The class loaders must be set before super.onCreate, because that call is where saved
        // fragment and view state gets unparceled.
        Intent i = getIntent();
        ClassLoader cl = getClassLoader();
        if (i != null) {
            i.setExtrasClassLoader(cl);
        }
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(cl);
        }
        super.onCreate(savedInstanceState);

        // Measures again when the flag is unset or either stored side is zero or negative, so a
        // bad earlier reading is not kept.
        if (!DisplayDimension.initialized || (DisplayDimension.longerSide <= 0) || (DisplayDimension.shorterSide <= 0)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            DisplayDimension.storeMetrics(metrics, width, height);

            // Sides are stored independent of orientation: 1080 wide by 2340 high and 2340 by 1080
            // both give longer 2340 and shorter 1080.
            DisplayDimension.longerSide = Math.max(width, height);
            DisplayDimension.shorterSide = Math.min(width, height);
            DisplayDimension.initialized = true;
        }
    }

    @Deprecated
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity's own options menu from being shown.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Deprecated
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Deprecated
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppHelpers.getStickerAnalyticsTracker(this).onStartActivity(this);
    }

    @Override
    public void onStop() {
        // Stop is reported before super.onStop, the reverse of onStart, so the tracker's start and
        // stop calls nest around the superclass lifecycle.
        AppHelpers.getStickerAnalyticsTracker(this).onStopActivity(this);
        super.onStop();
    }
}
