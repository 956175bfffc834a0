package com.velvador.stickers.utils;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small static helpers shared by the stickers library and the app: lifecycle checks, empty checks,
 * API level checks, parcel helpers, directories, Glide options and log tags.
 */
public class UtilsCommon {

	/** Android refuses log tags longer than 23 characters on older releases. */
	private static final int MAX_TAG_LENGTH = 23;
	private static final String TAG_PREFIX = "PL.";

	public static final String TAG = getTag(UtilsCommon.class.getSimpleName());

	/** Manufacturer and model, e.g. "Google Pixel_7", with spaces replaced. */
	public static final String deviceName = buildDeviceName();

	/** Two clicks closer than this are one click. */
	private static final long CLICK_INTERVAL_MS = 500L;
	private static long sLastClickTime;

	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");

	/**
	 * The application reports through this whether the hidden developer options are on.
	 */
	public interface EasterEggProvider {
		boolean isEasterEggEnabled();
	}

	protected UtilsCommon() {
	}

	// ---------------------------------------------------------------- log tags

	public static String getTag(String name) {
		String tag = TAG_PREFIX + (name == null ? "" : name);
		return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
	}

	public static String makeTag(String name) { return getTag(name); }

	public static String createTag(String name) { return getTag(name); }

	public static String makeLogTag(String name) { return getTag(name); }

	public static String getLogTag(String name) { return getTag(name); }

	public static String logTag(String name) { return getTag(name); }

	public static String buildLogTag(String name) { return getTag(name); }

	public static String createLogTag(String name) { return getTag(name); }

	public static String toLogTag(String name) { return getTag(name); }

	public static String toTag(String name) { return getTag(name); }

	public static String tag(String name) { return getTag(name); }

	public static String forLog(String name) { return getTag(name); }

	/** The name a screen is reported under: the simple name of its class. */
	public static String getScreenName(Class<?> screenClass) {
		return screenClass == null ? null : screenClass.getSimpleName();
	}

	// ---------------------------------------------------------------- lifecycle checks

	/**
	 * True when the owner can no longer take UI work: null, an activity that is finishing or
	 * destroyed, a fragment that is not added, detached, being removed or whose activity is dead,
	 * a context whose activity is dead, a view whose context is dead, or a dialog whose context is.
	 */
	public static boolean isDead(Object owner) {
		if (owner == null) return true;
		if (owner instanceof Fragment) {
			Fragment fragment = (Fragment) owner;
			return !fragment.isAdded() || fragment.isDetached() || fragment.isRemoving()
					|| isDead(fragment.getActivity());
		}
		if (owner instanceof android.app.Fragment) {
			android.app.Fragment fragment = (android.app.Fragment) owner;
			return !fragment.isAdded() || fragment.isDetached() || fragment.isRemoving()
					|| isDead(fragment.getActivity());
		}
		if (owner instanceof Activity) {
			Activity activity = (Activity) owner;
			return activity.isFinishing() || activity.isDestroyed();
		}
		if (owner instanceof Context) {
			Activity activity = getActivity((Context) owner);
			return activity != null && isDead(activity);
		}
		if (owner instanceof View) {
			return isDead(((View) owner).getContext());
		}
		if (owner instanceof Dialog) {
			return isDead(((Dialog) owner).getContext());
		}
		if (owner instanceof LifecycleOwner) {
			return ((LifecycleOwner) owner).getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
		}
		return false;
	}

	public static boolean isAlive(Object owner) { return !isDead(owner); }

	public static boolean isFinishing(Object owner) { return isDead(owner); }

	public static boolean isFinishingOrDestroyed(Object owner) { return isDead(owner); }

	public static boolean isFinishedOrFinishing(Object owner) { return isDead(owner); }

	public static boolean isDestroyed(Object owner) { return isDead(owner); }

	public static boolean isDestroyedOrDetached(Object owner) { return isDead(owner); }

	public static boolean isGone(Object owner) { return isDead(owner); }

	public static boolean isInactive(Object owner) { return isDead(owner); }

