/*
 * An empty activity that adds nothing to the platform Activity.
 */
package com.velvador.photostudio.activities;

import android.app.Activity;

public class ProBannerActivity extends Activity {
}
