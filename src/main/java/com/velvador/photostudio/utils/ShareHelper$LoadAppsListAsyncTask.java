/*
 * Collects, off the main thread, the apps that can receive a share of the requested content kinds,
 * and hands the result to OnResultCallback from onProgressUpdate. loadApps queries SEND targets
 * per kind and drops excluded packages, excluded activities and the app itself. It then sorts with
 * the given comparator, merges entries of one package and loads labels. The callback gets null
 * when nothing remains; otherwise it gets the list once the first labelLoadLimit labels are
 * loaded, and the remaining labels then load into the same items.
 */
package com.velvador.photostudio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.events.ProcessingResultEvent.Kind;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ShareHelper$LoadAppsListAsyncTask extends AsyncTask<Void, List<AppShareItem>, List<AppShareItem>> {
	public final WeakReference<Context> contextRef;
	public final List<String> excludedPackages;
	public final int labelLoadLimit;
	public final Comparator<AppShareItem> comparator;
	public final OnResultCallback resultCallback;
	public final List<Kind> kinds;
	public final List<String> excludedActivities;

	public ShareHelper$LoadAppsListAsyncTask(Context context, List<String> excludePackages, List<String> excludedActivities,
								 List<Kind> kinds, Comparator<AppShareItem> comparator,
								 int labelLoadLimit, OnResultCallback callback) {
		contextRef = new WeakReference<>(context);
		this.kinds = kinds;
		// A null or empty exclusion list becomes a new empty list, so the filter below never sees
		// null.
		this.excludedPackages = UtilsCommon.isEmpty(excludePackages) ? new ArrayList<String>() : excludePackages;
		UtilsCommon.isEmpty(null);
		this.excludedActivities = excludedActivities;
		this.comparator = comparator;
		this.labelLoadLimit = labelLoadLimit;
		resultCallback = callback;
	}

	public List<AppShareItem> loadApps() {
		Context context = contextRef.get();

		if (isCancelled() || UtilsCommon.isContextInvalid(context)) return null;

		// GIF targets are queried together with video ones. VIDEO is added to the caller's own
		// list, so the loop below also runs for it.
		if (kinds.contains(Kind.GIF) && !kinds.contains(Kind.VIDEO)) {
			kinds.add(Kind.VIDEO);
		}

		Intent intent = new Intent("android.intent.action.SEND");
		PackageManager packageManager = context.getPackageManager();
		List<AppShareItem> appsList = new ArrayList<>();
		List<AppShareItem> sublist;
		for (Kind kind : kinds) {
			intent.setType(kind == Kind.URL ? "text/plain" : kind == Kind.GIF ? "image/gif" : kind == Kind.VIDEO ? "video/*" : "image/*");
			sublist = AppHelpers.getShareItems(context, null, kind, intent);
			if ("image/*".equals(intent.getType()) && !UtilsCommon.isEmpty(sublist)) {
				for (Iterator<AppShareItem> it = sublist.iterator(); it.hasNext(); ) {
					AppShareItem item = it.next();
					if (item != null && AppHelpers.isFacebook(item.getPackageName())) {
						it.remove();
					}
				}
			}
			AppHelpers.addMissingItems(appsList, sublist);
		}

		// An image-only request also gets provider items of kind VIDEO. These are appended
		// directly, without the missing-item merge.
		if (kinds.contains(Kind.IMAGE) && !kinds.contains(Kind.VIDEO)) {
			sublist = AppHelpers.getProviderShareItems(context, Kind.VIDEO, 12, null);
			if (!UtilsCommon.isEmpty(sublist)) {
				appsList.addAll(sublist);
			}
		}

		// publishProgress with no values makes onProgressUpdate pass null to the callback.
		if (UtilsCommon.isEmpty(appsList)) {
			//noinspection unchecked
			publishProgress();
			return null;
		}

		String myPackageName = context.getPackageName();
		List<AppShareItem> updatedTargets = new LinkedList<>();
		String pn;
		for (AppShareItem curTarg : appsList) {
			pn = curTarg.getPackageName();
			if (excludedPackages != null && excludedPackages.contains(pn))
				continue;

			if (excludedActivities != null && excludedActivities.contains(curTarg.getTargetActivity()))
				continue;

			if (myPackageName.equals(pn))  // Filter out the one from current application
				continue;

			updatedTargets.add(curTarg);
		}

		if (UtilsCommon.isEmpty(updatedTargets)) {
			//noinspection unchecked
			publishProgress();
			return null;
		}

		if (comparator != null)
			Collections.sort(updatedTargets, comparator);

		int i = 0; //loading labels for few initial elements
		Iterator<AppShareItem> it = updatedTargets.iterator();
		String key;
		HashMap<String, AppShareItem> map = new HashMap<>(updatedTargets.size());
		AppShareItem sItem;
		// Keeps the first item of each package in sorted order. A later item with the same package
		// and kind is attached to it as an alternative, and one with a different kind is dropped.
		while (it.hasNext()) {
			sItem = it.next();
			key = sItem.getPackageName();
			AppShareItem exSItem = map.get(key);
			if (exSItem != null) {
				if (exSItem.kind == sItem.kind)
					exSItem.addAltShareItem(sItem);
				it.remove();
			} else {
				map.put(key, sItem);
			}
		}

		it = updatedTargets.iterator();
		// Loads labels for the first labelLoadLimit items before publishing. For example, a limit
		// of 5 on 12 items loads 5 labels, publishes, then loads the other 7. A limit of -1 loads
		// none here and skips the second pass.
		while (it.hasNext() && i < labelLoadLimit) {
			if (isCancelled()) return null;
			it.next().loadLabel(packageManager);
			i++;
		}

		// Send all completed targets as a result.
		publishProgress(Collections.unmodifiableList(updatedTargets));

		// Continues from where the first pass stopped; if the task is cancelled, it returns null
		// at the next item.
		if (labelLoadLimit != -1) {
			while (it.hasNext()) {
				if (isCancelled()) return null;
				it.next().loadLabel(packageManager);
			}
		}

		return updatedTargets;
	}

	@Override
	public List<AppShareItem> doInBackground(Void... params) {
		return loadApps();
	}

	@Override
	public void onProgressUpdate(List<AppShareItem>... values) {
		if (isCancelled()) return;
		if (resultCallback != null) {
			resultCallback.onResult(UtilsCommon.isEmptyArray(values) ? null : values[0]);
		}
	}

	public static class PreferredWebShareComparator extends PreferredComparator {
		public PreferredWebShareComparator(Context context) {
			super(context, false);
		}
	}

	public static class PreferredComparator implements Comparator<AppShareItem> {
		public static final LinkedList<String> DEFAULT_PACKAGES;
		public static final LinkedList<String> ALT_PACKAGES;

		static {
			DEFAULT_PACKAGES = new LinkedList<>(Arrays.asList("com.zhiliaoapp.musically",
					"com.instagram.android", "com.facebook.katana", "com.snapchat.android",
					"com.whatsapp", "com.facebook.orca", "org.telegram.messenger",
					"com.vkontakte.android", "com.google.android.gm", "com.google.android.apps.messaging",
					"com.viber.voip", "com.pinterest", "com.twitter.android", "com.google.android.apps.plus"));
			ALT_PACKAGES = new LinkedList<>(DEFAULT_PACKAGES);
			ALT_PACKAGES.remove("com.zhiliaoapp.musically");
		}

		public final List<String> preferredPackages;

		/**
		 * Starts from a copy of the default list, or of the list without its first entry in gif
		 * mode. It then moves the priority packages from Settings to the front in their given
		 * order: walking backwards and inserting at 0 turns priorities [A, B] into A, B, then the
		 * rest.
		 */
		public PreferredComparator(Context context, boolean gifMode) {
			// This is a copy of the shared static list, so the moves below stay with this
			// comparator.
			List<String> defPrefList = new LinkedList<>(gifMode ? ALT_PACKAGES : DEFAULT_PACKAGES);
			String[] priorityPackages = Settings.getSharePriorityPackages(context, gifMode);
			if (!UtilsCommon.isEmptyArray(priorityPackages)) {
				for (int i = priorityPackages.length - 1; i >= 0; i--) {
					defPrefList.remove(priorityPackages[i]);
					defPrefList.add(0, priorityPackages[i]);
				}
			}
			preferredPackages = defPrefList;
		}

		@Override
		public int compare(AppShareItem o1, AppShareItem o2) {
			int pos1, pos2;

			List<String> pkgs = preferredPackages;
			int size = pkgs.size();

			String pn1 = o1.getPackageName();
			String pn2 = o2.getPackageName();
			pos1 = pkgs.indexOf(pn1);
			// An unlisted package, or this package when its target activity is the named one,
			// ranks after every listed package. For example, with 14 entries both get position 14
			// and compare equal.
			if (pos1 < 0 || ("com.facebook.katana".equals(pn1) && "com.facebook.timeline.stagingground.ProfilePictureShareActivity".equals(o1.resolveInfo.activityInfo.targetActivity)))
				pos1 = size;
			pos2 = pkgs.indexOf(pn2);
			if (pos2 < 0 || ("com.facebook.katana".equals(pn2) && "com.facebook.timeline.stagingground.ProfilePictureShareActivity".equals(o2.resolveInfo.activityInfo.targetActivity)))
				pos2 = size;
			return pos1 == pos2 ? 0 : (pos1 > pos2 ? 1 : -1);
		}
	}

	/**
	 * Receives either null or the filtered, sorted and partly labelled list.
	 */
	public interface OnResultCallback {
		void onResult(List<AppShareItem> targets);
	}
}