	public static boolean isUnavailable(Object owner) { return isDead(owner); }

	public static boolean isBlocked(Object owner) { return isDead(owner); }

	public static boolean isActivityDead(Object activity) { return isDead(activity); }

	public static boolean isActivityClosed(Object activity) { return isDead(activity); }

	public static boolean isActivityDestroyed(Object activity) { return isDead(activity); }

	public static boolean isActivityFinishing(Object activity) { return isDead(activity); }

	public static boolean isActivityGone(Object activity) { return isDead(activity); }

	public static boolean isActivityInvalid(Object activity) { return isDead(activity); }

	public static boolean isActivityUnavailable(Object activity) { return isDead(activity); }

	public static boolean isFragmentDead(Object fragment) { return isDead(fragment); }

	public static boolean isFragmentClosed(Object fragment) { return isDead(fragment); }

	public static boolean isFragmentDestroyed(Object fragment) { return isDead(fragment); }

	public static boolean isFragmentDetached(Object fragment) { return isDead(fragment); }

	public static boolean isFragmentFinishing(Object fragment) { return isDead(fragment); }

	public static boolean isFragmentGone(Object fragment) { return isDead(fragment); }

	public static boolean isFragmentInactive(Object fragment) { return isDead(fragment); }

	public static boolean isFragmentInvalid(Object fragment) { return isDead(fragment); }

	public static boolean isFragmentUnavailable(Object fragment) { return isDead(fragment); }

	public static boolean isContextDead(Object context) { return isDead(context); }

	public static boolean isContextFinishing(Object context) { return isDead(context); }

	public static boolean isContextInactive(Object context) { return isDead(context); }

	public static boolean isContextInvalid(Object context) { return isDead(context); }

	public static boolean isContextUnavailable(Object context) { return isDead(context); }

	public static boolean isInvalidContext(Object context) { return isDead(context); }

	public static boolean isViewDead(Object view) { return isDead(view); }

	public static boolean isViewDestroyed(Object view) { return isDead(view); }

	public static boolean isViewInvalid(Object view) { return isDead(view); }

	public static boolean isViewUnavailable(Object view) { return isDead(view); }

	public static boolean isAddSeqNeeded(Object view) { return isDead(view); }

	/** A progress dialog may be shown when the owner is alive and its state is not saved yet. */
	public static boolean isProgressDialogSafeToShow(Object owner) {
		if (isDead(owner)) return false;
		if (owner instanceof Fragment) {
			return !((Fragment) owner).isStateSaved();
		}
		Activity activity = owner instanceof Context ? getActivity((Context) owner) : null;
		if (activity instanceof FragmentActivity) {
			return !((FragmentActivity) activity).getSupportFragmentManager().isStateSaved();
		}
		return true;
	}

	/** The activity behind a context, unwrapping ContextWrappers; null when there is none. */
	public static Activity getActivity(Context context) {
		while (context != null) {
			if (context instanceof Activity) return (Activity) context;
			if (!(context instanceof ContextWrapper)) break;
			Context base = ((ContextWrapper) context).getBaseContext();
			if (base == context) break;
			context = base;
		}
		return null;
	}

	/** True for a null context or one without access to other packages' resources. */
	public static boolean isRestrictedContext(Context context) {
		return context == null || context.isRestricted();
	}

	// ---------------------------------------------------------------- clicks and views

	/**
	 * True when a click comes too soon after the last accepted one (double taps) and must be
	 * ignored. An accepted click starts a new interval.
	 */
	public static boolean isClickBlocked(View view) {
		long now = android.os.SystemClock.elapsedRealtime();
		if (now - sLastClickTime < CLICK_INTERVAL_MS && now >= sLastClickTime) {
			return true;
		}
		sLastClickTime = now;
		return false;
	}

	public static boolean shouldSkipClick(View view) { return isClickBlocked(view); }

	public static boolean shouldIgnoreClick(View view) { return isClickBlocked(view); }

	public static boolean onClickImpl(View view) { return isClickBlocked(view); }

