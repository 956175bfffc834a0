/*
 * Builds an Intent that opens a listing for the given package name.
 */
package com.velvador.stickers.utils;

import android.content.Context;
import android.content.Intent;

public interface StickerMarket {
	Intent createMarketIntent(Context ctx, String packageName);
}
