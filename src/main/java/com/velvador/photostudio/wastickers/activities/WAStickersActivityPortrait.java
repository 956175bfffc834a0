/*
 * Subclass that adds nothing and behaves exactly like WAStickersActivity.
 */
package com.velvador.photostudio.wastickers.activities;

public class WAStickersActivityPortrait extends WAStickersActivity {
}
