/*
 * An empty activity that takes all of its behavior from BaseActivity.
 */
package com.velvador.kbd.activities;

import com.velvador.photostudio.activities.BaseActivity;

public class PurchaseActivity extends BaseActivity {
}
