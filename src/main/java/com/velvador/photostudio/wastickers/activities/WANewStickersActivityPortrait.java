/*
 * Subclass that adds nothing and behaves exactly like WANewStickersActivity.
 */
package com.velvador.photostudio.wastickers.activities;

public class WANewStickersActivityPortrait extends WANewStickersActivity {

}