	public static boolean isPressed(View view) {
		return view != null && view.isPressed();
	}

	public static void hideSoftKeyboard(View view) {
		if (view == null) return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard(View view) { hideSoftKeyboard(view); }

	public static void hideSoftKeyboard(Activity activity, View view) {
		hideSoftKeyboard(view != null ? view : activity == null ? null : activity.getCurrentFocus());
	}

	/** Animates the next layout change of the group (children added, removed, resized). */
	public static void animateLayoutChanges(View view) {
		if (!(view instanceof ViewGroup)) return;
		ViewGroup group = (ViewGroup) view;
		LayoutTransition transition = group.getLayoutTransition();
		if (transition == null) {
			transition = new LayoutTransition();
			group.setLayoutTransition(transition);
		}
		transition.enableTransitionType(LayoutTransition.CHANGING);
	}

	public static void prepareLayoutChange(View view) { animateLayoutChanges(view); }

	/** Cancels a running animation and puts the view back to its untransformed, opaque state. */
	public static void resetView(View view) {
		if (view == null) return;
		resetAnimation(view);
		view.setAlpha(1f);
		view.setTranslationX(0f);
		view.setTranslationY(0f);
		view.setScaleX(1f);
		view.setScaleY(1f);
		view.setRotation(0f);
	}

	public static void resetAnimation(View view) {
		if (view == null) return;
		view.animate().cancel();
		view.clearAnimation();
	}

	// ---------------------------------------------------------------- sizes

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static float dpToPx(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	public static int dpToPixels(int dp) { return dpToPx(dp); }

	public static int getPixelSize(int dp) { return dpToPx(dp); }

	public static float intDpToPx(int dp) { return dpToPx((float) dp); }

	/** The real size of the default display in pixels. */
	public static Point getDisplaySize(Context context) {
		Point size = new Point();
		WindowManager wm = context == null ? null : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			wm.getDefaultDisplay().getRealSize(size);
		} else {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			size.set(dm.widthPixels, dm.heightPixels);
		}
		return size;
	}

	/** The size the app's windows get, in pixels. */
	public static Point getScreenSize(Context context) {
		DisplayMetrics dm = context != null ? context.getResources().getDisplayMetrics()
				: Resources.getSystem().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/** The default side of a result image: the display's longer side, capped at 2048 (1024 on low memory). */
	public static int getDefaultResultSize(Context context) {
		Point size = getDisplaySize(context);
		int cap = isLowMemoryDevice(context) ? 1024 : 2048;
		return Math.min(Math.max(size.x, size.y), cap);
	}

	public static boolean isTablet(Context context) {
		Resources res = context != null ? context.getResources() : Resources.getSystem();
		return res.getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isTablet() { return isTablet(null); }

	public static boolean isLandscape(Context context) {
		Resources res = context != null ? context.getResources() : Resources.getSystem();
		return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	// ---------------------------------------------------------------- API levels

	public static boolean isKitKat() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; }

	public static boolean isLegacyDevice() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP; }

	public static boolean isLollipopOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }

	public static boolean isModernApi() { return isLollipopOrLater(); }

	public static boolean supportsTransitions() { return isLollipopOrLater(); }

	public static boolean isNavigationBarColorSupported() { return isLollipopOrLater(); }

	public static boolean isMarshmallowOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; }

	public static boolean isMarshmallowOrHigher() { return isMarshmallowOrLater(); }

	public static boolean isAtLeastM() { return isMarshmallowOrLater(); }

	public static boolean hasMarshmallow() { return isMarshmallowOrLater(); }

	public static boolean isAndroidMOrLater() { return isMarshmallowOrLater(); }

	public static boolean supportsResourceErrors() { return isMarshmallowOrLater(); }

