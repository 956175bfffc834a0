package com.velvador.stickers.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.velvador.photostudio.utils.network.ServerHosts;

import java.io.File;

import unnamed.StringUtils;

public class UriHelper {

	public static final Uri defaultUri;
	static {
		// Compared by equality in the image loader to select the generated default background.
		defaultUri = Uri.parse("blurred_collage://default");		
	}			
	
	public static Uri getAssetUri(Uri uri) {
		StringBuilder uriString = StringUtils.newBuilder("file:///android_asset/sticker/");
		uriString
			.append(uri.getHost())
			.append("/1000/")
			.append(uri.getLastPathSegment())
			.append(".png");				
		return Uri.parse(uriString.toString());
	}	
	
	public static Uri getCloudUri(Uri uri) {
		StringBuilder uriString = StringUtils.newBuilder("http://cdn.example/stickers/");
		uriString
			.append(uri.getHost())
			.append("/1000/")
			.append(uri.getLastPathSegment())
			.append(".png");				
		// The built URL is passed through ServerHosts.resolve before parsing.
		return Uri.parse(ServerHosts.resolve(uriString.toString()));
	}	
		
	public static Uri buildStickerUri(String packageSuffix, String item) {
		return Uri.parse(new StringBuilder("sticker://").append(packageSuffix).append('/').append(item).toString());
	}
	
	/**
	 * Uses external app storage when available, falling back to internal files. The directory is
	 * created on every call, and mkdirs' result is not checked.
	 */
	public static File getStickerDir(Context ctx, String packageSuffix, boolean preview) {
		File root = null;
		String pathSuffix = preview ? "sticker_preview" : "sticker";
		File dir = ctx.getExternalFilesDir(null);
		if(dir == null)
			dir = ctx.getFilesDir();
		root = new File(new File(dir, pathSuffix), packageSuffix);
		root.mkdirs();
		return root;
	}	
	
	public static File getStickerFile(Context ctx, Uri stickerUri) {
		File root = UriHelper.getStickerDir(ctx, stickerUri.getHost(), false);
		String filename = stickerUri.getLastPathSegment() + ".png";
		File ret = new File(root, filename);
		return ret;
	}	
	public static File getPreviewFile(Context ctx, Uri stickerUri) {
		File root = UriHelper.getStickerDir(ctx, stickerUri.getHost(), true);
		String filename = stickerUri.getLastPathSegment() + ".png";
		File ret = new File(root, filename);
		return ret;
	}	
	
	/**
	 * Tries sources in a fixed order: the pack's own installed package, then the pro pack if it
	 * contains this pack, then the local download file when local storage is enabled. Built-in
	 * packs go straight to assets.
	 */
	public static Uri resolveStickerUri(Context ctx, Uri uri) {
		if(UriHelper.isStickerUri(uri)) {
			if(!UriHelper.isPopularOrWatermarkUri(uri)) {
				String sv = RemoteResources.getPackId(ctx, uri);
				String ph = RemoteResources.getPackageName(sv);
				
				// remote resources
				boolean isInstalled = false;
				PackageManager pm = ctx.getPackageManager();
				try {
					// Throws NameNotFoundException when the package is missing, which leaves
					// isInstalled false.
					pm.getPackageInfo(ph, PackageManager.GET_META_DATA);
					isInstalled = true;
				} 
				catch (PackageManager.NameNotFoundException e1) {					
				}						
				if(isInstalled) {
					return RemoteResources.getResourceUri(RemoteResources.getPackId(ctx, uri), uri.getLastPathSegment());
				}
		
				// pro pack
				if(RemoteResources.isProPackInstalled(ctx)) {
					if(RemoteResources.packContains(ctx, "pro_pack", uri.getHost())) {
						return RemoteResources.getResourceUri("pro_pack", uri.getLastPathSegment());
					}						
				}
					
				if(RemoteResources.isLocalStorageEnabled(ctx)) {
					// downloaded sticker file
					return Uri.fromFile(UriHelper.getStickerFile(ctx, uri));
				}
			}
			else {
				return getAssetUri(uri);
			}
		}
		// Reached for non-sticker URIs and for sticker URIs that no source claimed.
		return uri;
	}
	
	/**
	 * Built-in packs read previews from assets/sticker/<pack>/preview. Every other URI gets the
	 * preview file path, whether or not that file exists.
	 */
	public static Uri getPreviewUri(Context ctx, Uri uri) {
		if(UriHelper.isPopularOrWatermarkUri(uri)) {
			StringBuilder uriString = StringUtils.newBuilder("file:///android_asset/sticker/");
			uriString
				.append(uri.getHost())
				.append("/preview/")
				.append(uri.getLastPathSegment())
				.append(".png");	
			return Uri.parse(uriString.toString());
		}
		return Uri.fromFile(UriHelper.getPreviewFile(ctx, uri));
	}
	
	public static boolean isColorUri(Uri uri) {
		return (uri != null) && ("color".equals(uri.getScheme()));
	}					
	
	public static boolean isFileUri(Uri uri) {
		return (uri != null) && ("file".equals(uri.getScheme()));
	}	
	
	public static boolean isPopularOrWatermarkUri(Uri uri) {
		return uri != null && isBuiltInPack(uri.getHost());
	}			
	
	public static boolean isBuiltInPack(String packageSuffix) {
		if("popular".equals(packageSuffix) || "watermark".equals(packageSuffix)) {
			return true;
		}
		return false;
	}		
	
	public static boolean isPatternUri(Uri uri) {
		return (uri != null) && ("patterns".equals(uri.getScheme()));
	}	
	
	/**
	 * Counts directory entries of any name, so unrelated files count toward wanted. Built-in packs
	 * always pass.
	 */
	public static boolean hasEnoughStickerFiles(Context ctx, String packageSuffix, int wanted, boolean preview) {
		if(isBuiltInPack(packageSuffix)) {
			return true;
		}
		
		File root = UriHelper.getStickerDir(ctx, packageSuffix, preview);			
		if(root.exists() && root.isDirectory()) {
			String[] list = root.list();
			return (list != null && list.length >= wanted);
		}
		return false;		
	}	
	
	public static boolean isStickerUri(Uri uri) {
		return uri != null && ("sticker".equals(uri.getScheme()));
	}
}
