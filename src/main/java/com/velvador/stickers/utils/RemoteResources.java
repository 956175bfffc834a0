package com.velvador.stickers.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.StatFs;

import com.velvador.stickers.models.Layout;

import java.io.File;

/**
 * Sticker packs that live outside the app: packs installed as separate apps (package
 * PACK_PACKAGE_PREFIX + pack id, their pictures in the pack's drawables), the pro pack, downloaded
 * pack files, and the pattern and colour backgrounds.
 */
public final class RemoteResources {
	public static final String PACK_PACKAGE_PREFIX = "com.velvador.stickers_group.";
	public static final String PRO_PACK = "pro_pack";

	private RemoteResources() {
	}

	/** The id of the pack a sticker uri belongs to: its host. */
	public static String getPackId(Context context, Uri uri) {
		return uri != null ? uri.getHost() : null;
	}

	/** The package of the app that holds a pack. */
	public static String getPackageName(String packId) {
		return PACK_PACKAGE_PREFIX + packId;
	}

	/** A picture of an installed pack app. */
	public static Uri getResourceUri(String packId, String name) {
		return Uri.parse("android.resource://" + getPackageName(packId) + "/drawable/" + name);
	}

	public static boolean isPackInstalled(Context context, String packId) {
		try {
			context.getPackageManager().getPackageInfo(getPackageName(packId), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isProPackInstalled(Context context) {
		return isPackInstalled(context, PRO_PACK);
	}

	/** True when the pack app holds the pictures of the group (a drawable or array named after it). */
	public static boolean packContains(Context context, String packId, String group) {
		try {
			final String pkg = getPackageName(packId);
			final Resources res = context.getPackageManager().getResourcesForApplication(pkg);
			return res.getIdentifier(group, "array", pkg) != 0 || res.getIdentifier(group, "drawable", pkg) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Downloaded packs are stored in the app's files, which are always there. */
	public static boolean isLocalStorageEnabled(Context context) {
		return context != null && (context.getExternalFilesDir(null) != null || context.getFilesDir() != null);
	}

	/** Packs can be downloaded while the network is up and there is storage for them. */
	public static boolean isRemoteEnabled(Context context) {
		return isLocalStorageEnabled(context) && UtilsCommon.isNetworkAvailable(context);
	}

	/** Free bytes where downloaded packs are stored. */
	public static long getFreeSpace(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) dir = context.getFilesDir();
		try {
			return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
		} catch (IllegalArgumentException e) {
			return dir.getFreeSpace();
		}
	}

	/** A colour uri ("color://ff336699" or "color://#336699") as a drawable. */
	public static Drawable getColorDrawable(Context context, Uri uri) {
		String value = uri.getHost();
		if (value == null) value = uri.getSchemeSpecificPart().replace("/", "");
		final Integer color = UtilsCommon.parseColor(value.startsWith("#") ? value : "#" + value);
		if (color == null) {
			throw new IllegalArgumentException("Not a colour: " + uri);
		}
		return new ColorDrawable(color);
	}

	/**
	 * The background drawable of a pattern ("patterns://name", a tiled app drawable) or colour
	 * uri, at the size of the layout.
	 */
	public static Drawable loadDrawable(Context context, Uri uri, Layout layout) {
		if (UriHelper.isColorUri(uri)) {
			final Drawable drawable = getColorDrawable(context, uri);
			if (layout != null && layout.getSize() != null) {
				drawable.setBounds(0, 0, layout.getSize().width, layout.getSize().height);
			}
			return drawable;
		}
		final int resId = Utils.getDrawableResId(context, uri.getHost());
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		if (layout != null && layout.getSize() != null) {
			drawable.setBounds(0, 0, layout.getSize().width, layout.getSize().height);
		}
		return drawable;
	}
}