	public static boolean hasNougat() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; }

	public static boolean isRecentApiLevel() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

	public static boolean supportsQueryArgs() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

	public static boolean isPieOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P; }

	public static boolean isAtLeastPie() { return isPieOrLater(); }

	public static boolean isApi28OrHigher() { return isPieOrLater(); }

	public static boolean isAndroidQOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }

	public static boolean isQOrLater() { return isAndroidQOrLater(); }

	public static boolean isQOrHigher() { return isAndroidQOrLater(); }

	public static boolean hasScopedStorage() { return isAndroidQOrLater(); }

	/** MediaStore's MINI_KIND thumbnails are deprecated from Q on. */
	public static boolean useMediaStoreThumbnails() { return !isAndroidQOrLater(); }

	/** Parcel.writeBoolean/readBoolean exist from Q (API 29) on. */
	public static boolean supportsParcelBoolean() { return isAndroidQOrLater(); }

	public static boolean isParcelBooleanSupported() { return supportsParcelBoolean(); }

	public static boolean hasParcelBoolean() { return supportsParcelBoolean(); }

	/** Databases are opened without localized collators, so no locale table is needed. */
	public static boolean needNoLocalizedCollators() { return true; }

	// ---------------------------------------------------------------- device

	private static String buildDeviceName() {
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		String model = Build.MODEL == null ? "" : Build.MODEL;
		String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
		return name.trim().replace(' ', '_');
	}

	public static int getMemoryClass(Context context) {
		ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am != null ? am.getMemoryClass() : 64;
	}

	private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) am.getMemoryInfo(info);
		return info;
	}

	/** Total RAM in bytes. */
	public static long getTotalRam(Context context) {
		return getMemoryInfo(context).totalMem;
	}

	public static long getTotalRamBytes(Context context) { return getTotalRam(context); }

	/** True while the system considers itself low on memory. */
	public static boolean isLowMemory(Context context) {
		return getMemoryInfo(context).lowMemory;
	}

	/** Devices the system itself marks as low-RAM. */
	public static boolean isBlacklisted(Context context) {
		ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am != null && am.isLowRamDevice();
	}

	public static boolean isLowMemoryDevice(Context context) {
		return isBlacklisted(context) || getMemoryClass(context) < 128;
	}

	public static boolean isLowPerformanceDevice(Context context) {
		return isLowMemoryDevice(context) || Runtime.getRuntime().availableProcessors() < 4;
	}

	public static boolean isHighPerformanceDevice(Context context) {
		return !isLowPerformanceDevice(context);
	}

	public static boolean isVideoDisabled(Context context) { return isLowPerformanceDevice(context); }

	public static boolean isVideoPreviewDisabled(Context context) { return isVideoDisabled(context); }

	/** True when an H.264 encoder on this device takes 1920x1080. */
	public static boolean isFullHdVideoSupported() {
		try {
			MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
			for (MediaCodecInfo info : list.getCodecInfos()) {
				if (!info.isEncoder()) continue;
				for (String type : info.getSupportedTypes()) {
					if (!MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) continue;
					MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
					if (caps != null && caps.isSizeSupported(1920, 1080)) return true;
				}
			}
		} catch (Throwable e) {
			Log.w(TAG, "codec query failed", e);
		}
		return false;
	}

	public static boolean supportsHighResolution() { return isFullHdVideoSupported(); }

	/** True when no process of this app is in the foreground or visible. */
	public static boolean isAppInBackground(Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				&& info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/** True when the app runs as a debuggable (test) build. */
	public static boolean isTestBuild() {
		return Log.isLoggable(TAG_PREFIX + "test", Log.DEBUG);
	}

	/** Background sync is off while the user has turned off automatic sync for the device. */
	public static boolean isSyncDisabled() {
		return !android.content.ContentResolver.getMasterSyncAutomatically();
	}

	/** Image views keep the scale type their layout gives them. */
	public static boolean isScaleTypeLocked() {
		return false;
	}

	/** A full photo list proceeds to the next step by itself unless accessibility services run. */
	public static boolean isAutoProceedEnabled(Context context) {
		if (context == null) return false;
		android.view.accessibility.AccessibilityManager am =
				(android.view.accessibility.AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return am == null || !am.isTouchExplorationEnabled();
	}

	/** Pro while the subscription state that the app keeps of the purchase answer is active. */
	public static boolean isPro(Context context) {
		return context != null && com.velvador.photostudio.models.SubscriptionState.STATE_ACTIVE
				.equals(com.velvador.photostudio.models.SubscriptionState.getState(context));
	}

	// ---------------------------------------------------------------- network

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) return null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		if (isMarshmallowOrLater()) {
			NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
			return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected(Context context) { return isNetworkAvailable(context); }

	public static boolean isOnline(Context context) { return isNetworkAvailable(context); }

	/** Without a context: true when some non-loopback network interface is up. */
	public static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback()) return true;
			}
		} catch (Throwable e) {
			Log.w(TAG, "network interfaces", e);
		}
		return false;
	}

	/** True when Data Saver restricts this app's background data. */
	public static boolean isNetworkRestricted(Context context) {
		if (context == null || !hasNougat()) return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	// ---------------------------------------------------------------- uris

	public static boolean isEmptyUri(Uri uri) {
		return uri == null || Uri.EMPTY.equals(uri) || TextUtils.isEmpty(uri.toString());
	}

	public static boolean isUriEmpty(Uri uri) { return isEmptyUri(uri); }

	public static boolean isNullUri(Uri uri) { return isEmptyUri(uri); }

	public static boolean isHttp(Uri uri) {
		if (uri == null) return false;
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public static boolean isWebUri(Uri uri) { return isHttp(uri); }

	public static boolean isNetworkUri(Uri uri) { return isHttp(uri); }

	public static boolean isRemoteUri(Uri uri) { return isHttp(uri); }

	/** A file, content or resource uri, or one without scheme (a plain path). */
	public static boolean isLocalUri(Uri uri) {
		if (isEmptyUri(uri)) return false;
		String scheme = uri.getScheme();
		return scheme == null || "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)
				|| "android.resource".equalsIgnoreCase(scheme);
	}

	/** Remote sources are worth keeping in the disk cache; local files are read again. */
	public static boolean shouldCacheSource(Uri uri) { return !isLocalUri(uri); }

	/** Empty pages and browser-internal urls that a web view should not load. */
	public static boolean isIgnoredUrl(Uri uri) {
		if (isEmptyUri(uri)) return true;
		String url = uri.toString();
		return "about:blank".equalsIgnoreCase(url) || url.startsWith("chrome://");
	}

	public static Uri getImagesContentUri() {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	public static Uri getImagesUri() { return getImagesContentUri(); }

	public static Uri getMediaUri() {
		return MediaStore.Files.getContentUri("external");
	}

	/** Ids of recent images are image content uris; "prefix/" + id gives one. */
	public static String getRecentIdPrefix() {
		return getImagesContentUri().toString();
	}

	// ---------------------------------------------------------------- empty checks

	/**
	 * True for null and for an empty collection, map, char sequence, uri, array, bundle or
	 * sparse array.
	 */
	public static boolean isEmpty(Object value) {
		if (value == null) return true;
		if (value instanceof Collection) return ((Collection<?>) value).isEmpty();
		if (value instanceof Map) return ((Map<?, ?>) value).isEmpty();
		if (value instanceof CharSequence) return ((CharSequence) value).length() == 0;
		if (value instanceof Uri) return isEmptyUri((Uri) value);
		if (value instanceof Bundle) return ((Bundle) value).isEmpty();
		if (value instanceof SparseArray) return ((SparseArray<?>) value).size() == 0;
		if (value.getClass().isArray()) return Array.getLength(value) == 0;
		return false;
	}

	public static boolean isNullOrEmpty(Object value) { return isEmpty(value); }

	public static boolean isNullOrOptimEmpty(Object value) { return isEmpty(value); }

	public static boolean isEmptyCollection(Collection<?> collection) { return isEmpty(collection); }

	public static boolean isCollectionEmpty(Collection<?> collection) { return isEmpty(collection); }

	public static boolean isEmptyList(List<?> list) { return isEmpty(list); }

	public static boolean isListEmpty(List<?> list) { return isEmpty(list); }

	public static boolean isEmptyMap(Map<?, ?> map) { return isEmpty(map); }

	public static boolean isMapEmpty(Map<?, ?> map) { return isEmpty(map); }

	public static boolean isBundleEmpty(Bundle bundle) { return isEmpty(bundle); }


	/** Any array, of objects or primitives. */
	public static boolean isEmptyArray(Object array) { return isEmpty(array); }

	public static boolean isArrayEmpty(Object array) { return isEmptyArray(array); }

	public static boolean isEmptyIntArray(int[] array) { return array == null || array.length == 0; }

	public static boolean isEmptyLongArray(long[] array) { return array == null || array.length == 0; }

	// ---------------------------------------------------------------- equality

	public static boolean areEqual(Object a, Object b) { return Objects.equals(a, b); }

	public static boolean isEqual(Object a, Object b) { return areEqual(a, b); }

	public static boolean objectsEqual(Object a, Object b) { return areEqual(a, b); }

	/** Equal lists; null and empty count as the same. */
	public static boolean listsEqual(List<?> a, List<?> b) {
		if (isEmpty(a) && isEmpty(b)) return true;
		return areEqual(a, b);
	}

	/** Same keys with equal values, comparing nested bundles and arrays by content. */
	public static boolean equalBundles(Bundle a, Bundle b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		Set<String> keys = a.keySet();
		if (!keys.equals(b.keySet())) return false;
		for (String key : keys) {
			Object va = a.get(key);
			Object vb = b.get(key);
			if (va instanceof Bundle && vb instanceof Bundle) {
				if (!equalBundles((Bundle) va, (Bundle) vb)) return false;
			} else if (!Objects.deepEquals(va, vb)) {
				return false;
			}
		}
		return true;
	}

	/** Config flags are ints: 0 is false, anything else true. */
	public static boolean intToBoolean(int value) { return value != 0; }

	public static boolean isTrue(int flag) { return intToBoolean(flag); }

	public static boolean toBoolean(int flag) { return intToBoolean(flag); }

	// ---------------------------------------------------------------- strings and parsing

	public static boolean containsChar(String text, char c) {
		return text != null && text.indexOf(c) >= 0;
	}

	public static boolean contains(String text, char c) { return containsChar(text, c); }

	/** Drops control characters other than line breaks and tabs. */
	public static String sanitizeText(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isISOControl(c) && c != '\n' && c != '\t') continue;
			sb.append(c);
		}
		return sb.toString();
	}

	/** A colour such as "#ff0000" or "red"; null when missing or not a colour. */
	public static Integer parseColor(String color) {
		if (TextUtils.isEmpty(color)) return null;
		try {
			return Color.parseColor(color.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static Integer parseColorOrNull(String color) { return parseColor(color); }

	public static int parseInt(String text, int defaultValue) {
		if (text == null) return defaultValue;
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int parseIntOrDefault(String text, int defaultValue) { return parseInt(text, defaultValue); }

	public static int parseIntSafe(String text, int defaultValue) { return parseInt(text, defaultValue); }

	/** "1,2,3" split at the separator; null when empty or when a part is not a number. */
	public static int[] parseInts(String text, char separator) {
		if (TextUtils.isEmpty(text)) return null;
		String[] parts = TextUtils.split(text, Pattern.quote(String.valueOf(separator)));
		int[] values = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				values[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return values;
	}

	// ---------------------------------------------------------------- rects

	/** The first four numbers of the text as left, top, right, bottom; null when there are fewer. */
	public static RectF parseRectF(String text) {
		if (text == null) return null;
		float[] v = new float[4];
		int n = 0;
		Matcher m = NUMBER.matcher(text);
		while (n < 4 && m.find()) {
			v[n++] = Float.parseFloat(m.group());
		}
		return n == 4 ? new RectF(v[0], v[1], v[2], v[3]) : null;
	}

	/** "left,top,right,bottom", read back by parseRectF. */
	public static String serializeRectF(RectF rect) {
		if (rect == null) return null;
		return rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
	}

	public static String rectToJson(RectF rect) { return serializeRectF(rect); }

	public static float[] toFloatArray(RectF rect) {
		return rect == null ? null : new float[]{rect.left, rect.top, rect.right, rect.bottom};
	}

	public static float[] convertCropRect(RectF rect) { return toFloatArray(rect); }

	public static float[] rectToFloatArray(RectF rect) { return toFloatArray(rect); }

	/** left, top, right, bottom; null stays null. */
	public static RectF toRectF(float[] values) {
		if (values == null) return null;
		if (values.length < 4) throw new IllegalArgumentException("A rect needs 4 values: " + Arrays.toString(values));
		return new RectF(values[0], values[1], values[2], values[3]);
	}

	// ---------------------------------------------------------------- parcels

	/** Written as an int, so it reads back on every API level. */
	public static boolean readBoolean(Parcel parcel) { return parcel.readInt() != 0; }

	public static boolean readBooleanCompat(Parcel parcel) { return readBoolean(parcel); }

	public static boolean readBooleanFlag(Parcel parcel) { return readBoolean(parcel); }

	/** A nullable int: a presence flag, then the value. */
	public static Integer readNullableInt(Parcel parcel) {
		return parcel.readInt() != 0 ? parcel.readInt() : null;
	}

	public static void writeNullableInt(Parcel parcel, Integer value) {
		parcel.writeInt(value != null ? 1 : 0);
		if (value != null) parcel.writeInt(value);
	}

	public static Integer readInteger(Parcel parcel) { return readNullableInt(parcel); }

	public static void writeInteger(Parcel parcel, Integer value) { writeNullableInt(parcel, value); }

	/** Every list writer uses Parcel.writeList, read back by readArrayList. */
	public static void writeList(Parcel parcel, List<?> list, int flags) {
		parcel.writeList(list);
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> readArrayList(Parcel parcel, ClassLoader loader) {
		return (ArrayList<T>) parcel.readArrayList(loader);
	}

	public static ArrayList<?> readList(Parcel parcel, ClassLoader loader) { return readArrayList(parcel, loader); }

	public static <T extends Parcelable> ArrayList<T> readParcelableArrayList(Parcel parcel, ClassLoader loader) {
		return readArrayList(parcel, loader);
	}

	public static <T extends Parcelable> ArrayList<T> readParcelableList(Parcel parcel, ClassLoader loader) {
		return readArrayList(parcel, loader);
	}

	// ---------------------------------------------------------------- intents and bundles

	/**
	 * Bundles that come from other processes are read with the app's class loader, so the app's
	 * own Parcelables in them can be unparcelled.
	 */
	public static void handleExtras(Context context, Bundle extras, ClassLoader loader) {
		if (extras == null) return;
		if (loader == null) loader = context != null ? context.getClassLoader() : UtilsCommon.class.getClassLoader();
		extras.setClassLoader(loader);
	}

	public static void prepareBundles(Context context, Bundle arguments, Bundle savedInstanceState) {
		handleExtras(context, arguments, null);
		handleExtras(context, savedInstanceState, null);
	}

	public static void prepareIntent(Context context, Intent intent) {
		if (intent == null) return;
		ClassLoader loader = context != null ? context.getClassLoader() : UtilsCommon.class.getClassLoader();
		intent.setExtrasClassLoader(loader);
	}

	public static void checkIntent(Context context, Intent intent) { prepareIntent(context, intent); }

	public static void processIntent(Context context, Intent intent) { prepareIntent(context, intent); }

	public static void onServiceStartCommand(Service service, Intent intent) { prepareIntent(service, intent); }

	// ---------------------------------------------------------------- closing and copying

	public static void closeSilently(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (Throwable e) {
			Log.w(TAG, "close", e);
		}
	}

	/** Cursor is Closeable only from API 16; kept apart for clarity. */
	public static void closeSilently(Cursor cursor) {
		if (cursor == null) return;
		try {
			cursor.close();
		} catch (Throwable e) {
			Log.w(TAG, "close cursor", e);
		}
	}

	public static void closeQuietly(Closeable closeable) { closeSilently(closeable); }

	public static void closeSafe(Closeable closeable) { closeSilently(closeable); }

	public static void closeResponse(Closeable response) { closeSilently(response); }

	public static void closeCursor(Cursor cursor) { closeSilently(cursor); }

	public static void closeDescriptorSilently(ParcelFileDescriptor descriptor) { closeSilently(descriptor); }

	/** Copies the rest of the stream; neither stream is closed. Returns the bytes copied. */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
		}
		out.flush();
		return total;
	}

	/** Writes the stream into the file, replacing it. The input stream is left open. */
	public static void copyToFile(InputStream in, File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			copyStream(in, out);
		} finally {
			closeSilently(out);
		}
	}

	// ---------------------------------------------------------------- storage

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageAvailable() { return isExternalStorageMounted(); }

	/** MEDIA_MOUNTED means mounted with write access (read-only has its own state). */
	public static boolean canWriteExternalStorage() { return isExternalStorageMounted(); }

	private static File ensureDir(File dir) {
		if (dir != null && !dir.exists()) dir.mkdirs();
		return dir;
	}

	/** The app's cache root: external cache when mounted, else internal cache. */
	public static File getCacheRoot(Context context) {
		File dir = isExternalStorageMounted() ? context.getExternalCacheDir() : null;
		return dir != null ? dir : context.getCacheDir();
	}

	public static File getCacheDir(Context context) { return ensureDir(getCacheRoot(context)); }

	public static File cacheDir(Context context) { return getCacheDir(context); }

	public static File getCacheDirectory(Context context) { return getCacheDir(context); }

	public static File getTempDir(Context context) { return ensureDir(new File(getCacheRoot(context), "temp")); }

	public static File getResultDir(Context context) { return ensureDir(new File(getCacheRoot(context), "result")); }

	public static File getPostprocessingCacheDir(Context context) {
		return ensureDir(new File(getCacheRoot(context), "postprocessing"));
	}

	public static File getCacheDirForStickers(Context context) {
		return ensureDir(new File(getCacheRoot(context), "stickers"));
	}

	/** Config files live in internal storage, which is always there. */
	public static File getConfigDir(Context context) {
		return ensureDir(new File(context.getFilesDir(), "config"));
	}

	/** The time log directory; null when there is no context. */
	public static File getLogDir(Context context) {
		return context == null ? null : ensureDir(new File(context.getFilesDir(), "log"));
	}

	// ---------------------------------------------------------------- Glide options

	/** RGB_565 on low memory devices, ARGB_8888 otherwise. */
	public static RequestOptions getDecodeFormat(Context context) {
		return new RequestOptions().format(isLowMemoryDevice(context) ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888);
	}

	public static RequestOptions getRequestOption(Context context) { return getDecodeFormat(context); }

	public static RequestOptions getGlideOption(Context context) { return getDecodeFormat(context); }

	public static RequestOptions getThumbnailOption(Context context) { return getDecodeFormat(context); }

	public static RequestOptions getPreviewTransformation(Context context) {
		return getDecodeFormat(context).centerCrop();
	}

	public static RequestOptions centerInside(Context context) {
		return getDecodeFormat(context).centerInside();
	}

	public static RequestOptions getPlaceholder(Context context) {
		return getDecodeFormat(context).placeholder(new ColorDrawable(0x1f000000));
	}

	public static RequestOptions getImagePlaceholder(Context context) { return getPlaceholder(context); }

	/** A signature that changes with the app version, so cached images are dropped on update. */
	public static RequestOptions getCacheSignature(Context context) {
		long version = 0;
		if (context != null) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = info.lastUpdateTime;
			} catch (Throwable e) {
				Log.w(TAG, "package info", e);
			}
		}
		return getDecodeFormat(context).signature(new ObjectKey(version));
	}

	public static RequestOptions getGlideKey(Context context) { return getCacheSignature(context); }
}
