package com.velvador.stickers.utils;

import android.app.Activity;
import android.content.Context;

import com.velvador.analytics.vmanalytics.EventParams;

/**
 * Where the stickers library reports its analytics; the application provides it through
 * {@link TrackerProvider}.
 */
public interface IStickerAnalyticsTracker {

	void onScreenShown(Activity activity);

	void onScreenHidden(Activity activity);

	void trackEvent(Context context, String name, EventParams params);

	default void onStartActivity(Activity activity) {
		onScreenShown(activity);
	}

	default void onStopActivity(Activity activity) {
		onScreenHidden(activity);
	}

	default void logEvent(Context context, String name, EventParams params) {
		trackEvent(context, name, params);
	}

	/** Implemented by the Application. */
	interface TrackerProvider {
		IStickerAnalyticsTracker getStickerTracker();
	}
}
