/*
 * An empty activity whose behavior comes entirely from ToolbarActivity.
 */
package com.velvador.instagramapp;

import com.velvador.photostudio.activities.ToolbarActivity;

public class InstagramAppShareActivity extends ToolbarActivity {
}
